/*
 * Holds one shared set of existing orders fetched from the server, and whether the fetch worked.
 * load clears the state and asks ApiWrapper for the orders. Its listener stores the outcome under
 * the object's lock and runs any waiting callback. getResult either runs the callback at once,
 * when a result is already in, or keeps it for the listener to run.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

public class OrdersLoader {
	private static OrdersLoader mInstance;
	private Context mContext;
	private Order[] mOrders;
	private FinishLoad mFinishLoad;
	/**
	 * Null before the first load and while a load is pending; true or false once the request
	 * returned or failed.
	 */
	private Boolean mSuccessfull;
	
    //-------------------------------------------
    private OrdersLoader(Context context)
    {
    	mOrders = null;
    	mSuccessfull = null;
    	
    	mContext = context;
    }

    //-------------------------------------------
    public interface FinishLoad
    {
    	void onFinish();
    }
    
    //-------------------------------------------
    public static OrdersLoader instance(Context context)
    {
    	if (mInstance == null)
    	{
	    	synchronized (OrdersLoader.class)
	        {
	            if (mInstance == null)
	            	mInstance = new OrdersLoader(context);
	        }
    	}
        
        return mInstance;
    }

	//-------------------------------------------
	public Order[] getOrders()
	{ 
		return mOrders; 
	}

	
	//-------------------------------------------
	public boolean isSuccessfull()
	{
		// Call only after a result is in, because a null field cannot be unboxed to boolean.
		return mSuccessfull;
	}
	
	//-------------------------------------------
	public boolean getResult(FinishLoad finishCallback)
	{
    	// The check and the store share the listener's lock, so a result that arrives between them
    	// is not missed. Only one callback is kept: a second call before the result replaces the
    	// first.
    	synchronized (this) {
    		if (mSuccessfull != null) {
    	    	finishCallback.onFinish();
    	    	
    	    	return true;
    		}
    		else
    			mFinishLoad = finishCallback;
		}
    	
    	return false;
    }
    
    //-------------------------------------------
    public void load()
    {
    	// Clearing both fields makes getResult wait for this request instead of reporting the
    	// previous one.
    	mOrders = null;
    	mSuccessfull = null;

    	ApiWrapper.getExistingOrders(mContext, new ApiWrapper.GetOrderListListener() {
			//-------------------------------------------
			@Override
			public void onResult(Order[] orders) {
		    	synchronized (OrdersLoader.this) {
		        	mOrders = orders;
		        	mSuccessfull = true;

			    	if (mFinishLoad != null)
			    		mFinishLoad.onFinish();
			    	// A kept callback runs once; a later load does not call it again.
			    	mFinishLoad = null;
				}
			}

			//-------------------------------------------
			@Override
			public void onError() {
		    	synchronized (OrdersLoader.this) {
		    		mOrders = null;
		    		mSuccessfull = false;
		    		
			    	if (mFinishLoad != null)
			    		mFinishLoad.onFinish();
			    	mFinishLoad = null;
				}
			}
   		});
    }
}
