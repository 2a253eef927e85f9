/*
 * A process-wide singleton that keeps the news list and its version. It loads them from
 * SettingsProvider when created and replaces them on refresh. refresh asks ApiWrapper for news,
 * which first checks the server's version against the one held here; new data updates the fields,
 * is saved back to settings and is released to a single waiting listener. get answers at once when
 * data is loaded, or parks the listener until the next delivery.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.util.List;

import org.holoeverywhere.app.Activity;

public class NewsProvider {
    /**
     * Double-checked creation; volatile makes the fully built instance visible to other threads.
     */
    private static volatile NewsProvider mInstance = null;

    public static NewsProvider instance(Context context) {
        if (mInstance == null) {
            synchronized (NewsProvider.class) {
                if (mInstance == null) {
                    // The first caller's context is kept for the life of the instance.
                    mInstance = new NewsProvider(context);
                }
            }
        }

        return mInstance;
    }

    private Context mContext;
    private volatile List<ApiWrapper.News> mNewsList;
    private volatile int mNewsVersion;
    private volatile boolean mLoaded = false;
    private volatile NewsListener mExternalListener;

    private SettingsProvider mSettingsProvider;

    private NewsProvider(Context context) {
        mContext = context;

        mSettingsProvider = new SettingsProvider(mContext);

        load();
    }

    public void refresh() {
        ApiWrapper.getNews(mContext, new ApiWrapper.NewsListener() {
            @Override
            public boolean onVersion(int newsVersion) {
                // true if actual
                return (mNewsVersion >= newsVersion);
            }

            @Override
            public void onNews(int newsVersion, List<ApiWrapper.News> news) {
                NewsListener externalListener;
                // The provider's lock, as in get, so a waiting listener is either taken here or
                // not yet stored.
                synchronized (NewsProvider.this) {
                    externalListener = mExternalListener;
                    mExternalListener = null;
                    
                    mNewsVersion = newsVersion;
                    mNewsList = news;
                    mLoaded = true;
                }

                // Only one waiting listener is kept, and it is called once.
                if (externalListener != null) {
                    final NewsListener listener = externalListener;
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNews(mNewsList);
                        }
                    });
                }

                // Saved after notifying, so the next process start loads this version from
                // settings.
                saveData();
            }
        });
    }

    protected void saveData() {
        mSettingsProvider.setNewsVersion(mNewsVersion);
        mSettingsProvider.setNews(ApiWrapper.convertNewsToJson(mNewsList));
    }
    
    private void load() {
        mNewsList = ApiWrapper.convertNewsFromJson(mSettingsProvider.getNews());
        mNewsVersion = mSettingsProvider.getNewsVersion();

        // A stored version of -1 or lower counts as not loaded, so get parks its listener until
        // refresh delivers.
        mLoaded = (mNewsVersion > -1);
    }

    /**
     * Returns true if the listener was called now. False means it replaced any earlier waiting
     * listener and will be called from refresh.
     */
    public boolean get(NewsListener listener) {
        boolean loaded;
        synchronized (this) {
            loaded = mLoaded;
            if (!loaded) {
                mExternalListener = listener;
            }
        }

        if (loaded) {
            listener.onNews(mNewsList);
        }

        return loaded;
    }

    public static interface NewsListener {
        public void onNews(List<ApiWrapper.News> result);
    }
}
