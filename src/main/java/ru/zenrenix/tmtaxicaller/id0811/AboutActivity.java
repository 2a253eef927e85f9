/*
 * Sets the app theme before super.onCreate so the window and action bar it builds use it, then
 * shows an up arrow beside the app icon. The shared options menu gets this screen's item through
 * CommonMenuHandler. The up arrow finishes the activity, and every other item goes to the
 * superclass.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

/**
 * Shows the program's name, version and purpose.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.app_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_about);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common, menu);

		// R.id.about tells the shared handler which menu item belongs to the open screen.
		CommonMenuHandler.set(this, menu, R.id.about);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		// Up arrow in the action bar simply closes this screen.
		if (item.getItemId() == android.R.id.home)
		{
			finish();

			res = true;
		}
		else
			res = super.onOptionsItemSelected(item);

		return res;
	}
}
