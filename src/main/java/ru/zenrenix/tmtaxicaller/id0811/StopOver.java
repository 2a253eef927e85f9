/*
 * Order-form part for intermediate stops, shown only when the cached options enable stops. Each
 * tap on the add button inflates a new stop row into the stopover container. The row is wrapped in
 * an Address that sets up its controls, and that Address is added to mStops. A tap is refused
 * while the previous row's address is blank. The newest row's field is kept in mLastStopAddress
 * for that check, and it gets the focus and the keyboard.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;

public class StopOver implements OrderPart {
	private Context mContext;
	
	private List<Address> mStops;
	/**
	 * Null until the first stop is added, so the first tap never shows the error.
	 */
	private EditText mLastStopAddress;
	
	//-------------------------------------------
	public StopOver(Context context)
	{
		mStops = new ArrayList<Address>(); 
		
		mContext = context;
	}
	
	//-------------------------------------------
	@Override
	public String getTitle() {
		return mContext.getString(R.string.stopoverTitle);
	}

	//-------------------------------------------
	@Override
	public boolean supportsStringInfo() {
		return false;
	}

	//-------------------------------------------
	@Override
	public int getLayoutId() {
		return R.layout.list_item_stopover;
	}

	//-------------------------------------------
	@Override
	public void setupControlsChangeListeners(final View parentView) {
	    Button addStopoverButton = (Button)parentView.findViewById(R.id.addStopoverButton);
	    
	    //-------------------------------------------
	    View.OnClickListener addStopoverListener = new View.OnClickListener() {
			//-------------------------------------------
			@Override
			public void onClick(View v) {
				// Если поле ввода адреса предыдущей остановки не заполнено, то показываем ошибку.
	    		if (mLastStopAddress != null && mLastStopAddress.getEditableText().toString().trim().length() == 0)
	    		{
	    			mLastStopAddress.requestFocus();
	    			mLastStopAddress.setError(mContext.getString(R.string.errorNeedSetPreviousStop));
	    		}
				else
				{
		    		// Добавляем новую строку ввода адреса остановки.
				    View stopoverView = View.inflate(mContext, R.layout.stopover, null);
		    		LinearLayout controlContainer = (LinearLayout)parentView.findViewById(R.id.stopoverContainer);
		    		// Rows are only appended; nothing here removes a row or its Address from
		    		// mStops.
		    		controlContainer.addView(stopoverView);
		    		
		    		// Инициализируем новую строку ввода адреса остановки.
				    mLastStopAddress = (EditText)stopoverView.findViewById(R.id.sourceEdit);
				    
				    Address stop = new Address(mContext);
				    stop.setupControlsChangeListeners(stopoverView);
				    mStops.add(stop);
				    
				    // Устанавливаем фокус на строку ввода адреса остановки.
		    		mLastStopAddress.requestFocus();
		    		// Показываем клавиатуру.
		    		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		// toggleSoftInputFromWindow toggles the keyboard, showing it with SHOW_FORCED
		    		// when it is hidden, for the new field.
		    		imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				}
			}
		};
		
		addStopoverButton.setOnClickListener(addStopoverListener);
	}
	
	//-------------------------------------------
	public List<Address> getStops()
	{
	    // Returns the list itself, in the order the rows were added.
	    return mStops;
	}

	//-------------------------------------------
	@Override
	public boolean isVisible() {
		// Reads the options on every call, so visibility follows the current cached options.
		return OptionsCache.instance(mContext).getOptions().isUseStops();
	}
}
