/*
 * Stand-in for HoloEverywhere's Activity (the library is not served): ActionBarSherlock's
 * fragment activity, whose layout inflater service is the HoloEverywhere inflater.
 */
package org.holoeverywhere.app;

import android.content.Context;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends SherlockFragmentActivity {
    private LayoutInflater mInflater;

    @Override
    public Object getSystemService(String name) {
        if (!Context.LAYOUT_INFLATER_SERVICE.equals(name)) return super.getSystemService(name);
        if (mInflater == null)
            mInflater = LayoutInflater.from((android.view.LayoutInflater) super.getSystemService(name));
        return mInflater;
    }
}
