/*
 * Stand-in for HoloEverywhere's EditText (the library is not served). As there, the
 * AutoCompleteTextView is an EditText, so this is the platform's auto-complete field, styled
 * and behaving as a plain edit field while no adapter is set.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.AutoCompleteTextView {
    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    protected EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
