/*
 * Screen that shows the taxi office's rates text. On creation it applies the app theme, adds an up
 * button to the action bar and loads the layout. It then asks OfficeInfoCache for the office
 * details and puts only the rates string into the text view. The home button closes the screen,
 * and other menu items fall through to the base class.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

public class RatesInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views the base class
		// builds.
		setTheme(R.style.AppTheme);
    	
		super.onCreate(savedInstanceState);
		
		//-------------------------------------------
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.app_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);

		//-------------------------------------------
		setContentView(R.layout.activity_rates_info);

		//-------------------------------------------
		setupInfo();
	}
	
	//-------------------------------------------
	private void setupInfo()
	{
    	final TextView ratesInfo = (TextView)findViewById(R.id.ratesInfo);

    	OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
    	
    	// The listener can run after setupInfo has returned, which is why it captures ratesInfo as
    	// a final local.
    	infoProvider.get(new ApiWrapper.OfficeInfoListener() {
			@Override
			public void onResult(String officeName, String mainPhone, String site,
					String email, String description, String rates) {
		    	ratesInfo.setText(rates);
			}
        });
	}

	//-------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common, menu);
		
		CommonMenuHandler.set(this, menu, R.id.viewRates);
		
		return true;
	}

	//-------------------------------------------
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = false;
		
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
