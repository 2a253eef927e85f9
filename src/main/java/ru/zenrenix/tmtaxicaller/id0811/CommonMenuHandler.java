/*
 * Wires the shared options menu to one click handler that opens the matching activity, except for
 * the item the calling screen passes as its own.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

public class CommonMenuHandler {
    /**
     * The menu must contain all seven item ids listed at the end, since findItem's result is used
     * without a null check; an ignoredItem outside those seven disables nothing.
     */
    public static void set(final Activity sender, Menu menu, final int ignoredItem) {
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                // A click on ignoredItem starts nothing, so the current screen is not opened a
                // second time.
                if (item.getItemId() != ignoredItem) {
                    switch (item.getItemId()) {
                    case R.id.createNewOrder:
                        sender.startActivity(new Intent(sender, NewOrderMapActivity.class));
                        break;
                    case R.id.editProfile:
                        EditProfileActivity.show(sender);
                        break;
                    case R.id.viewHistory:
                        sender.startActivity(new Intent(sender, HistoryActivity.class));
                        break;
                    case R.id.viewRates:
                        sender.startActivity(new Intent(sender, RatesInfoActivity.class));
                        break;
                    case R.id.viewNews:
                        sender.startActivity(new Intent(sender, NewsActivity.class));
                        break;
                    case R.id.aboutOffice:
                        sender.startActivity(new Intent(sender, OfficeInfoActivity.class));
                        break;
                    case R.id.about:
                        sender.startActivity(new Intent(sender, AboutActivity.class));
                        break;
                    }
                }
                // True marks every click, including the ignored one, as handled.
                return true;
            }
        };

        for (int menuItem: new int[]{R.id.createNewOrder, R.id.editProfile, R.id.viewHistory, R.id.viewRates, R.id.viewNews, R.id.aboutOffice, R.id.about})
        menu.findItem(menuItem).setOnMenuItemClickListener(handler);
    }
}
