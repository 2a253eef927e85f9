/* Stand-in for HoloEverywhere's AutoCompleteTextView (the library is not served): see EditText. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends EditText {
    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }
}
