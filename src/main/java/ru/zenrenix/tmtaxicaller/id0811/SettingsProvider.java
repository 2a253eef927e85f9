/*
 * Typed access to the app's default shared preferences, keyed by fixed setting names. Strings,
 * ints, floats and booleans are read with defaults and written one value per commit. JSON arrays
 * and objects are stored as their toString text and parsed again on read. Empty or unparsable JSON
 * text reads back as null, except for the address history, which reads back as an empty array. The
 * preferences are fetched from the given context on every call.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProvider {
	private Context mContext;
	
	//-------------------------------------------
	public SettingsProvider(Context context)
	{
		mContext = context;
	}
	//-------------------------------------------
	public String getAuthToken()
	{
		// Returns an empty string when no token was saved, because getStringSetting defaults to
		// "".
		return getStringSetting(AUTH_TOKEN_SETTING);
	}
	
	/**
	 * These strings are the stored preference keys; renaming one loses the values saved under the
	 * old name.
	 */
	private final String AUTH_TOKEN_SETTING = "AuthToken";
	
	//-------------------------------------------
	public void setAuthToken(String authToken)
	{
		setStringSetting(AUTH_TOKEN_SETTING, authToken);
	}
	
	//-------------------------------------------
	public String getUserName()
	{
		return getStringSetting(USER_NAME_SETTING);
	}
	
	private final String USER_NAME_SETTING = "UserName";
	
	//-------------------------------------------
	public void setUserName(String userName)
	{
		setStringSetting(USER_NAME_SETTING, userName);
	}
	
	//-------------------------------------------
	public String getPhoneNumber()
	{
		return getStringSetting(PHONE_NUMBER_SETTING);
	}
	
	private final String PHONE_NUMBER_SETTING = "PhoneNumber";
	
	//-------------------------------------------
	public void setPhoneNumber(String phoneNumber)
	{
		setStringSetting(PHONE_NUMBER_SETTING, phoneNumber);
	}
	
	//-------------------------------------------
	public JSONArray getHistory()
	{
		JSONArray history = null;

		// getStringSetting maps a missing key to "", and that is treated the same as null here.
		String lastHistory = getStringSetting(ADDRESSES_HISTORY_SETTING);

    	try {
			if (lastHistory == null || lastHistory.length() == 0)
				history = new JSONArray();
			else
				history = new JSONArray(lastHistory);
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that does not parse as a JSON array is logged and replaced by an empty array,
			// so this getter never returns null.
			history = new JSONArray();
		}
		
		return history;
	}
	
	private final String ADDRESSES_HISTORY_SETTING = "AddressesHistory";
	
	//-------------------------------------------
	public void setHistory(JSONArray lastHistory)
	{
		// A null history is saved as "", which getHistory reads back as an empty array.
		setStringSetting(ADDRESSES_HISTORY_SETTING, lastHistory == null ? "" : lastHistory.toString());
	}
	
	//-------------------------------------------
	private JSONObject getJsonObject(String id)
	{
		JSONObject jsonObject = null;
		
		String sObject = getStringSetting(id);
		
    	try {
			// Empty text means nothing was saved and gives null. Unparsable text also leaves null,
			// after the stack trace is printed.
			if (sObject == null || sObject.length() == 0)
				jsonObject = null;
			else
				jsonObject = new JSONObject(sObject);
		} catch (JSONException e) {
    		e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	//-------------------------------------------
	public JSONObject getOfficeInfo()
	{
		return getJsonObject(OFFICE_INFO_SETTING);
	}
	
	private final String OFFICE_INFO_SETTING = "OfficeInfo";
	
	//-------------------------------------------
	private void setJsonObject(String id, JSONObject jsonObject)
	{
		// Null is saved as "", so getJsonObject returns null for it again.
		setStringSetting(id, jsonObject == null ? "" : jsonObject.toString());
	}
	
	//-------------------------------------------
	public void setOfficeInfo(JSONObject officeInfo)
	{
		setJsonObject(OFFICE_INFO_SETTING, officeInfo);
	}
	
	//-------------------------------------------
	public JSONArray getCrewGroups()
	{
		return getCrewData(CREW_GROUPS_SETTING);
	}
	
	private final String CREW_GROUPS_SETTING = "CrewGroups";
	
	//-------------------------------------------
	public JSONArray getCrewServices()
	{
		return getCrewData(CREW_SERVICES_SETTING);
	}

	private final String CREW_SERVICES_SETTING = "CrewServices";

	//-------------------------------------------
	private JSONArray getCrewData(String crewDataName)
	{
		JSONArray jsonArray = null;
		
		String sData = getStringSetting(crewDataName);
		
    	try {
			// Follows the same rule as getJsonObject: empty or unparsable text gives null, not an
			// empty array.
			if (sData == null || sData.length() == 0)
				jsonArray = null;
			else
				jsonArray = new JSONArray(sData);
		} catch (JSONException e) {
    		e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	//-------------------------------------------
	private void setCrewData(String crewDataName, JSONArray jsonArray)
	{
		setStringSetting(crewDataName, jsonArray == null ? "" : jsonArray.toString());
	}
	
	//-------------------------------------------
	public void setCrewGroups(JSONArray crewGroups)
	{
		setCrewData(CREW_GROUPS_SETTING, crewGroups);
	}

	//-------------------------------------------
	public void setCrewServices(JSONArray crewServices)
	{
		setCrewData(CREW_SERVICES_SETTING, crewServices);
	}
	
	//-------------------------------------------
	public JSONArray getNews()
	{
		JSONArray news = null;
		
		String newsJSON = getStringSetting(NEWS_SETTING);
		
    	try {
			if (newsJSON == null || newsJSON.length() == 0)
				news = null;
			else
				news = new JSONArray(newsJSON);
		} catch (JSONException e) {
    		e.printStackTrace();
		}
		
		return news;
	}
	
	private final String NEWS_SETTING = "News";
	
	//-------------------------------------------
	public void setNews(JSONArray value)
	{
		// Unlike the other JSON setters, this one does no null-to-"" substitution, so value must
		// be non-null.
		setStringSetting(NEWS_SETTING, value.toString());
	}
	
	//-------------------------------------------
	public int getNewsVersion()
	{
		return getIntSetting(NEWS_VERSION_SETTING);
	}
	
	private final String NEWS_VERSION_SETTING = "NewsVersion";
	
	//-------------------------------------------
	public void setNewsVersion(int value)
	{
		setIntSetting(NEWS_VERSION_SETTING, value);
	}
	
	//-------------------------------------------
	public String getStringSetting(String settingName)
	{
		// Every string read defaults to "", so callers test the length rather than null, as
		// checkPreferences does.
		return getPreferences().getString(settingName, "");
	}
		
	//-------------------------------------------
	private int getIntSetting(String settingName)
	{
		// -1 means no news version has been saved yet.
		return getPreferences().getInt(settingName, -1);
	}

	//-------------------------------------------
	public float getFloatSetting(String settingName, float defaultValue)
	{
		return getPreferences().getFloat(settingName, defaultValue);
	}

	//-------------------------------------------
	public boolean getBooleanSetting(String settingName)
	{
		return getPreferences().getBoolean(settingName, false);
	}

	//-------------------------------------------
	private void setStringSetting(String settingName, String value)
	{
		// Each setter commits its own editor, and commit writes synchronously, so several setters
		// in a row mean several separate writes.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(settingName, value);
		editor.commit();
	}
	
	//-------------------------------------------
	private void setIntSetting(String settingName, int value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(settingName, value);
		editor.commit();
	}
	
	//-------------------------------------------
	public void setFloatSetting(String settingName, float value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putFloat(settingName, value);
		editor.commit();
	}
	
	//-------------------------------------------
	public void setBooleanSetting(String settingName, boolean value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(settingName, value);
		editor.commit();
	}

	//-------------------------------------------
	private SharedPreferences getPreferences()
	{
		return PreferenceManagerHelper.getDefaultSharedPreferences(mContext);
	}
	
	//-------------------------------------------
	public JSONObject getOptions()
	{
		return getJsonObject(OPTIONS_SETTING);
	}
	
	private final String OPTIONS_SETTING = "Options";
	
	//-------------------------------------------
	public void setOprions(JSONObject options)
	{
		// The value is stored under "Options" through setJsonObject, so passing null clears it to
		// "".
		setJsonObject(OPTIONS_SETTING, options);
	}
}
