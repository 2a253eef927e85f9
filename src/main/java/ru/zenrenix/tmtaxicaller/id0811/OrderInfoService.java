/*
 * Polls the order API in the background for each order id the service is started with, and reports
 * each result back through a PendingIntent that the caller supplies. onStartCommand keeps at most
 * one ServiceRunner per id in a static map, guarded by that map's lock; a repeat start for the
 * same id only replaces the PendingIntent that the running poller sends to. Each runner loops on
 * the pool: loadOrderInfo fetches the order or reuses a recent one, sendInfo posts a notification
 * on notable changes and then fires the PendingIntent, and the loop ends on a fatal error or on a
 * finished or aborted state. Non-network API errors set a static flag that other code reads
 * through isCloseForError.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrderInfoService extends Service {

    /**
     * Extra key for the caller's PendingIntent. Runners send it with result code 0 and an intent
     * carrying the order id, or with code 1 and no intent on authentication errors.
     */
    public static final String PENDING_INTENT_PARAM = "PendingIntent";
    /**
     * Volatile so runner threads can set it and other threads can read it without locking. Any
     * non-network API error sets it, and nothing in this class clears it.
     */
    private static volatile boolean mCloseForError = false;

    private ExecutorService mExecutorService;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A cached pool gives each order's loop its own thread, since every loop spends most of
        // its time blocked in sleep.
        mExecutorService = Executors.newCachedThreadPool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts the service it can deliver a null intent, and that start is
        // ignored.
        if (intent != null) {
            PendingIntent pendingIntent = intent.getParcelableExtra(PENDING_INTENT_PARAM);
            String orderId = intent.getStringExtra("id");
            // Holding the map's lock makes the check and the insert one step, matching the removal
            // in run(), so two starts for one id cannot create two pollers.
            synchronized (ServiceRunner.mThreads) {
                if (!ServiceRunner.mThreads.containsKey(orderId)) {
                    ServiceRunner newThread = new ServiceRunner(pendingIntent, orderId, getApplicationContext());
                    ServiceRunner.mThreads.put(orderId, newThread);
                    mExecutorService.execute(newThread);
                } else {
                    // The existing runner keeps polling, and its next sendInfo goes to this newer
                    // PendingIntent.
                    ServiceRunner.mPendingIntents.put(orderId, pendingIntent);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static boolean isCloseForError() {
        return mCloseForError;
    }
    public static void setCloseForError(boolean closeForError) {
        OrderInfoService.mCloseForError = closeForError;
    }

    /**
     * One polling loop for one order id. Its volatile fields are read and written both by the loop
     * and by the ApiWrapper listener callbacks.
     */
    static class ServiceRunner implements Runnable {

        /**
         * All three maps are keyed by order id and shared by every runner; mThreads is guarded by
         * its own monitor, and mPendingIntents is a synchronized map.
         */
        private static final HashMap<String, ServiceRunner> mThreads = new HashMap<String, ServiceRunner>();
        static final Map<String, PendingIntent> mPendingIntents = Collections.synchronizedMap(new HashMap<String, PendingIntent>());
        /**
         * Time of the last request per order id, guarded by its own monitor inside loadOrderInfo.
         */
        private static final HashMap<String, Date> mLastUpdates = new HashMap<String, Date>();

        /**
         * Last state seen by sendNotificationIfNeeded. It stays null until the first order
         * arrives, which keeps the loop running and suppresses a notification for that first
         * result.
         */
        private volatile OrderState mLastOrderState = null;

        volatile Order mOrder = null;
        /**
         * Set once the network-error notification has been posted, so it is shown once per outage.
         * The next success clears it and cancels that notification.
         */
        volatile boolean mNetworkError = false;
        /**
         * Ends the loop after the current sleep, and makes sure the error screen is shown only
         * once.
         */
        volatile boolean mFatalError = false;

        /**
         * Car from the previous result, compared by equals to detect that a different car was
         * assigned.
         */
        private volatile CrewInfo.Car mLastCar = null;

        volatile String mOrderId;

        Context mContext;

        public ServiceRunner(PendingIntent pendingIntent, String orderId, Context context) {
            mOrderId = orderId;
            mContext = context;
            // Registered here so that sendInfo can look up the target; this replaces any entry
            // left over for the same id.
            mPendingIntents.put(orderId, pendingIntent);
        }

        @Override
        public void run() {
            // Loads at least once, then repeats while there is no fatal error and the state is
            // unknown or neither finished nor aborted. A new order reports as new_started and so
            // does not stop the loop.
            do {
                loadOrderInfo();

                try {
                    // With a 2-second interval and the 9-second reuse window, roughly every fifth
                    // pass makes a request. For example, a request at t=0 is reused at 2, 4, 6 and
                    // 8, and the next request goes out at 10.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!mFatalError && (mLastOrderState == null || !(mLastOrderState.getCode().equals(ApiConst.FINISHED_ORDER_STATE) || mLastOrderState.getCode().equals(ApiConst.ABORTED_ORDER_STATE))));

            // Under the mThreads lock, as the insert in onStartCommand.
            synchronized (mThreads) {
                // Once removed, a later start for this id creates a fresh runner.
                mThreads.remove(mOrderId);
            }
        }

        /**
         * The mLastUpdates lock is held while the request is issued and the timestamp is written,
         * so the freshness check and the update act as one step across all runners.
         */
        protected void loadOrderInfo() {
            synchronized (mLastUpdates) {
                // Reuse the cached order if it was requested within the last 9 seconds
                Date lastPossibleCheck = new Date();
                lastPossibleCheck.setTime(lastPossibleCheck.getTime() - 9 * DateTimeUtils.MSECS_PER_SECOND);
                // !before means a stamp exactly 9 seconds old still counts as fresh. A null mOrder
                // always forces a request, so a run of failures keeps retrying on every pass.
                if (mOrder != null && mLastUpdates.containsKey(mOrderId) && !mLastUpdates.get(mOrderId).before(lastPossibleCheck)) {
                    sendInfo();
                } else {
                    ApiWrapper.getOrder(mContext, mOrderId, false, new ApiWrapper.GetOrderListener() {
                        @Override
                        public void onResult(Order order) {
                            // If the previous attempt failed on the network, the error
                            // notification is removed. sendNotification posts that notification
                            // under the negated order id.
                            if (mNetworkError) {
                                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                // A non-numeric order id falls back to 0, the same fallback that
                                // sendNotification uses.
                                int messageId = 0;
                                try {
                                    messageId = Integer.parseInt(mOrderId);
                                } catch (Exception e){
                                }
                                notificationManager.cancel(-messageId);
                            }

                            mNetworkError = false;
                            mOrder = order;
                            // Publishes the latest order to the process-wide OrderList, so it can
                            // be read by id without a new request.
                            OrderList.put(mOrder);
                            sendInfo();
                        }

                        @Override
                        public boolean onError(int code, JSONObject fullInfo) {
                            switch (code) {
                                case ApiConst.NETWORK_ERROR:
                                    // Only the first of several network failures in a row posts a
                                    // notification; polling goes on.
                                    if (!mNetworkError) {
                                        sendNotification(mContext.getString(R.string.errorNetworkTitle), mContext.getString(R.string.errorNetworkContent), true);
                                        mNetworkError = true;
                                    }
                                    break;
                                case ApiConst.AUTH_ERROR:
                                case ApiConst.INVALID_PHONE_NUMBER:
                                case ApiConst.INVALID_AUTH_CODE:
                                case ApiConst.TOO_OLD_AUTH_CODE:
                                    // On authentication errors the caller is told with result code
                                    // 1. mFatalError is not set, so the loop keeps polling.
                                    OrderInfoService.setCloseForError(true);
                                    try {
                                        mPendingIntents.get(mOrderId).send(mContext, 1, null);
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    // Any other error code is fatal: the error screen is shown
                                    // once and the loop stops after its current sleep.
                                    OrderInfoService.setCloseForError(true);
                                    if (!mFatalError)
                                        ErrorActivity.ShowError(mContext, MessageProvider.getErrorText(mContext, code, fullInfo));
                                    mFatalError = true;
                                    break;
                            }
                            return true;
                        }
                    });
                    // Stamped when the request is issued, whatever its outcome. So after a
                    // failure, a previously loaded order keeps being resent for the next 9
                    // seconds.
                    mLastUpdates.put(mOrderId, new Date());
                }
            }
        }

        /**
         * Needs mOrder to be non-null. Both callers ensure this: the cache branch checks it, and
         * onResult has just assigned it.
         */
        protected void sendInfo() {

            sendNotificationIfNeeded();

            Intent intent = new Intent();
            // The id comes from the loaded Order object, not from mOrderId.
            intent.putExtra("id", mOrder.getId());
            try {
                mPendingIntents.get(mOrderId).send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        /**
         * Compares the state and car with the previous result. The first result never notifies,
         * because both previous values start out null.
         */
        private void sendNotificationIfNeeded() {
            OrderState previousOrderState = mLastOrderState;
            mLastOrderState = mOrder.getState();
            String newStateCode = mLastOrderState.getCode();

            CrewInfo.Car previousCar = mLastCar;
            mLastCar = mOrder.getCrewInfo().getCar();

            // Notifies only when the state code or the car has changed and the new state is crew
            // assigned, crew at place, finished or aborted. For example, moving to client inside
            // updates the screen but posts nothing.
            if (((previousOrderState != null && !previousOrderState.getCode().equals(newStateCode)) ||
                    previousCar != null && !previousCar.equals(mLastCar)) &&
                    (newStateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || newStateCode.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE) ||
                     newStateCode.equals(ApiConst.FINISHED_ORDER_STATE)      || newStateCode.equals(ApiConst.ABORTED_ORDER_STATE))) {
                String title = mContext.getString(R.string.app_name);
                String content = "";

                if (newStateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE)) {
                    // Seconds between now and the order time. A negative value means the order
                    // time is still ahead: for example, 5 minutes ahead gives -300, which becomes
                    // 300 with the "remaining" format.
                    long timeSpanInSeconds = (new GregorianCalendar().getTime().getTime() - mOrder.getTime().getValue().getTime()) / DateTimeUtils.MSECS_PER_SECOND;
                    int timerMessage = R.string.searchCrewTimerElapsedNotifyFormat;
                    if (timeSpanInSeconds < 0) {
                        timeSpanInSeconds = -timeSpanInSeconds;
                        timerMessage = R.string.searchCrewTimerRemainingNotifyFormat;
                    }
                    title = mContext.getString(R.string.orderStateCrewAssigned);
                    content = mOrder.getCrewInfo().getCar().toString() + " " + mContext.getString(timerMessage, DateTimeUtils.formatTimeSpan(timeSpanInSeconds));
                } else if (newStateCode.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE)) {
                    title = mContext.getString(R.string.orderStateCrewAtPlace);
                    content = mOrder.getCrewInfo().getCar().toString();
                } else if (newStateCode.equals(ApiConst.FINISHED_ORDER_STATE)) {
                    String tripTax = mContext.getString(R.string.tripTaxFormat, mOrder.getStatistics().getTax());
                    String tripTime = mContext.getString(R.string.trimTimeFormat, mOrder.getStatistics().getTimeAsString());
                    String tripStat = mContext.getString(R.string.tripDistanceFormat, mOrder.getStatistics().getDistance());

                    boolean isSuccessful = tripTax != null && tripTime != null && tripStat != null;

                    if (isSuccessful) {
                        title = mContext.getString(R.string.orderStateFinished);
                    } else {
                        title = mContext.getString(R.string.orderStateUnsuccessfullyFinished);
                    }

                    if (isSuccessful) {
                        content = tripTax + ".\n" + tripTime + ".\n" + tripStat + ".";
                    }
                } else if (newStateCode.equals(ApiConst.ABORTED_ORDER_STATE)) {

                    // The title stays as the app name; only the content names the aborted state.
                    content = mContext.getString(R.string.orderStateAborted);
                }

                // Passed as non-error, so the notification clears itself when tapped.
                sendNotification(title, content, false);
            }
        }

        /**
         * Posts a notification whose tap opens OrderInfoActivity for this order, with that
         * activity's parents on the back stack, then vibrates.
         */
        final void sendNotification(String title, String content, boolean isError) {

            Bitmap largeIcon = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.car_gray)).getBitmap();

            int messageId = 0;
            try {
                // The numeric order id serves both as the notification id and as the PendingIntent
                // request code, so each order has its own notification. A non-numeric id gives 0.
                messageId = Integer.parseInt(mOrderId);
            } catch (Exception e){
            }

            Intent startingIntent = new Intent(mContext, OrderInfoActivity.class);
            Bundle startingBundle = new Bundle();
            startingBundle.putString("order_id", mOrderId);
            startingIntent.putExtras(startingBundle);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addParentStack(OrderInfoActivity.class);
            stackBuilder.addNextIntent(startingIntent);
            // Android matches PendingIntents while ignoring extras, so a per-order request code
            // keeps the content intents of different orders apart.
            PendingIntent notifyPending = stackBuilder.getPendingIntent(messageId, 0);

            Notification notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.car_gray)
                    .setAutoCancel(!isError)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(notifyPending)
                    .build();

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Error notifications use the negated order id
            if (isError) {
                // For example, order id 42 posts status notifications as 42 and its network error
                // as -42, so the two never replace each other.
                messageId = -messageId;
            }
            notificationManager.notify(messageId, notification);

            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Every notification, error or not, vibrates for 1000 ms.
            vibrator.vibrate(1000);
        }
    }
}
