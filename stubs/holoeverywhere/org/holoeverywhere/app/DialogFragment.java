/*
 * Stand-in for HoloEverywhere's DialogFragment (the library is not served): the support dialog
 * fragment, with a HoloEverywhere Dialog and show on a fragment manager alone.
 */
package org.holoeverywhere.app;

import android.support.v4.app.FragmentManager;

public class DialogFragment extends android.support.v4.app.DialogFragment {
    public void show(FragmentManager manager) {
        show(manager, getClass().getName());
    }

    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }
}
