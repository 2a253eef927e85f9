/* Stand-in for HoloEverywhere's ProgressDialog (the library is not served): the platform dialog. */
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
