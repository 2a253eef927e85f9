/*
 * Screen that shows an error message and offers to email it to the office. ShowError is the entry
 * point: it puts the message under ERROR_MESSAGE_KEY and starts the screen in a new task. onCreate
 * reads the message back and displays it. OfficeInfoCache supplies the office email asynchronously
 * into mEmail, and the send button builds an ACTION_SEND intent from it.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class ErrorActivity extends Activity {

	/**
	 * Stays null until the OfficeInfoCache listener runs; the send button uses whatever value it
	 * holds when clicked.
	 */
	private String mEmail = null;
	
	private static final String ERROR_MESSAGE_KEY = "ErrorMessage";
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.app_icon);
		setContentView(R.layout.activity_error);
		// Expects the extras bundle that ShowError attaches.
		String errorMessage = getIntent().getExtras().getString(ERROR_MESSAGE_KEY);
		setupControls(errorMessage);
	}

	private void setupControls(final String errorMessage) {
		TextView errorInfo = (TextView)findViewById(R.id.errorInfo);
		errorInfo.setText(getString(R.string.errorInfo, errorMessage));
		OfficeInfoCache infoProvider = OfficeInfoCache.instance(this); 
			infoProvider.get(new ApiWrapper.OfficeInfoListener() {
			
			@Override
			public void onResult(String name, String phone, String site,
					String email, String description, String rates) {
				mEmail = email;
			}
		});
		
		Button sendButton = (Button)findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
	    		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apiErrorSubject));
	    		intent.putExtra(Intent.EXTRA_TEXT, errorMessage);
	    		// The message/rfc822 type restricts the chooser to email apps.
	    		intent.setType("message/rfc822");
	    		startActivity(intent);
	    		// Closes the error screen after handing the message to the mail app.
	    		finish();
			}
		});		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common, menu);
		CommonMenuHandler.set(this, menu, R.id.aboutOffice);
		return true;
	}

    public static void ShowError(Context context, String errorMessage) {
		Intent intent = new Intent(context, ErrorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(ERROR_MESSAGE_KEY, errorMessage);
		intent.putExtras(bundle);
		// FLAG_ACTIVITY_NEW_TASK lets the screen be started from a context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
    }
}
