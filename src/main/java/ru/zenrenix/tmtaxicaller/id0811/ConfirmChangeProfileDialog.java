/*
 * Confirmation dialog shown when the user changes the phone number on the profile screen. Continue
 * calls back into the host with confirmChangeProfile(true), which forces a new authorization.
 * Cancel only closes the dialog.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class ConfirmChangeProfileDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AppTheme)
				   .setTitle(R.string.confirmationTitle)
				   .setMessage(R.string.confirmNewAuthorizationMessage)
				   .setPositiveButton(R.string.continueButton, new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int whichButton) {
						   // The host is cast to EditProfileActivity, so this dialog can only be
						   // shown from that screen; any other host throws ClassCastException.
						   dismiss();
						   ((EditProfileActivity)getActivity()).confirmChangeProfile(true);
					   }
				   })
				   .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   dismiss();
					   }
				   })
				   .create();
	}
}
