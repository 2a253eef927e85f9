/*
 * Screen where the user enters the confirmation code that completes sign-in. The commit handler
 * passes the code to ApiWrapper.finishAuth, and the screen closes once the listener's onSuccess
 * runs. The resend handler asks ApiWrapper.startAuth to send a new code.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;

public class ConfirmAuthenticationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated with the default theme.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.app_icon);
		setContentView(R.layout.activity_confirm_authentication);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.login, menu);
		getSupportMenuInflater().inflate(R.menu.common, menu);
		CommonMenuHandler.set(this, menu, -1);
		return true;
	}
	
	public void handleCommit(MenuItem item) {
		EditText codeEdit = (EditText)findViewById(R.id.codeEdit);
		// A code made only of spaces is rejected here, but a non-blank code is sent exactly as
		// typed, without trimming.
		if (codeEdit.getEditableText().toString().trim().length() == 0) {
			codeEdit.setError(getString(R.string.errorNeedSetConfirmationCode));
		} else {
			ApiWrapper.finishAuth(this, codeEdit.getText().toString(), new ApiWrapper.AuthListener() {
				
				@Override
				public boolean onSuccess() {
					finish();
					return true;
				}
			});
		}		
	}
	
	public void handleSendCodeAgain(View view) {
		// No listener is passed, so nothing on this screen reacts when the request completes.
		ApiWrapper.startAuth(this, null);
	}
}
