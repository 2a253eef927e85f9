/*
 * Process-wide singleton that holds two id-to-name maps, one for crew groups and one for crew
 * services. On first use it builds both maps from the JSON stored through SettingsProvider.
 * refresh() requests fresh lists from ApiWrapper; each result replaces its map and writes the raw
 * JSON back to settings so the next start loads it. Getters return whichever map was assigned
 * last.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrewCache {

	/**
	 * volatile is required for the double-checked locking in instance() to publish a fully
	 * constructed object.
	 */
	private volatile static CrewCache mInstance;
	
	/**
	 * The context comes from the first caller of instance(); contexts passed on later calls are
	 * ignored.
	 */
	private Context mContext;
	/**
	 * volatile so that readers on other threads see a map replaced by a refresh callback. Maps are
	 * swapped whole rather than edited.
	 */
	private volatile Map<Integer, String> mCrewGroups;
	private volatile Map<Integer, String> mCrewServices;
	
	public static CrewCache instance(Context context) {
		if (mInstance == null) {
			synchronized (CrewCache.class) {
				if (mInstance == null)
					mInstance = new CrewCache(context);
			}
		} 
		
		return mInstance;
	}
	
	private CrewCache(Context context) {
		mContext = context;
		load();
	}
	
	private void load() {
		SettingsProvider settings = new SettingsProvider(mContext);
		JSONArray data = settings.getCrewGroups();
		// Missing stored data yields an empty map, so the getters never return null.
		mCrewGroups = data != null ? loadFromJson(data) : new TreeMap<Integer, String>();
		
		data = settings.getCrewServices();
		mCrewServices = data != null ? loadFromJson(data) : new TreeMap<Integer, String>();
	}
	
	public void refresh() {
		ApiWrapper.getCrewGroups(mContext, new ApiWrapper.GetCrewDataListener() {
			
			@Override
			public void onResult(JSONArray data) {
				mCrewGroups = loadFromJson(data);
				new SettingsProvider(mContext).setCrewGroups(data);
			}
		});
		
		ApiWrapper.getCrewServices(mContext, new ApiWrapper.GetCrewDataListener() {
			
			@Override
			public void onResult(JSONArray data) {
				mCrewServices = loadFromJson(data);
				new SettingsProvider(mContext).setCrewServices(data);
			}
		});
	}
	
	/**
	 * Builds a TreeMap, so ids come out in ascending order, and a duplicate id keeps the later
	 * name. If item k lacks a field, the loop stops and the items before k are kept. For example,
	 * [{id:2,name:"A"},{name:"B"}] gives {2:"A"}.
	 */
	private Map<Integer, String> loadFromJson(JSONArray data) {
		TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				result.put(item.getInt(ApiConst.ID_FIELD), item.getString(ApiConst.NAME_FIELD));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns the shared map itself, not a copy.
	 */
	public Map<Integer, String> getCrewGroups() {
		return mCrewGroups;
	}
	
	public Map<Integer, String> getCrewServices() {
		return mCrewServices;
	}
}
