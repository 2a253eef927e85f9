/* Stand-in for HoloEverywhere's PreferenceActivity (the library is not served): the platform one. */
package org.holoeverywhere.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
