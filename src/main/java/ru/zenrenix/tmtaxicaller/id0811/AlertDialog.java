/*
 * Dialog fragment that shows the message given by a string resource id under the system alert
 * title, with a single OK button.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class AlertDialog extends DialogFragment {
    int mMessageId;

    public AlertDialog(int messageId) {
        mMessageId = messageId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme);
            // OK is added as the negative button with a null listener, so pressing it only
            // dismisses the dialog.
            builder.setMessage(mMessageId)
                       .setTitle(android.R.string.dialog_alert_title)
                       .setNegativeButton(R.string.buttonOK, null);
            return builder.create();
        }
}
