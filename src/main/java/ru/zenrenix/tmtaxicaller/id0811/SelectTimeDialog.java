/*
 * Dialog that lets the user pick a future date and time for an order and reports the choice
 * through ChangeTimeListener. onCreateDialog builds a date picker and a 24-hour time picker. OK
 * calls setSelectedDate, which builds a Date from both pickers. A moment already past brings up an
 * error dialog; otherwise the Date is passed to the listener and the dialog closes. Cancel closes
 * the dialog without reporting anything.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;

public class SelectTimeDialog extends DialogFragment {
	//-------------------------------------------
    private long MILLISECONDS_PER_SECOND = 1000;
    private long SECONDS_PER_MINUTE = 60;
    /**
     * Equals 60,000 ms, used to place the default time 30 minutes ahead.
     */
    private long MILLISECONDS_PER_MINUTE = MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE;

	DatePicker mDatePicker;
	TimePicker mTimePicker;
	
	private Date mSelectedDate;
	ChangeTimeListener mChangeTimeListener;
	
	//-------------------------------------------
	/** For the system, which recreates the dialog after a rotation, without its listener. */
	public SelectTimeDialog()
	{
	}
	
	//-------------------------------------------
	public SelectTimeDialog(ChangeTimeListener changeTimeListener)
	{
		mChangeTimeListener = changeTimeListener;
	}
	
	//-------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated dialog has no form to report to, so it closes.
		if (mChangeTimeListener == null)
			dismiss();
	}
	
	//-------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

	    View v = inflater.inflate(R.layout.dialog_select_time);

	    Date minDate = new Date();
	    // The default pick is now plus 30 × 60,000 = 1,800,000 ms. Only its hour and minute go to
	    // the time picker; the date picker is left as it was inflated.
	    minDate.setTime(minDate.getTime() + 30*MILLISECONDS_PER_MINUTE);
	    
	    mDatePicker = (DatePicker)v.findViewById(R.id.dateSpecifiedPicker);

	    mTimePicker = (TimePicker)v.findViewById(R.id.timeSpecifiedPicker);
		//-------------------------------------------
    	mTimePicker.setIs24HourView(true);

	    // Date.getHours gives the local hour from 0 to 23, which matches the 24-hour view.
	    mTimePicker.setCurrentHour(minDate.getHours());
    	mTimePicker.setCurrentMinute(minDate.getMinutes());

	    
	    //-------------------------------------------
	    v.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			//-------------------------------------------
			@Override
			public void onClick(View view) {
				getDialog().dismiss();
			}
		});
		
		//-------------------------------------------
	    v.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			//-------------------------------------------
			@Override
			public void onClick(View view) {
				// The dialog stays open when the chosen moment is already past, so the user can
				// correct it.
				if (setSelectedDate())
					getDialog().dismiss();
			}
		});
		
		//-------------------------------------------
		org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(getActivity());
	    builder.setView(v);

	    return builder.create();
	}
	
	//-------------------------------------------
	public Date getSelectedDate()
	{
		return mSelectedDate;
	}

	//-------------------------------------------
	private boolean setSelectedDate()
	{
		boolean result = false;
		
		mSelectedDate = new Date();
		// Start from the 1st so changing the month can't overflow into the next one
		mSelectedDate.setDate(1);
		// Date counts years from 1900, so the picker year Y is stored as Y − 1900. Picker months
		// are 0-based like Date's, so the month needs no shift.
		mSelectedDate.setYear(mDatePicker.getYear() - 1900);
		mSelectedDate.setMonth(mDatePicker.getMonth());
		mSelectedDate.setDate(mDatePicker.getDayOfMonth());

		//-------------------------------------------
		mSelectedDate.setHours(mTimePicker.getCurrentHour());
	    
	    //-------------------------------------------
		mSelectedDate.setMinutes(mTimePicker.getCurrentMinute());

	    // Seconds are zeroed, but the milliseconds of the moment the Date was created remain.
	    mSelectedDate.setSeconds(0);
	    
	    //-------------------------------------------
	    Date date = new Date();
	    // The choice is compared with a fresh current time, not with the 30-minute default, so any
	    // moment even one minute ahead is accepted.
	    if (date.after(mSelectedDate))
			new AlertDialog(R.string.errorInvalidDate).show(getSupportFragmentManager());
	    else
	    {
	    	// mChangeTimeListener is set only by the one-argument constructor.
	    	mChangeTimeListener.onChange(mSelectedDate);
	    	
	    	result = true;
	    }
	    
	    return result;
	}
	
	//-------------------------------------------
	public interface ChangeTimeListener
	{
		void onChange(Date newTime);
	}
}
