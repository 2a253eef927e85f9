/*
 * Lets the user pick a pickup point for a new order, either by moving the map or by typing an
 * address, and passes the chosen address and coordinates to NewOrderInfoActivity. Map moves are
 * reverse-geocoded into the address field. Typed text is geocoded forward 3 seconds after the last
 * change, and a single match moves the location marker. Both paths write the shared mOrderAddress,
 * mOrderLatitude and mOrderLongitude, where the pair 0/0 means the coordinates are unknown.
 * Controls and the map listener are wired on the first onResume, not in onCreate.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ProgressBar;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class NewOrderMapActivity extends Activity implements MapFragment.PositionChangeListener {
    /**
     * Text equal to mOrderAddress is ignored. Because of this, the text that onPositionChange
     * writes back from the reverse geocoder does not start a forward lookup.
     */
    public class FromAddressWatcher extends CustomTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String newAddress = s.toString();
            if (!newAddress.equals(mOrderAddress)) {
                // Typed text makes earlier coordinates invalid; 0/0 stays until a lookup resolves
                // the address, and a commit treats it as unknown.
                mOrderLatitude = 0;
                mOrderLongitude = 0;
                mOrderAddress = newAddress;

                // geocode the typed address only after input pauses
                if (mTimer == null) {
                    // The handler and the runnable are each made once and then reused, so
                    // removeCallbacks below can find the pending run.
                    mTimer = new Handler();
                }

                if (mTimerCallBack == null) {
                    mTimerCallBack = new Runnable() {
                        @Override
                        public void run() {
                            // Location tracking stops so the device's own position does not pull
                            // the marker away from the typed address.
                            mMapFragment.stopListenMyLocation();
                            mMapFragment.removeMyLocation();

                            String city = mMapFragment.getCurrentCity();

                            // Adds the map's current city when one is known: typed "Main st 5"
                            // with city "X" is looked up as "Main st 5, X".
                            String address = (city == null)
                                    ? mOrderAddress
                                    : mOrderAddress + ", " + city;

                            mAddressProgress.setVisibility(View.VISIBLE);

                            ApiWrapper.geoCode(NewOrderMapActivity.this, address, new ApiWrapper.GeoInfoListener() {
                                @Override
                                public void onResult(int resultStatus, List<ApiWrapper.GeoInfo> result) {
                                    // Only a single, unambiguous match is applied. With zero or
                                    // several results the coordinates stay at 0/0 and only the
                                    // progress indicator is hidden.
                                    if (result.size() == 1) {
                                        ApiWrapper.GeoInfo geoInfo = result.get(0);
                                        // The listener is detached while the marker is moved by
                                        // code, so onPositionChange does not reverse-geocode the
                                        // move and overwrite the typed text. The finally block
                                        // reattaches it even if the move throws.
                                        mMapFragment.setLocationListener(null);
                                        try {
                                            mMapFragment.setMyLocationPosition(new GeoPoint(geoInfo.getLatitude(), geoInfo.getLongitude()));

                                            mOrderLatitude = geoInfo.getLatitude();
                                            mOrderLongitude = geoInfo.getLongitude();
                                        } finally {
                                            mMapFragment.setLocationListener(NewOrderMapActivity.this);
                                        }
                                    }

                                    mAddressProgress.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    };
                }

                // Each change cancels the pending lookup and restarts the 3000 ms delay, so only
                // the text as it stands 3 s after the last edit is geocoded.
                mTimer.removeCallbacks(mTimerCallBack);
                mTimer.postDelayed(mTimerCallBack, 3000);
            }
        }
    }

    private volatile FromAddressWatcher mFromAddressWatcher;

    private MapFragment mMapFragment;
    private ProgressBar mAddressProgress;

    private AutoCompleteTextView mOrderAddressEdit;

    private volatile String mOrderAddress = null;
    private volatile double mOrderLatitude = 0;
    private volatile double mOrderLongitude = 0;

    private volatile Handler mTimer = null;
    private volatile Runnable mTimerCallBack = null;

    private boolean mFirstCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.app_icon);

        setContentView(R.layout.activity_new_order_map);

        mFirstCall = true;
    }

    private void setupControls() {
        mOrderAddressEdit = (AutoCompleteTextView)findViewById(R.id.fromAddressEdit);
        mFromAddressWatcher = new FromAddressWatcher();
        mOrderAddressEdit.addTextChangedListener(mFromAddressWatcher);

        // Values from the address history become the autocomplete suggestions for the field.
        ArrayList<String> historyAddresses = new ArrayList<String>();
        HistoryProvider historyProvider = new HistoryProvider(this);
        for (HistoryProvider.HistoryItem item: historyProvider.getItems()) {
            historyAddresses.add(item.getValue());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, historyAddresses);
        mOrderAddressEdit.setAdapter(adapter);

        mAddressProgress = (ProgressBar)findViewById(R.id.addressProgress);
        mAddressProgress.setIndeterminate(true);
        mAddressProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.dark_progress_small_holo));
    }

    private void setupMap() {
        mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mMapFragment.setLongTapEnabled(true);
        mMapFragment.setLocationListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_order, menu);
        getSupportMenuInflater().inflate(R.menu.common, menu);

        CommonMenuHandler.set(this, menu, R.id.createNewOrder);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        TimeUtils.checkCacheRefreshByTime(this);

        // On the first resume after onCreate the views are looked up here; the progress line below
        // depends on that.
        if (mFirstCall) {
            setupControls();
            setupMap();
            
            mFirstCall = false;
        }

        // Resets the lookup indicator on every resume.
        mAddressProgress.setVisibility(View.INVISIBLE);

        if (ExistingOrdersActivity.needGoToOrderList()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Tells ExistingOrdersActivity that Back left the new-order flow.
        ExistingOrdersActivity.setBackFromNewOrder(true);
    }

    @Override
    public boolean onPositionChange(final GeoPoint geoPoint, boolean isFromUser) {
        boolean result = !(isFromUser && mOrderAddressEdit.getEditableText().toString().length() != 0);
        if (result) {
            // The geocode request is posted to the UI thread, where the map view is used.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMapFragment.getMapView().getMapController().getDownloader().getGeoCode(new GeoCodeListener() {
                        @Override
                        public boolean onFinishGeoCode(GeoCode geoCode) {
                            // With no result the address becomes the coordinates in brackets with
                            // six decimals each, formatted in the default locale.
                            if (geoCode == null) {
                                mOrderAddress = String.format("[%f, %f]",
                                        geoPoint.getLat(), geoPoint.getLon());
                            } else {
                                mOrderAddress = geoCode.getTitle();
                            }
    
                            // mOrderAddress is set before the field text, so FromAddressWatcher
                            // sees equal text and starts no forward lookup.
                            ViewUtils.setViewText(
                                    NewOrderMapActivity.this,
                                    mOrderAddressEdit,
                                    mOrderAddress);

                            mOrderLatitude = geoPoint.getLat();
                            mOrderLongitude = geoPoint.getLon();

                            return true;
                        }
                    }, geoPoint);
                }
            });
        }

        return result;
    }

    public void confirmUnknownAddress() {
        createNewOrder();
    }

    public void handleCommitNewOrder(MenuItem item) {
        // 0/0 means the address was never resolved, so a dialog asks for confirmation first;
        // confirmUnknownAddress is the entry point that skips this check.
        if ((mOrderLatitude == 0) && (mOrderLongitude == 0)) {
            ConfirmUnknownAddressDialog dlg = new ConfirmUnknownAddressDialog();
            dlg.show(getSupportFragmentManager());
        } else {
            createNewOrder();
        }
    }

    private void createNewOrder() {
        // Passes the current address and coordinates, which may be 0/0, to the order details
        // screen.
        NewOrderInfoActivity.createOrder(this, mOrderAddress, mOrderLatitude, mOrderLongitude);
    }
}
