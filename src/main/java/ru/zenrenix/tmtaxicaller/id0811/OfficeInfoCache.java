/*
 * A process-wide singleton holding office details. It reads them from SettingsProvider as JSON
 * when created, and refresh replaces them from the server and writes the new JSON back. get passes
 * the fields to a listener synchronously, and only when a complete set is loaded.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficeInfoCache {
    private static volatile OfficeInfoCache mInstance = null;

    public static OfficeInfoCache instance(Context context) {
        if (mInstance == null) {
            synchronized (OfficeInfoCache.class) {
                if (mInstance == null) {
                    mInstance = new OfficeInfoCache(context);
                }
            }
        }

        return mInstance;
    }

    private Context mContext;
    private volatile String mName;
    private volatile String mPhone;
    private volatile String mSite;
    private volatile String mEmail;
    private volatile String mDescription;
    private volatile String mRates;
    private volatile boolean mLoaded = false;

    private OfficeInfoCache(Context context) {
        mContext = context;

        load();
    }

    /**
     * getString throws if any of the six fields is missing; that marks the cache unloaded, so get
     * then delivers nothing.
     */
    private void loadFromJson(JSONObject result) {
        try {
            mName = result.getString(ApiConst.NAME_FIELD);
            mPhone = result.getString(ApiConst.PHONE_FIELD);
            mSite = result.getString(ApiConst.SITE_FIELD);
            mEmail = result.getString(ApiConst.EMAIL_FIELD);
            mDescription = result.getString(ApiConst.DESCRIPTION_FIELD);
            mRates = result.getString(ApiConst.RATES_FIELD);

            mLoaded = true;
        } catch (JSONException e) {
            mLoaded = false;
            e.printStackTrace();
        }
    }

    private void load() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        JSONObject result = settingsProvider.getOfficeInfo();

        // With no stored JSON the cache stays unloaded until a refresh.
        if (result != null) {
            loadFromJson(result);
        } else {
            mLoaded = false;
        }
    }

    public void refresh() {
        ApiWrapper.getOfficeInfo(mContext, new ApiWrapper.SimpleDataListener() {
            @Override
            public void onResult(JSONObject result) {
                loadFromJson(result);

                // The raw server JSON is stored, so the next load parses it the same way.
                saveData(result);
            }
        });

    }

    protected void saveData(JSONObject result) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setOfficeInfo(result);
    }

    /**
     * Returns whether the listener was called. Unlike NewsProvider, nothing is kept for later, so
     * a caller gets no data until it calls again after a refresh.
     */
    public boolean get(ApiWrapper.OfficeInfoListener listener) {
        boolean loaded;
        synchronized (this) {
            loaded = mLoaded;
        }

        if (loaded) {
            listener.onResult(mName, mPhone, mSite, mEmail, mDescription, mRates);
        }

        return loaded;
    }
}
