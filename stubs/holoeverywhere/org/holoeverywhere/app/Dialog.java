/* Stand-in for HoloEverywhere's Dialog (the library is not served): the platform dialog. */
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {
    public Dialog(Context context, int theme) {
        super(context, theme);
    }
}
