/*
 * Login screen that fills the name and phone fields from the settings. On commit it saves both
 * values, then starts authorization through ApiWrapper. On success it requests an auth code and
 * closes the activity.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;

public class LoginActivity extends Activity {

	/**
	 * A single settings provider serves both filling the form and saving it on commit.
	 */
	private final SettingsProvider mSettingsProvider = new SettingsProvider(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.app_icon);
		setContentView(R.layout.activity_login);
		setupControls();
	}

	private void setupControls() {
		EditText userName = (EditText) findViewById(R.id.userNameEdit);
		userName.setText(mSettingsProvider.getUserName());

		EditText phoneNumber = (EditText) findViewById(R.id.phoneNumberEdit);
		phoneNumber.setText(mSettingsProvider.getPhoneNumber());
		PhoneNumberWatcher.setupPhoneEdit(phoneNumber);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The login menu is inflated before the common menu, so its items come first.
		getSupportMenuInflater().inflate(R.menu.login, menu);

		getSupportMenuInflater().inflate(R.menu.common, menu);
		CommonMenuHandler.set(this, menu, -1);

		return true;
	}

	public void handleCommit(MenuItem menuItem) {
		EditText phoneEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		String value = phoneEdit.getText().toString();
		// Both values are saved before authorization starts, so they stay stored whatever the
		// outcome.
		mSettingsProvider.setPhoneNumber(value);

		EditText userNameEdit = (EditText) findViewById(R.id.userNameEdit);
		value = userNameEdit.getText().toString();
		mSettingsProvider.setUserName(value);

		ApiWrapper.startAuth(this, new ApiWrapper.AuthListener() {

			@Override
			public boolean onSuccess() {
				// The auth code is requested before finish() closes the screen.
				ApiWrapper.requestAuthCode(LoginActivity.this);
				finish();
				return true;
			}

		});
	}

}
