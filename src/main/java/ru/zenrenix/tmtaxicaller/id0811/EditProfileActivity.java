/*
 * Profile screen for the user name and phone number, pre-filled from SettingsProvider. On commit,
 * the cleaned old and new phone numbers are compared. An unchanged number saves at once; a changed
 * number first shows ConfirmChangeProfileDialog, which calls back with confirmChangeProfile(true).
 * Saving with re-authorization clears the stored token and starts authorization. On success it
 * requests a code and closes the screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;

public class EditProfileActivity extends Activity {

	/**
	 * Set to true whenever the profile is saved and reset only after authorization succeeds. While
	 * it is true, a later commit with an unchanged phone number still forces re-authorization.
	 */
	private boolean mForceRequestCode = false; 
	private EditText mUserNameEdit;
	private EditText mPhoneNumberEdit;
	
	public static void show(Context context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		context.startActivity(intent);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.app_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_edit_profile);
		setupControls();
	}

	private void setupControls() {
		SettingsProvider settingsProvider = new SettingsProvider(this);
		
		mUserNameEdit = (EditText)findViewById(R.id.userNameEdit);
		mUserNameEdit.setText(settingsProvider.getUserName());
		
		mPhoneNumberEdit = (EditText)findViewById(R.id.phoneNumberEdit);
		mPhoneNumberEdit.setText(settingsProvider.getPhoneNumber());
		PhoneNumberWatcher.setupPhoneEdit(mPhoneNumberEdit);
		
		mUserNameEdit.requestFocus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile, menu);
		getSupportMenuInflater().inflate(R.menu.common, menu);
		CommonMenuHandler.set(this, menu, R.id.editProfile);
		return true;
	}
	
	public void handleCommit(MenuItem item) {
		SettingsProvider settingsProvider = new SettingsProvider(this);
		String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
		// Both numbers pass through cleanPhoneNumber before comparison. When they match,
		// re-authorization happens only if an earlier save left mForceRequestCode set.
		if (StringUtils.cleanPhoneNumber(newPhoneNumber).equals(
			StringUtils.cleanPhoneNumber(settingsProvider.getPhoneNumber()))) { //ничего не поменялось в телефоне
			
			confirmChangeProfile(mForceRequestCode);
		} else {
			new ConfirmChangeProfileDialog().show(getSupportFragmentManager());
		}
	}
	
	/**
	 * The name and phone number are always saved. When needRequestAuth is false, the method
	 * returns with the screen still open.
	 */
	public void confirmChangeProfile(boolean needRequestAuth) {
		SettingsProvider settingsProvider = new SettingsProvider(this);
		String newUserName = mUserNameEdit.getEditableText().toString();
		settingsProvider.setUserName(newUserName);
		String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
		settingsProvider.setPhoneNumber(newPhoneNumber);
		// Set before authorization starts, so if it never succeeds, the next commit forces it
		// again.
		mForceRequestCode = true;
		if (needRequestAuth) {
			// Overwrites the stored auth token with an empty string before a new authorization
			// starts.
			settingsProvider.setAuthToken("");
			ApiWrapper.startAuth(this, new ApiWrapper.AuthListener() {
				
				@Override
				public boolean onSuccess() {
					// Runs only on successful authorization: requests the code, clears the force
					// flag, and closes the screen.
					ApiWrapper.requestAuthCode(EditProfileActivity.this);
					mForceRequestCode = false;
					finish();
					return true;
				}
			});			
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret;
		switch (item.getItemId()) {
		// The action bar's up button just closes this screen.
		case android.R.id.home: 
			finish();
			ret = true;
			break;
		default: 
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
}
