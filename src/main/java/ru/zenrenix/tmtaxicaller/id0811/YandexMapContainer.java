/*
 * Frame layout whose children's touch dispatch runs inside a catch block, so an exception thrown
 * during dispatch is swallowed instead of propagating.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.holoeverywhere.widget.FrameLayout;

public class YandexMapContainer extends FrameLayout
{
	
	public YandexMapContainer(Context context)
	{
		super(context);
	}
	
	public YandexMapContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public YandexMapContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent)
	{
		// Stays false when dispatch throws, so the event is reported as not consumed.
		boolean isComplete = false;

		try
		{
			isComplete = super.dispatchTouchEvent(motionEvent);
		}
		catch (Exception e)
		{
			// exceptions from child views during touch dispatch are ignored
		}

		return isComplete;
	}
}
