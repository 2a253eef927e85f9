/*
 * Order form section for when the taxi is wanted: either "now" or a specific date and time. The
 * form's radio group and date and time pickers share one inner listener, which writes into the
 * same calendar field. setAsString, set and selectTime switch to a specific time from server text,
 * a Date or a dialog. In "now" mode getValue returns the moment of the call, so a "now" order
 * always reads as the present.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;

public class OrderTime implements OrderPart {

    /**
     * Lead time for the pickers' initial value: set up at 14:10, they show 14:40.
     */
    final private int TIME_SHIFT_IN_MINUTES = 30;
    /**
     * An index among the radio group's children, not a view id.
     */
    final private int NOW_RADIO_ITEM_ID = 0;

    private Context mContext;
    private boolean mIsNow;
    private GregorianCalendar mSpecifiedDate;

    public OrderTime(Context context) {
        mContext = context;
        mIsNow = true;
    }

    @Override
    public boolean supportsStringInfo() {
        return false;
    }

    @Override
    public String getTitle() {
        // The specified time is formatted with a pattern taken from a string resource.
        return (mIsNow)?mContext.getString(R.string.timeNow): new SimpleDateFormat(mContext.getString(R.string.timeSpecifiedFormat)).format(mSpecifiedDate.getTime());
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_when;
    }

    @Override
    public void setupControlsChangeListeners(View parentView) {
        DateChangeListener dateChangeListener = new DateChangeListener();
        RadioGroup dateTypeRadioGroup = (RadioGroup) parentView.findViewById(R.id.timeTypeRadioGroup);
        dateTypeRadioGroup.setOnCheckedChangeListener(dateChangeListener);


        // Each call replaces any earlier specified date with now plus the lead time; mIsNow is
        // left unchanged.
        GregorianCalendar now =  new GregorianCalendar();
        now.add(GregorianCalendar.MINUTE, TIME_SHIFT_IN_MINUTES);
        mSpecifiedDate = now;

        DatePicker datePicker = (DatePicker)parentView.findViewById(R.id.dateSpecifiedPicker);
        // init sets the initial date and registers the listener in one step.
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), dateChangeListener);

        TimePicker timePicker = (TimePicker)parentView.findViewById(R.id.timeSpecifiedPicker);

        timePicker.setIs24HourView(true);

        // The hour and minute are set before the time listener is registered, so these initial
        // values do not trigger it.
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));

        timePicker.setOnTimeChangedListener(dateChangeListener);
    }


    public Date getValue(){
        // Returns a new Date on each call; the stored calendar itself is not returned.
        return (mIsNow)?new GregorianCalendar().getTime():mSpecifiedDate.getTime();

    }

    public boolean isNow() {
        return mIsNow;
    }

    /**
     * If parsing fails, mIsNow keeps its old value, but mSpecifiedDate has already been reset to
     * the current time.
     */
    public void setAsString(String text){
        try {
            mSpecifiedDate  = new GregorianCalendar();
            mSpecifiedDate.setTime(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).parse(text));
            mIsNow = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the outer mSpecifiedDate in place, so setupControlsChangeListeners must have created
     * it first.
     */
    public class DateChangeListener  implements RadioGroup.OnCheckedChangeListener, DatePicker.OnDateChangedListener,TimePicker.OnTimeChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Changing the date keeps the hour and minute already chosen, and vice versa.
            mSpecifiedDate.set(GregorianCalendar.YEAR, year);
            mSpecifiedDate.set(GregorianCalendar.MONTH, monthOfYear);
            mSpecifiedDate.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            mSpecifiedDate.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
            mSpecifiedDate.set(GregorianCalendar.MINUTE, minute);
        }
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The first radio button selects "now"; any other checked button means a specified
            // time.
            mIsNow = group.indexOfChild(group.findViewById(checkedId)) == NOW_RADIO_ITEM_ID ;
        }
    }

    /**
     * Writes into the existing calendar, so mSpecifiedDate must already be set by
     * setupControlsChangeListeners, set or setAsString.
     */
    public void selectTime(FragmentManager fragmentManager, final UpdateListener updateListener ) {
        new SelectTimeDialog( new SelectTimeDialog.ChangeTimeListener(){
            @Override
            public void onChange(Date value){
                mIsNow = false;
                mSpecifiedDate.setTime(value);
                updateListener.onUpdate();
            }
        }).show(fragmentManager);
    }

    public interface UpdateListener{
        public void  onUpdate();
    }

    public void set(Date value){
        // Uses a new calendar, so later picker edits do not touch a calendar obtained before this
        // call.
        mSpecifiedDate  = new GregorianCalendar();
        mSpecifiedDate.setTime(value);
        mIsNow = false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
