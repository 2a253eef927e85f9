/*
 * Destination part of an order that keeps the Address behaviour, supplies its own title and list
 * item layout, and is visible only when the cached options enable destinations.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

public class ToAddress extends Address implements OrderPart {
    public ToAddress(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.toAddressTitle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_to_address;
    }

    @Override
    public boolean isVisible() {
        return OptionsCache.instance(mContext).getOptions().isUseDestination();
    }
}
