/*
 * Turns server error numbers into localized text and shows errors and messages as toasts.
 * getErrorText maps a number to a string resource named by prefix and number, fills in a parameter
 * name for the errors that take one, and falls back to a generic text. The show methods post the
 * toast to the activity's UI thread.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageProvider {
	
	private static final String STRING_RESOURCE_TYPE = "string";
	private static final String ERROR_STRING_PREFFIX = "error";
	
	/**
	 * Error texts that take one format argument: the name of the request parameter at fault.
	 */
	private static final HashSet<Integer> paramErrors = new HashSet<Integer>(
			Arrays.asList(R.string.error8, R.string.error9));	
	
	/**
	 * Maps parameter names to title resources; names not listed are shown as they arrive.
	 */
	private static final Map<String, Integer> paramTitles = new HashMap<String, Integer>();
	static {
		paramTitles.put(ApiConst.PHONE_PARAM, R.string.phoneNumberHint); 
	}
	
	public static String getErrorText(Context context, int errorNumber, JSONObject fullInfo) {
		// E.g. errorNumber 8 gives the resource name error8; getIdentifier returns 0 when no such
		// string exists.
		String idString = ERROR_STRING_PREFFIX + errorNumber;
		int id = context.getResources().getIdentifier(idString, STRING_RESOURCE_TYPE, context.getPackageName());
		String result = null;
		// -1 означает сетевую ошибку
		if (errorNumber == ApiConst.NETWORK_ERROR) {
			result = context.getString(R.string.errorNetwork);
		} else if (id != 0) {
			if (paramErrors.contains(id)) {
				try {
					JSONObject data = fullInfo.getJSONObject(ApiConst.DATA_OBJECT);
					String paramName = data.getString(ApiConst.NAME_FIELD);
					Integer paramTitle = paramTitles.get(paramName);
					result = context.getString(id, paramTitle == null ? 
							paramName :
								context.getString(paramTitle));
				} catch (JSONException e) {
					// ничего не делаем, неправильный формат ошибки
				}
			} else {
				result = context.getString(id);
			}
		}
		// Reached for unknown numbers and for malformed parameter-error data, e.g. number 42 with
		// no error42 yields the errorFormat text filled with 42.
		if (result == null) {
			result = context.getString(R.string.errorFormat, errorNumber);
		}
		return result;
	}

	public static void showError(final Context context, final int errorNumber, final JSONObject fullInfo) {
		// Contexts that are not activities show nothing; posting to the UI thread lets callers use
		// this from background threads.
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String errorText = getErrorText(context, errorNumber, fullInfo);
					Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	public static void showMesage(final Context context, final int id, final Object... params) {
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, 
							context.getString(id, params), 
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void showMesage(final Context context, final int id) {
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
