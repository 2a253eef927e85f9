/*
 * Shows the news held by NewsProvider in a ListView. Each row has a header, a date in dd.MM.yyyy
 * form and the body, bound by a SimpleAdapter. The Up button closes the screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;

public class NewsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.app_icon);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_news);
        setupList();
    }

    private void setupList() {
        NewsProvider newsProvider = NewsProvider.instance(this);
        // If the provider has no news loaded yet, the listener is stored and called later on the
        // UI thread once a refresh delivers news; otherwise it runs at once.
        newsProvider.get(new NewsProvider.NewsListener() {
            @Override
            public void onNews(List<ApiWrapper.News> result) {
                // Keys in from pair by position with the view ids in to, and must match the map
                // keys filled below.
                String[] from = { "header", "date", "body" };
                int[] to = { R.id.headerText, R.id.dateText, R.id.bodyText };
                
                ListView list = (ListView)findViewById(R.id.newsListView);

                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                // The pattern is applied in the device's default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                for (ApiWrapper.News item: result) {
                    HashMap<String, String> itemMap = new HashMap<String, String>();
                    itemMap.put("header", item.getHeader());
                    itemMap.put("date", dateFormat.format(item.getCreateTime()));
                    itemMap.put("body", item.getBody());

                    data.add(itemMap);
                }

                SimpleAdapter adapter = new SimpleAdapter(NewsActivity.this,
                        data, R.layout.list_item_news, from, to);
                list.setAdapter(adapter);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.common, menu);

        CommonMenuHandler.set(this, menu, R.id.viewNews);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up (home) item finishes this screen and counts as handled; every other item goes to
        // the base class.
        boolean overrided = item.getItemId() == android.R.id.home;

        if (!overrided) {
            overrided = super.onOptionsItemSelected(item);
        } else {
            finish();
        }

        return overrided;
    }
}
