/*
 * Start-up screen that shows a splash image chosen by display width. Once settings are in place,
 * it opens ExistingOrdersActivity at least 1.5 seconds after creation. onResume checks the
 * preferences, initialises TimeUtils and then polls every 100 ms with a handler.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;

import java.util.Date;

import org.holoeverywhere.app.Activity;

public class SplashActivity extends Activity {
	/**
	 * The wait is measured from mStartTime, set in onCreate, so time spent on the settings screen
	 * counts toward it and a later resume can move on at once.
	 */
	private int MAX_SPLASH_TIME = 1500; // 1.5 sec
	private int WAIT_TIME = 100; // 0.1 sec
	private Date mStartTime;
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		LoadSplashImage();
		
		mStartTime = new Date();
	}
	
    private int getDisplayWidth() {
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);

    	return dm.widthPixels;
    }
	
    private void LoadSplashImage() {
    	int width = getDisplayWidth();
    	
    	int id;
    	
		// Picks the widest image that is no wider than the screen. A 720 px display gets the
		// 640×960 image; anything under 320 px gets 210×280.
		if (width >= 840)
			id = R.drawable.splash840x1120;
		else if (width >= 640)
			id = R.drawable.splash640x960;
		else if (width >= 420)
			id = R.drawable.splash420x560;
		else if (width >= 320)
			id = R.drawable.splash320x480;
		else
			id = R.drawable.splash210x280;
    	
    	ImageView splash = (ImageView)findViewById(R.id.splashImage);
    	splash.setImageDrawable(getResources().getDrawable(id));
	}
	
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false shows no options menu on the splash.
		return false;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// With no server address saved yet, the settings screen opens; the start goes on when the
    	// splash resumes after it.
    	if (!TestPreferences.checkPreferences(this))
    		return;
    	
        TimeUtils.initTools(this);
        
    	mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	Date currentTime = new Date();
            	
            	// For example, a poll at 1,430 ms posts itself again, and the next poll, at about
            	// 1,530 ms, starts the orders screen. The splash then finishes, so Back does not
            	// return to it.
            	long duration = currentTime.getTime() - mStartTime.getTime();
            	
            	if (duration >= MAX_SPLASH_TIME) {
		            Intent mainIntent = new Intent(SplashActivity.this, ExistingOrdersActivity.class);
		            SplashActivity.this.startActivity(mainIntent);
		            SplashActivity.this.finish();
            	}
            	else
                	mHandler.postDelayed(this, WAIT_TIME);
            }
        }, WAIT_TIME);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// The check stops while the splash is away; onResume starts it again.
    	mHandler.removeCallbacksAndMessages(null);
    }
}
