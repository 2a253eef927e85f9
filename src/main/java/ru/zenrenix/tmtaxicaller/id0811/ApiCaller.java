/*
 * Sends requests to the taxi caller API and delivers the parsed replies. Each public method fills
 * a URL template with the service host and port and hands it to a fresh GET or POST task; host and
 * port are read once from string resources or set by testInit. Tasks run on one shared cached
 * thread pool, can show a spinner, and finish by calling ResultListener with the reply's code
 * field and the whole JSON object. Geocoding is separate: an AsyncTask fetches an XML Document and
 * passes it to XmlResultListener.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ApiCaller {
    /**
     * Filled lazily by the getters at the bottom and then kept for the life of the process, so
     * later resource changes are not seen.
     */
    private static String serviceAddress = null, servicePort = null;

    /**
     * Positional placeholders: 1 is the host, 2 the port, and 3 to 6 alternate query keys and
     * values, so start_auth becomes start_auth?phone=<number>.
     */
    private static final String CREATE_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/create_order",
            REJECT_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/cancel_order",
            START_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/start_auth?%3$s=%4$s",
            FINISH_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/finish_auth?%3$s=%4$s&%5$s=%6$s",
            CHECK_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/check_auth",
            GET_SERVER_TIME_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_server_time",
            GET_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_order_state?%3$s=%4$s",
            FEEDBACK_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/feed_back",
            GET_CREW_GROUPS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_crew_groups",
            GET_CREW_SERVICES_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_requirements",
            GET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_options",
            GET_NEWS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_news",
            GET_NEWS_VESRION_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_news_version",
            GET_EXSISTING_ORDERS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_my_orders",
            ABOUT_OFFICE_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_taxi_info",
            GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%s";

    /**
     * Reads the numeric code field of a reply; a null reply, a missing field or a non-integer
     * value all give -1, which equals ApiConst.NETWORK_ERROR.
     */
    private static int getApiCode(JSONObject result) {
        int code = ApiConst.NETWORK_ERROR;
        try {
            if (result != null) code = result.getInt(ApiConst.CODE_FIELD);
        } catch (JSONException e) {
        }
        return code;
    }

    /**
     * Starts authorization with the spinner on; mAuthToken stays null because no token is passed.
     */
    public static void startAuth(Context context, String phoneNumber, ResultListener resultListener) {
        ApiTask authTask = new HttpGetApiTask(context, resultListener, true);
        authTask.execute(String.format(START_AUTH_URI, getServiceAddress(context), getServicePort(context), ApiConst.PHONE_FIELD, phoneNumber));
    }

    /**
     * Sends the phone number and code as the phone and code query parameters, again with the
     * spinner and no token.
     */
    public static void finishAuth(Context context, String phoneNumber, String code, ResultListener resultListener) {
        ApiTask authTask = new HttpGetApiTask(context, resultListener, true);
        authTask.execute(String.format(FINISH_AUTH_URI, getServiceAddress(context), getServicePort(context), ApiConst.PHONE_FIELD, phoneNumber, ApiConst.CODE_FIELD, code));
    }

    /**
     * The token reaches HttpUtils.callGet through mAuthToken rather than through the URL.
     */
    public static void checkAuth(Context context, String authToken, ResultListener resultListener) {
        ApiTask authTask = new HttpGetApiTask(context, resultListener, true, authToken);
        authTask.execute(String.format(CHECK_AUTH_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * Crew groups, services, server time and options all run without a spinner and without a
     * token.
     */
    public static void getCrewGroups(Context context, ResultListener resultListener) {
        ApiTask getCrewGroupsTask = new HttpGetApiTask(context, resultListener, false);
        getCrewGroupsTask.execute(String.format(GET_CREW_GROUPS_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getCrewServices(Context context, ResultListener resultListener) {
        ApiTask getCrewServicesTask = new HttpGetApiTask(context, resultListener, false);
        getCrewServicesTask.execute(String.format(GET_CREW_SERVICES_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * Posts the order JSON as the request body together with the token; the spinner is always
     * shown, as for feedback and cancellation.
     */
    public static void createOrder(Context context, String authToken, JSONObject order, ResultListener resultListener) {
        ApiTask createOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, order);
        createOrderTask.execute(String.format(CREATE_ORDER_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getExistiongOrders(Context context, String authToken, ResultListener resultListener) {
        ApiTask getExistingOrdersTask = new HttpGetApiTask(context, resultListener, false, authToken);
        getExistingOrdersTask.execute(String.format(GET_EXSISTING_ORDERS_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * Whether the spinner appears is left to the caller; the order id goes into the query under
     * the order_id key.
     */
    public static void getOrder(Context context, String orderId, String authToken, boolean needProgress, ResultListener resultListener) {
        ApiTask getOrderTask = new HttpGetApiTask(context, resultListener, needProgress, authToken);
        getOrderTask.execute(String.format(GET_ORDER_URI, getServiceAddress(context), getServicePort(context), ApiConst.ORDER_ID_FIELD, orderId));
    }


    public static void sendFeedback(Context context, String authToken, JSONObject rateData, ResultListener resultListener) {
        ApiTask sendFeedbackTask = new HttpPostApiTask(context, resultListener, true, authToken, rateData);
        sendFeedbackTask.execute(String.format(FEEDBACK_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getOfficeInfo(Context context, boolean needProgress, ResultListener resultListener) {
        ApiTask getOfficeInfoTask = new HttpGetApiTask(context, resultListener, needProgress);
        getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getNewsVersion(Context context, boolean needProgress, ResultListener resultListener) {
        ApiTask getNewsVersionTask = new HttpGetApiTask(context, resultListener, needProgress);
        getNewsVersionTask.execute(String.format(GET_NEWS_VESRION_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getNews(Context context, boolean needProgress, ResultListener resultListener) {
        ApiTask getNewsTask = new HttpGetApiTask(context, resultListener, needProgress);
        getNewsTask.execute(String.format(GET_NEWS_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * Cancellation posts orderData to the cancel_order endpoint with the spinner on.
     */
    public static void rejectOrder(Context context, String authToken, JSONObject orderData, ResultListener resultListener) {
        ApiTask sendFeedbackTask = new HttpPostApiTask(context, resultListener, true, authToken, orderData);
        sendFeedbackTask.execute(String.format(REJECT_ORDER_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * UTF-8 encoding lets spaces and non-ASCII letters travel in the query; every Java platform
     * supports UTF-8, so the declared exception does not occur in practice.
     */
    public static void getGeoCode(Context context, String searchData, XmlResultListener resultListener) throws UnsupportedEncodingException {
        GeoCodeTask geoCodeTask = new GeoCodeTask(resultListener);
        geoCodeTask.execute(String.format(GEO_CODE_URI, URLEncoder.encode(searchData, "UTF-8")));
    }

    public static void getServerTime(Context context, ResultListener resultListener) {
        ApiTask getServerTimeTask = new HttpGetApiTask(context, resultListener, false);
        getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServiceAddress(context), getServicePort(context)));
    }

    public static void getOptions(Context context, ResultListener resultListener) {
        ApiTask getOptionsTask = new HttpGetApiTask(context, resultListener, false);
        getOptionsTask.execute(String.format(GET_OPTIONS_URI, getServiceAddress(context), getServicePort(context)));
    }

    /**
     * Unlike ApiTask this is an Android AsyncTask, so onPostExecute, and with it the listener,
     * runs on the UI thread.
     */
    private static class GeoCodeTask extends AsyncTask<String, Void, Document> {
        private XmlResultListener mResultListener;

        public GeoCodeTask(XmlResultListener resultListener) {
            mResultListener = resultListener;
        }

        /**
         * Every caught failure ends in the null return below, so the listener must accept a null
         * Document.
         */
        @Override
        protected Document doInBackground(String... params) {
            try {
                return HttpUtils.callGetXml(params[0]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Document result) {
            mResultListener.onResult(result);
        }
    }

    public interface XmlResultListener {
        public void onResult(Document result);
    }

    /**
     * code is the reply's code field or -1; result is null when the request failed before a JSON
     * reply was parsed.
     */
    public interface ResultListener {
        public void onResult(int code, JSONObject result);
    }

    /**
     * A plain Runnable that imitates the AsyncTask stages: run calls onPreExecute, doInBackground
     * and onPostExecute in order on one pool thread. ResultListener.onResult therefore runs on
     * that worker thread, not the UI thread, and listener code that touches views must move to the
     * UI thread itself.
     */
    abstract static class ApiTask implements Runnable {
        protected ProgressDialog mProgressDialog;
        protected Context mContext;
        protected Activity mActivity = null;
        protected ResultListener mResultListener;
        protected Boolean mNeedProgress;
        protected String mAuthToken = null;
        /**
         * Static and shared by every ApiTask subclass; a cached pool starts threads as needed, so
         * concurrent requests run in parallel and may finish in any order.
         */
        private static ExecutorService mExecutorService = null;

        /**
         * The URL for this run, set by execute just before the task is queued.
         */
        String mParam = null;

        public ApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
            this(context, resultListener, needProgress);
            mAuthToken = authToken;
        }

        /**
         * The spinner is possible only when context is an Activity, because the Activity's
         * runOnUiThread is used to show it; the pool is created by the first task ever
         * constructed.
         */
        public ApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
            mContext = context;
            if (mContext instanceof Activity) mActivity = (Activity)mContext;
            mResultListener = resultListener;
            mNeedProgress = needProgress;
            if (mExecutorService == null) {
                synchronized (getClass()) {
                    if (mExecutorService == null) mExecutorService = Executors.newCachedThreadPool();
                }
            }
        }

        /**
         * Dialog creation is posted to the UI thread because this method runs on a pool thread.
         */
        protected void onPreExecute() {
            if (mNeedProgress && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setMessage(mContext.getString(R.string.waitMessage));
                        mProgressDialog.show();
                    }
                });
            }
        }

        protected abstract JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException;

        /**
         * Checked failures are printed and become null, which onPostExecute reports as code -1;
         * unchecked exceptions escape run.
         */
        protected JSONObject doInBackground(String param) {
            try {
                return internalDoInBackground(param);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The dismiss is posted after the show, and the UI thread handles both in that order, so
         * the dialog exists when dismissed; the listener is called at once and may run before the
         * dismiss.
         */
        protected void onPostExecute(final JSONObject result) {
            if (mNeedProgress && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.dismiss();
                    }
                });
            }
            mResultListener.onResult(getApiCode(result), result);
        }

        /**
         * Each public ApiCaller method builds a new task, so one instance carries one URL.
         */
        public void execute(String param) {
            mParam = param;
            mExecutorService.execute(this);
        }

        @Override
        public void run() {
            onPreExecute();
            JSONObject result = doInBackground(mParam);
            onPostExecute(result);
        }
    }

    public static class HttpPostApiTask extends ApiTask {
        /**
         * Holds the JSON body and hides ApiTask.mParam, which still carries the URL that run
         * passes in as param.
         */
        private JSONObject mParam;

        public HttpPostApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken, JSONObject param) {
            super(context, resultListener, needProgress, authToken);
            mParam = param;
        }

        @Override
        protected JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
            // Every request also sends the program_key string resource along with the token, which
            // may be null.
            return HttpUtils.callPost(param, mAuthToken, mParam, mContext.getString(R.string.program_key));
        }
    }

    public static class HttpGetApiTask extends ApiTask {
        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
            super(context, resultListener, needProgress, authToken);
        }

        public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
            super(context, resultListener, needProgress);
        }

        @Override
        protected JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
            return HttpUtils.callGet(param, mAuthToken, mContext.getString(R.string.program_key));
        }
    }

    /**
     * Reads the resource only while the cached value is null, so a value set by testInit wins; a
     * null from settings falls back to the resource on next use.
     */
    private static String getServiceAddress(Context context) {
        if (serviceAddress == null) serviceAddress = context.getString(R.string.service_address);
        return serviceAddress;
    }

    private static String getServicePort(Context context) {
        if (servicePort == null) servicePort = context.getString(R.string.service_port);
        return servicePort;
    }

    /**
     * Overrides host and port from the server_address and server_port settings; calls made earlier
     * used the old values, and later calls use these.
     */
    public static void testInit(SettingsProvider settingsProvider) {
        serviceAddress = settingsProvider.getStringSetting("server_address");
        servicePort = settingsProvider.getStringSetting("server_port");
    }
}
