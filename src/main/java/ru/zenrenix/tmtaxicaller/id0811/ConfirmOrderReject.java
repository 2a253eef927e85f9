/*
 * Dialog that asks the user to confirm rejecting an order. The reject button calls rejectOrder on
 * the hosting OrderInfoActivity, and the other button only dismisses the dialog.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class ConfirmOrderReject extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AppTheme)
				   .setTitle(R.string.confirmationTitle)
		   		   .setMessage(R.string.confirmOrderRejectMessage)
		   		   .setPositiveButton(R.string.rejectButton, new DialogInterface.OnClickListener() {
		   			
		   			@Override
		   			public void onClick(DialogInterface dialog, int which) {
		   				// Dismisses first and then casts the host, so the dialog must be shown
		   				// from an OrderInfoActivity or the cast throws.
		   				dismiss();
		   				((OrderInfoActivity)getActivity()).rejectOrder();
		   			}
		   		}).setNegativeButton(R.string.noRejectButton, new DialogInterface.OnClickListener() {
		   			
		   		   @Override
		   		   public void onClick(DialogInterface dialog, int which) {
		   			   dismiss();		   			   
		   		   }
		   	    })
		   	    .create();
	}
	
}
