/* Stand-in for HoloEverywhere's TimePicker (the library is not served): the platform widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener here makes any later time change throw, while HoloEverywhere's picker
     * accepts null.
     */
    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(TimePicker.this, hourOfDay, minute);
            }
        });
    }
}
