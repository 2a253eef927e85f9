/*
 * Start screen that checks for the user's active orders and routes by how many exist. With none,
 * it opens NewOrderMapActivity, or finishes if the user is returning from a new order. With one,
 * it asks whether to open it; with several, it lists them. The first resume uses OrdersLoader's
 * shared result, and later resumes check authorization and fetch orders through ApiWrapper.
 * Results arrive in callbacks and reach the UI through closeDialog and processOrders, which post
 * their work to the UI thread. Two static flags are shared with other screens through static
 * accessors.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class ExistingOrdersActivity extends Activity {

	/**
	 * True only between onCreate and the first onResume, which picks the cached first-time load.
	 */
	private boolean mFirstCall = false;
	/**
	 * Static and volatile because other screens read and write it through the static accessors;
	 * every onResume here clears it.
	 */
	private static volatile boolean mNeedGoToOrderList = false;
	/**
	 * While true, an empty or failed result closes this screen instead of opening the new-order
	 * screen. This class clears it on pause, after routing and before starting a new order; it
	 * never sets it to true.
	 */
	private static volatile boolean mBackFromNewOrder = false;
	
	/**
	 * Null after a failed first load or before any result arrives.
	 */
	private Order[] mOrders;
	/**
	 * Null whenever no wait dialog is showing.
	 */
	private WaitForOrdersDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.app_icon);
		setContentView(R.layout.activity_existing_orders);
		mFirstCall = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		setBackFromNewOrder(false);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		setNeedGoToOrderList(false);
		OrderInfoService.setCloseForError(false);
		if (mFirstCall)
			loadExistingOrdersatFirstTime();
		else 
			loadExistingOrders();
		// Cleared after the choice, so every later resume takes the authorization-and-fetch path.
		mFirstCall = false;
		TimeUtils.init(this);		
	}

	private void setupView() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setupOrderList();
				setupOrdersQuery();
				setupControls();				
			}
		});
	}	
	
	private void setupControls() {
		// One order hides the create button and shows the yes/no query; two or more do the
		// reverse.
		boolean isSingleOrder = mOrders.length == 1;
		findViewById(R.id.createNewOrderButton).setVisibility(isSingleOrder ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.openExistiongOrderQuery).setVisibility(isSingleOrder ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.openSingleOrderQueryLayout).setVisibility(!isSingleOrder ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createNewOrder();
			}
		});
				
		findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The yes button applies to the single-order case, so it opens index 0.
				openOrder(0);
			}
		});
	}

	private void setupOrdersQuery() {
		TextView existingOrdersInfo = (TextView)findViewById(R.id.existingOrdersInfo);
		switch (mOrders.length) {
		case 0: {
			existingOrdersInfo.setVisibility(View.INVISIBLE);
			if (isBackFromNewOrder())
				finish();
			else
				createNewOrder();
			break;
		}
		case 1: {
			existingOrdersInfo.setText(R.string.existingSingleOrderQuery);
			existingOrdersInfo.setVisibility(View.VISIBLE);
			break;
		}
		default: {
			// Passes the count and, for that count, the word forms chosen by getWordByCount from
			// the current and order arrays.
			existingOrdersInfo.setText(getString(R.string.existingManyOrdersQuery, 
											         mOrders.length,
											         StringUtils.getWordByCount(mOrders.length, getResources().getStringArray(R.array.current)),
											         StringUtils.getWordByCount(mOrders.length, getResources().getStringArray(R.array.order)))); 
			existingOrdersInfo.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

	public void handleCreateNewOrder(View view) {
		createNewOrder();
	}

	public void createNewOrder() {
		// Cleared before leaving, so reaching this screen again does not count as coming back from
		// a new order unless another screen sets the flag.
		setBackFromNewOrder(false);
		startActivity(new Intent(this, NewOrderMapActivity.class));
	}

	private void setupOrderList() {
		ListView ordersListView = (ListView)findViewById(R.id.ordersListView);
		// The plain ArrayAdapter shows each Order's toString() in the orderTitle view.
		ordersListView.setAdapter(new ArrayAdapter(this, R.layout.list_item_existing_order_info, R.id.orderTitle, mOrders));

	    // Width is set after the adapter is attached, so it can be measured from the list's
	    // content.
	    ViewUtils.setListViewWidthByContent(ordersListView);		
	    ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOrder(position);
			}
		});
	}

	private void openOrder(int position) {
		Intent orderIntent = new Intent(this, OrderInfoActivity.class);
		Bundle orderBundle = new Bundle();
		// Passes only the order id, under the key "order_id".
		orderBundle.putString("order_id", mOrders[position].getId());
		orderIntent.putExtras(orderBundle);
		startActivity(orderIntent);
	}

	/**
	 * When getResult returns false, a wait dialog is shown. onFinish copies the orders (null when
	 * loading failed), calls setCreateOrderAtDismiss(false) on any dialog, closes it, and routes
	 * through processOrders.
	 */
	private void loadExistingOrdersatFirstTime() {
		// Cleared first so onFinish does not act on a dialog from an earlier load.
		mProgressDialog = null;
		if (!OrdersLoader.instance(this).getResult(new OrdersLoader.FinishLoad() {
			
			@Override
			public void onFinish() {
				final OrdersLoader ordersLoader = OrdersLoader.instance(ExistingOrdersActivity.this);
				if (ordersLoader.isSuccessfull())
					mOrders = ordersLoader.getOrders();
				else
					mOrders = null;
				if (mProgressDialog != null)
					mProgressDialog.setCreateOrderAtDismiss(false);
				closeDialog();		
				processOrders();
			}
		})) {
			synchronized (this) {
				mProgressDialog = new WaitForOrdersDialog(this);		
				mProgressDialog.show(this);
			}
		}	
	}
		
	private void loadExistingOrders() {
		// If the user is not authorized, no fetch is made and the user is routed straight to the
		// new-order screen, or this screen finishes when returning from a new order.
		ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
			
			@Override
			public void onResult(final boolean value) {
				// The answer comes on a worker thread; the dialog and the screens need the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (value) {
							mProgressDialog = new WaitForOrdersDialog(ExistingOrdersActivity.this);
							try {
								mProgressDialog.show(ExistingOrdersActivity.this);
							} catch (Exception e1) {
								// If the dialog fails to show, the field is left null so the later
								// dismissal steps skip it.
								mProgressDialog = null;
								e1.printStackTrace();
							}
							ApiWrapper.getExistingOrders(ExistingOrdersActivity.this, new ApiWrapper.GetOrderListListener() {
						
								@Override
								public void onResult(Order[] orders) {
									if (mProgressDialog != null)
										mProgressDialog.setCreateOrderAtDismiss(false);
									closeDialog();
									mOrders = orders;
									processOrders();
								}

								@Override
								public void onError() {
									// On error only the dialog is closed; mOrders and the views
									// stay as they were.
									closeDialog();
								}
							});
						} else {
							if (isBackFromNewOrder())
								finish();
							else
								createNewOrder();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Dismissal is posted to the UI thread and any exception is swallowed. Nulling the field
	 * afterwards makes repeated calls do nothing.
	 */
	private void closeDialog() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mProgressDialog != null) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mProgressDialog = null;
				}
			}
		});
	}
	
	/**
	 * Non-empty orders build the views. Null or empty orders either finish the screen, when
	 * returning from a new order, or open the new-order screen. The back flag is cleared after
	 * either route.
	 */
	private void processOrders() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mOrders != null && mOrders.length > 0)
					setupView();
				else
					if (isBackFromNewOrder())
						finish();
					else
						createNewOrder();	
				setBackFromNewOrder(false);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common, menu);
		CommonMenuHandler.set(this, menu, -1);
		return true;
	}
	
	/**
	 * Read only by other classes; this screen resets the flag on every resume.
	 */
	public static boolean needGoToOrderList() {
		return mNeedGoToOrderList;
	}
	
	public static void setNeedGoToOrderList(boolean value) {
		mNeedGoToOrderList = value;
	}
	
	public static boolean isBackFromNewOrder() {
		return mBackFromNewOrder;
	}
		
	public static void setBackFromNewOrder(boolean value) {
		mBackFromNewOrder = value;
	}
}
