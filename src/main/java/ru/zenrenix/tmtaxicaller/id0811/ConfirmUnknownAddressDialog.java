/*
 * Dialog that asks whether to continue with an address that could not be recognised. Continue
 * calls confirmUnknownAddress on the hosting NewOrderMapActivity, and cancel only closes the
 * dialog. The dialog window is moved to the bottom of the screen and does not darken the screen
 * behind it.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class ConfirmUnknownAddressDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme)
				   .setTitle(R.string.confirmationTitle)
				   .setMessage(R.string.confirmUnknownAddressMessage)
				   .setPositiveButton(R.string.continueButton, new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int whichButton) {
						   // The cast requires the host to be a NewOrderMapActivity.
						   dismiss();
						   ((NewOrderMapActivity)getActivity()).confirmUnknownAddress();
					   }
				   })
				   .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   dismiss();
					   }
				   })
				   .create();
		
		// The window attributes are changed after create(), so they apply to this dialog instance
		// before it is returned for display.
		WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
		WMLP.gravity = Gravity.BOTTOM;
		// AND-ing with the complement clears only the dim flag and leaves every other window flag
		// as it was.
		WMLP.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialog.getWindow().setAttributes(WMLP);
		
		return dialog;
	}

}
