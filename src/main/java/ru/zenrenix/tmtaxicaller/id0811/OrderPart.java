/*
 * Contract for one section of the order form: its title, visibility, layout and control listeners.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.view.View;

public interface OrderPart {

    public boolean supportsStringInfo();
    public String getTitle();
    public boolean isVisible();

    public int getLayoutId();
    public void setupControlsChangeListeners(View parentView);
}
