/*
 * Lists the stored history values, each row with a delete button. A HistoryProvider loads and
 * ranks the history on creation, and the list shows only each item's value in the provider's
 * order. Deleting a row removes that index from the provider, saves it, and rebuilds the list with
 * a new adapter. The up button closes the screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;

public class HistoryActivity extends Activity {

    private HistoryProvider mHistoryProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the action bar and the content
        // view that follow.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        final ActionBar bar = getSupportActionBar();
        bar.setIcon(R.drawable.app_icon);
        bar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_history);
        mHistoryProvider = new HistoryProvider(this);
        setupList();
    }

    private void setupList() {
        ListView list = (ListView) findViewById(R.id.lastItems);
        // Rows are built in the provider's order, so a row position is also an index into the
        // provider's item list.
        ArrayList<String> data = new ArrayList<String>();

        for (HistoryProvider.HistoryItem item : mHistoryProvider.getItems()) {
            data.add(item.getValue());
        }

        list.setAdapter(new HistoryListAdapter(this, R.layout.list_item_history_item, R.id.textView1, data));
    }

    public class HistoryListAdapter<T> extends ArrayAdapter<T> {

        public HistoryListAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);

            ImageView deleteButton = (ImageView) result.findViewById(R.id.imageView1);

            // The listener is set again on every getView because rows are recycled. The final
            // position is the one this row is showing now.
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // applyUpdates re-sorts and saves, and setupList then rebuilds from that new
                    // order, so row positions stay aligned with the provider's indexes.
                    mHistoryProvider.deleteLast(position);
                    mHistoryProvider.applyUpdates();
                    setupList();
                }
            });

            return result;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.common, menu);
        CommonMenuHandler.set(this, menu, R.id.viewHistory);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home (up) button just finishes this activity, returning to whatever screen launched
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
