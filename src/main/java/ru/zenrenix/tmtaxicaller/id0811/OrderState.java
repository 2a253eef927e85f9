/*
 * Holds an order's raw state code and turns it into the code that callers see and into a localized
 * description. A new order whose time is "now" or already past reports as new_started instead of
 * new.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class OrderState {

    public static final String NEW_STARTED_ORDER_STATE = "new_started";

    private final Context mContext;
    private final Map<String, Integer> mDescriptions = new HashMap<String, Integer>();
    private String mCode;
    /**
     * The OrderTime is read live on every getCode call, so the reported code can change over time
     * without setCode being called.
     */
    final private OrderTime mOrderTime;

    public OrderState(Context context, OrderTime orderTime) {
        mDescriptions.put(ApiConst.NEW_ORDER_STATE, R.string.orderStateNew);

        mDescriptions.put(NEW_STARTED_ORDER_STATE, R.string.orderStateNewStarted);

        mDescriptions.put(ApiConst.CREW_ASSIGNED_ORDER_STATE, R.string.orderStateCrewAssigned);
        mDescriptions.put(ApiConst.CREW_AT_PLACE_ORDER_STATE, R.string.orderStateCrewAtPlace);
        mDescriptions.put(ApiConst.CLIENT_INSIDE_ORDER_STATE, R.string.orderStateClientInside);
        mDescriptions.put(ApiConst.FINISHED_ORDER_STATE, R.string.orderStateFinished);
        mDescriptions.put(ApiConst.ABORTED_ORDER_STATE, R.string.orderStateAborted);
        
        mOrderTime = orderTime;
        mContext = context;
    }


    public String getCode() {
        // For example, a new order scheduled 10 minutes ahead returns the new code, while the same
        // order once that time has passed returns new_started. All other codes pass through
        // unchanged.
        return mCode.equals(ApiConst.NEW_ORDER_STATE)&&( mOrderTime.isNow() || mOrderTime.getValue().before(new GregorianCalendar().getTime())  )?NEW_STARTED_ORDER_STATE:mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getDesription() {
        // The description is looked up by the derived code, so a new order whose time has passed
        // shows the "started" text.
        return mContext.getString(mDescriptions.get(getCode()));
    }
}
