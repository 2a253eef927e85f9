/* Stand-in for HoloEverywhere's Switch (the library is not served): the platform widget. */
package org.holoeverywhere.widget;

import android.content.Context;

public class Switch extends android.widget.Switch {
    public Switch(Context context) {
        super(context);
    }
}
