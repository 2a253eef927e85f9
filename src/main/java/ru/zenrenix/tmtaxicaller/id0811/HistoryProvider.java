/*
 * Keeps a ranked history of trip values in the settings as a JSON array of value, count and
 * last-date objects. The constructor loads and sorts the entries. add either bumps a
 * case-insensitive match or appends a new item. applyUpdates re-sorts, trims the list to
 * HISTORY_SIZE and writes it back, so changes from add or deleteLast are saved only after it runs.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryProvider {
    public static class HistoryItem implements Comparable<HistoryItem> {
        private String mValue;
        private int mCount;
        private Date mLastTripDate;

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public int getCount() {
            return mCount;
        }

        public void setCount(int count) {
            mCount = count;
        }

        public void incCount() {
            mCount = mCount + 1;
        }

        public Date getLastTripDate() {
            return mLastTripDate;
        }

        public void setLastTripDate() {
            mLastTripDate = new Date();
        }

        public void setLastTripDate(Date date) {
            mLastTripDate = date;
        }

        /**
         * Rating is trips per day since the last trip, counting whole days plus one, so a same-day
         * trip divides by 1. For example, count 6 with the last trip 2 full days ago gives 6 / 3 =
         * 2.0.
         */
        public double getRating() {
            Date now = new Date();
            long deltaDays = ((now.getTime() - mLastTripDate.getTime()) / (24 * DateTimeUtils.SECS_PER_HOUR * DateTimeUtils.MSECS_PER_SECOND)) + 1;
            return (double) mCount / deltaDays;
        }

        /**
         * The result is negated so that sorting puts the highest rating first. Ratings use the
         * current time, so the order can change between sorts.
         */
        @Override
        public int compareTo(HistoryItem another) {
            Double rating = getRating();
            Double anotherRating = another.getRating();
            return -rating.compareTo(anotherRating);
        }
    }

    private final String VALUE_FIELD = "value";
    private final String COUNT_FIELD = "count";
    private final String LAST_DATE_FIELD = "last_date";

    private final int HISTORY_SIZE = 10;
    private List<HistoryItem> mItems;
    private SettingsProvider mSettings;
    /**
     * Only the day is stored, so a loaded date is midnight of that day and the time of day is lost
     * across saves.
     */
    private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$

    public HistoryProvider(Context context) {
        mSettings = new SettingsProvider(context);
        mItems = new ArrayList<HistoryItem>();

        JSONArray array = mSettings.getHistory();
        // An entry without a value or count is skipped. An unreadable date falls back to the
        // current time instead.
        for (int index = 0; index < array.length(); index++) {
            try {
                HistoryItem item = new HistoryItem();
                JSONObject value = array.getJSONObject(index);
                item.setValue(value.getString(VALUE_FIELD));
                item.setCount(value.getInt(COUNT_FIELD));
                try {
                    item.setLastTripDate(mDateFormatter.parse(value.getString(LAST_DATE_FIELD)));
                } catch (ParseException e) {
                    item.setLastTripDate();
                    e.printStackTrace();
                }
                mItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The list is sorted here so getItems returns the ranked order straight after loading.
        Collections.sort(mItems);
    }

    public List<HistoryItem> getItems() {
        return mItems;
    }

    /**
     * Matching ignores case, and a matched item keeps its original spelling. New items are
     * appended unsorted, and the list may exceed HISTORY_SIZE until applyUpdates runs.
     */
    public void add(String value) {
        for (int index = 0; index < mItems.size(); index++) {
            HistoryItem testItem = mItems.get(index);

            if (testItem.getValue().equalsIgnoreCase(value)) {
                testItem.incCount();
                testItem.setLastTripDate();
                return;
            }
        }

        HistoryItem item = new HistoryItem();
        item.setValue(value);
        item.setCount(1);
        item.setLastTripDate();
        mItems.add(item);
    }

    public void applyUpdates() {
        Collections.sort(mItems);

        // After sorting, the lowest-rated items sit at the end and are removed first.
        while (mItems.size() > HISTORY_SIZE) {
            mItems.remove(mItems.size() - 1);
        }

        mSettings.setHistory(convertLastToJson());
    }

    private JSONArray convertLastToJson() {
        JSONArray result = new JSONArray();

        for (HistoryItem item : mItems) {
            try {
                JSONObject value = new JSONObject();
                value.put(VALUE_FIELD, item.getValue());
                value.put(COUNT_FIELD, item.getCount());
                value.put(LAST_DATE_FIELD, mDateFormatter.format(item.getLastTripDate()));
                result.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The position indexes the current order of mItems, and an out-of-range value throws.
     */
    public void deleteLast(int position) {
        mItems.remove(position);
    }

}
