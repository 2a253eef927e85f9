/*
 * Settings screen built from the preferences_test XML, plus a static start-up check.
 * checkPreferences opens this screen and returns false when no server address is stored. Otherwise
 * it passes the settings to ApiCaller.testInit and returns true.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.preference.PreferenceActivity;

public class TestPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_test);
	}
	
	//-------------------------------------------
	public static boolean checkPreferences(Context context)
    {
    	boolean result = true;
    	
    	SettingsProvider settingsDb = new SettingsProvider(context);
    	
		if (settingsDb.getStringSetting("server_address").length() == 0)
		{
			Intent preferencesActivity = new Intent(context, TestPreferences.class);
	    	
			context.startActivity(preferencesActivity);
			result = false;
		}
		else
			ApiCaller.testInit(settingsDb);
		
		return result;
    }
}
