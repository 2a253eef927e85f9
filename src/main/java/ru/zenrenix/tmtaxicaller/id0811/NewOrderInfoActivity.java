/*
 * Collects the details of a new order whose pickup point arrives as "address", "latitude" and
 * "longitude" extras, usually sent by createOrder, and copies that point into the order held by
 * NewOrderFragment. A commit from the menu first asks ApiWrapper whether the user is authorized.
 * If so, the order is sent at once; if not, the auth check starts and a flag makes onResume retry
 * the send. A successful send opens OrderInfoActivity with the new id as the "order_id" string and
 * closes this screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

public class NewOrderInfoActivity extends Activity {
    /**
     * Shared by both send paths, the direct commit and the retry after auth, so one handler
     * decides where the screen goes after a send.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;
    /**
     * Set only when a commit finds the user unauthorized; onResume clears it and retries the send
     * once.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    /**
     * True from onCreate until the first onResume, so the fragment's view is set up once per
     * created activity, after the layout's fragment exists.
     */
    private boolean mFirstCall = false;
    /**
     * Guards handleCommitNewOrder against repeated taps. Only onResume clears it, so after one
     * commit every later tap does nothing until the screen is resumed again.
     */
    private volatile boolean mIsOrderInProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.app_icon);

        setContentView(R.layout.activity_new_order_info);

        // The fragment is declared in the layout, so it can be found only after setContentView.
        Order order = getOrderFragment().getOrder();

        Bundle bundle = getIntent().getExtras();
        // Without extras the order's pickup point stays as the fragment made it.
        if (bundle != null) {
            order.getFrom().setSource(bundle.getString("address"));
            order.getFrom().setLatitude(bundle.getDouble("latitude"));
            order.getFrom().setLongitude(bundle.getDouble("longitude"));
        }

        mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int orderId) {
                Intent orderIntent = new Intent(NewOrderInfoActivity.this, OrderInfoActivity.class);
                Bundle orderBundle = new Bundle();
                orderBundle.putString("order_id", String.valueOf(orderId));
                orderIntent.putExtras(orderBundle);
                startActivity(orderIntent);

                // Finishing removes this form from the back stack, so Back from the order view
                // does not return to it.
                finish();
            }
        };

        mFirstCall = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsOrderInProcess = false;

        if (mNeedCreateOrderIfAuthorized) {
            // Cleared before the async check, so a later resume does not send again while this
            // check is pending. If the answer is negative, the retry is dropped and auth is not
            // started again.
            mNeedCreateOrderIfAuthorized = false;
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, getOrderFragment().getOrder(), mCreateNewOrderListener);
                    }
                }
            });
        }

        // When ExistingOrdersActivity reports that the order list should be shown, this screen
        // closes itself on every resume.
        if (ExistingOrdersActivity.needGoToOrderList()) {
            finish();
        }

        if (mFirstCall) {
            getOrderFragment().setupView();

            mFirstCall = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_order_info, menu);
        getSupportMenuInflater().inflate(R.menu.common, menu);

        CommonMenuHandler.set(this, menu, -1);

        return true;
    }

    public void handleCommitNewOrder(MenuItem item) {
        if (!mIsOrderInProcess) {
            mIsOrderInProcess = true;

            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, getOrderFragment().getOrder(), mCreateNewOrderListener);
                    } else {
                        mNeedCreateOrderIfAuthorized = true;
                        ApiWrapper.checkAuth(NewOrderInfoActivity.this);
                    }
                }
            });
        }
    }

    private NewOrderFragment getOrderFragment() {
        return (NewOrderFragment) getSupportFragmentManager().findFragmentById(R.id.newOrderFragment);
    }

    /**
     * Starts this screen for a pickup point; the extra keys must match the ones onCreate reads.
     */
    public static void createOrder(Context context, String address, double latitude, double longitude) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }
}
