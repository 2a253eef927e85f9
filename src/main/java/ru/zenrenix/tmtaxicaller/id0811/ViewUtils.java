package ru.zenrenix.tmtaxicaller.id0811;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ViewUtils {
    /**
     * A hidden view is gone, so it takes no room in its layout.
     */
    public static void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text on the activity's UI thread, so it may be called from any thread.
     */
    public static void setViewText(Activity activity, final TextView view, final CharSequence text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    /**
     * Makes the list as wide as its widest item.
     */
    public static void setListViewWidthByContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, item.getMeasuredWidth());
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = width + listView.getPaddingLeft() + listView.getPaddingRight();
        listView.setLayoutParams(params);
    }
}
