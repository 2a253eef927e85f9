/*
 * Holds one address as free text plus latitude and longitude, and binds that text to an
 * auto-complete edit field. setupControlsChangeListeners fills the field from the stored text,
 * offers earlier addresses from HistoryProvider as suggestions, and attaches SourceWatcher.
 * SourceWatcher copies every edit back into mSource, so the field and getSource stay in step.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.text.Editable;
import android.view.View;

import java.util.ArrayList;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.AutoCompleteTextView;

public class Address {
    protected Context mContext;

    private String mSource;
    private AutoCompleteTextView mSourceEdit;

    /**
     * Both coordinates stay 0.0 until their setters are called; nothing in this class derives them
     * from the text.
     */
    private double mLatitude;
    private double mLongitude;

    private HistoryProvider mHistoryProvider;

    protected Address(Context context, String source) {
        this(context);
        mSource = source;
    }

    public Address(Context context) {
        mContext = context;

        mHistoryProvider = new HistoryProvider(context);
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * Falls back to the localized not-specified text when no source is set, so a display never
     * shows the word null.
     */
    public String toString() {
        return mSource != null ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    /**
     * Only a null source counts; clearing the edit field makes SourceWatcher store an empty
     * string, which is not null.
     */
    public boolean isNull() {
        return mSource == null;
    }

    public boolean supportsStringInfo() {
        return true;
    }

    /**
     * The text is set before the watcher is added, so the initial fill does not run SourceWatcher;
     * parentView must contain a view with id sourceEdit.
     */
    public void setupControlsChangeListeners(View parentView) {
        mSourceEdit = (AutoCompleteTextView)parentView.findViewById(R.id.sourceEdit);
        mSourceEdit.setText(mSource);
        mSourceEdit.addTextChangedListener(new SourceWatcher());
        ArrayList<String> historyAddresses = new ArrayList<String>();
        for (HistoryProvider.HistoryItem item : mHistoryProvider.getItems())
            historyAddresses.add(item.getValue());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, historyAddresses);
        mSourceEdit.setAdapter(adapter);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public class SourceWatcher extends CustomTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            mSource = s.toString();
        }
    }
}
