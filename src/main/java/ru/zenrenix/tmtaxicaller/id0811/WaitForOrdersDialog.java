package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Shown while the order list loads. When it goes away without being told otherwise, which is
 * when the user cancels the wait, a new order is started.
 */
public class WaitForOrdersDialog extends ProgressDialog implements DialogInterface.OnDismissListener {
    private volatile boolean mCreateOrderAtDismiss = true;
    private ExistingOrdersActivity mActivity;

    public WaitForOrdersDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_SPINNER);
        setMessage(context.getString(R.string.waitMessage));
        setOnDismissListener(this);
    }

    public void show(ExistingOrdersActivity activity) {
        mActivity = activity;
        show();
    }

    public void setCreateOrderAtDismiss(boolean createOrderAtDismiss) {
        mCreateOrderAtDismiss = createOrderAtDismiss;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mCreateOrderAtDismiss)
            mActivity.createNewOrder();
    }
}
