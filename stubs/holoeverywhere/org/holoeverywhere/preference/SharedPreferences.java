/* Stand-in for HoloEverywhere's SharedPreferences (the library is not served): the platform interface. */
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
}
