/*
 * Hosts the new-order form as an expandable list of order parts. onCreate makes the Order,
 * onCreateView inflates the container, and setupView, which must follow onCreateView because it
 * fills mOrderInfo, builds the callbacks through which ExpandableControlAdapter asks for each
 * part's headers and body and reports group clicks. Hidden parts get an empty view everywhere; the
 * time part gets its own header, kept so the time picker can refresh it.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class NewOrderFragment extends Fragment {

	private FragmentActivity mParentActivity = null;
	private LinearLayout mOrderInfo;
	/**
	 * Set when the time part's collapsed header is inflated; the time picker's update callback
	 * redraws this view.
	 */
	private View mOrderTimeView = null;
	private Order mOrder;

	private ExpandableControlAdapter.SetupListener mSetupListener;
	
	public NewOrderFragment(){ 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParentActivity = getActivity();
		mOrder = new Order(mParentActivity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOrderInfo = (LinearLayout)inflater.inflate(R.layout.fragment_new_order, container, false);
		CrewCache.instance(mParentActivity);
		return mOrderInfo;
	}
	
	public void setupView() {
		// Crew info is set up before the adapter asks for any part views.
		getOrder().getOrderedCrewInfo().setup();
		mSetupListener = new ExpandableControlAdapter.SetupListener() {
			
			@Override
			public void onSetupExpandedHeader(int groupId, View view) {
				if (mOrder.getPart(groupId).isVisible()) {
					TextView header = (TextView)view.findViewById(R.id.groupHeader);
					header.setText(mOrder.getPart(groupId).getTitle());
				}
				
			}
			
			@Override
			public void onSetupCollapsedHeader(int groupId, View view) {
				if (mOrder.getPart(groupId).isVisible()) {
					TextView header = (TextView)view.findViewById(R.id.groupHeader);
					header.setText(mOrder.getPart(groupId).getTitle());
					TextView subLayout = (TextView)view.findViewById(R.id.groupSummary);
					if (subLayout != null){
						subLayout.setText(mOrder.getPart(groupId).toString());
					}
					// Collapsing the destination or stops part hides the soft keyboard that
					// expanding the destination part forces open in onSetupBody.
					if (groupId == mOrder.getToPartIndex() || groupId == mOrder.getStopsPartIndex()) {
						final InputMethodManager inputMethodManager =
					            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);						
					}

				}
				
			}
			
			@Override
			public void onSetupBody(int groupId, View body) {
				if (mOrder.getPart(groupId).isVisible()) {
					if (groupId == mOrder.getToPartIndex()) {
						EditText sourceAddressEdit = (EditText)body.findViewById(R.id.sourceEdit);
						sourceAddressEdit.requestFocus();
						final InputMethodManager inputMethodManager =
					            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

						inputMethodManager.toggleSoftInputFromWindow(
					                body.getApplicationWindowToken(),
					                InputMethodManager.SHOW_FORCED, 0);
						
					}
				}
			}
			
			@Override
			public View onGetExpandedHeader(int groupId) {
				return mOrder.getPart(groupId).isVisible() ?
						View.inflate(getActivity(), R.layout.group_item_new_order_expanded, null) :
							View.inflate(getActivity(), R.layout.empty_view, null);
			}
			
			@Override
			public View onGetCollapsedHeader(int groupId) {
				View view;
				if (!mOrder.getPart(groupId).isVisible()) {
					view = View.inflate(getActivity(), R.layout.empty_view, null);
				} else if (groupId == mOrder.getTimePartIndex()) {
					mOrderTimeView = View.inflate(getActivity(), R.layout.group_item_order_time, null);
					view = mOrderTimeView;
				} else {
					// Parts that give a string summary get the extended header;
					// onSetupCollapsedHeader null-checks the summary view since a header may lack
					// it.
					view = View.inflate(
							getActivity(), 
							mOrder.getPart(groupId).supportsStringInfo() ? R.layout.group_item_new_order_extended : 
							R.layout.group_item_new_order_base, null);
				}
				return view;
			}
			
			@Override
			public View onGetBody(int groupId) {
				View body;
				if (!mOrder.getPart(groupId).isVisible()) {
					body = View.inflate(getActivity(), R.layout.empty_view, null);
				} else {
					body = View.inflate(getActivity(), mOrder.getPart(groupId).getLayoutId(), null);
					// Control listeners are attached to each freshly inflated body, so every
					// expand wires a new view.
					mOrder.getPart(groupId).setupControlsChangeListeners(body);
				}
				return body;
			}
			
			@Override
			public boolean onCustomGroupClick(int groupId) {
				// Only the time part is handled here: it opens the time picker and returns true,
				// while every other group returns false.
				boolean result = groupId == mOrder.getTimePartIndex();
				if (result) {
					mOrder.getTime().selectTime(getFragmentManager(), new OrderTime.UpdateListener() {
						
						@Override
						public void onUpdate() {
							// Reuses the collapsed-header setup to rewrite the stored time header
							// after a new time is chosen.
							mSetupListener.onSetupCollapsedHeader(mOrder.getTimePartIndex(), mOrderTimeView);
						}
					});
				}
				return result;
			}

		};
		
        ExpandableControlAdapter orderInfoControl = new ExpandableControlAdapter(getActivity(), mOrderInfo,
        		mOrder.getPartCount(), false, mSetupListener);
        // Flips the collapse state of group 0 once the adapter is built.
        orderInfoControl.reverseCollapseState(0);
	}

	public Order getOrder() {
		return mOrder;
	}
	
    public void handleCreateNewOrder(MenuItem item) {
    	// Creating an order only runs the auth check here; the menu item is not read.
    	ApiWrapper.checkAuth(mParentActivity);
    }
	
}
