/*
 * Keeps the offset between the device clock and the server clock and uses it to convert dates
 * either way. The server time arrives asynchronously, and until it does the offset stays zero, so
 * the conversions return the same instant. initTools refreshes several caches, loads orders and
 * records when it did so, and checkCacheRefreshByTime reruns it once two or more whole days have
 * passed.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.util.Date;

public class TimeUtils {
    private static volatile long mTimeDifference = 0L;
    public static volatile Date mLastCacheRefreshTime = new Date();

    public static void init(Context context) {
        ApiWrapper.getServerTime(context, new ApiWrapper.ServerTimeListener() {
            @Override
            public void onResult(Date result) {
                Date localTime = new Date();
                // Positive when the server clock is ahead of the device clock.
                mTimeDifference = result.getTime() - localTime.getTime();
            }
        });
    }

    public static Date convertLocalTimeToServer(Date localDate) {
        return new Date(localDate.getTime() + mTimeDifference);
    }

    public static Date convertServerTimeToLocal(Date serverDate) {
        return new Date(serverDate.getTime() - mTimeDifference);
    }

    public static void initTools(Context context) {
        init(context);
        OfficeInfoCache.instance(context).refresh();
        NewsProvider.instance(context).refresh();

        OrdersLoader.instance(context).load();
        CrewCache.instance(context).refresh();
        OptionsCache.instance(context).refresh();

        mLastCacheRefreshTime = new Date();
    }

    public static void checkCacheRefreshByTime(Context context) {
        Date nowDate = new Date();

        long diff = nowDate.getTime() - mLastCacheRefreshTime.getTime();
        // Integer division drops partial days, so a gap of 1.9 days counts as 1 and triggers no
        // refresh.
        long diffInDays = diff / (DateTimeUtils.MSECS_PER_SECOND * DateTimeUtils.SECS_PER_HOUR * 24);

        if (diffInDays >= 2)
            initTools(context);
    }

}
