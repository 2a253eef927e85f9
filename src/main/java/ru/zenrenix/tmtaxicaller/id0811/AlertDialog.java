/*
 * Dialog fragment that shows the message given by a string resource id under the system alert
 * title, with a single OK button.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class AlertDialog extends DialogFragment {
    private static final String MESSAGE_ID = "message_id";
    int mMessageId;

    /** For the system, which recreates the dialog with the arguments it was given. */
    public AlertDialog() {
    }

    public AlertDialog(int messageId) {
        Bundle arguments = new Bundle();
        arguments.putInt(MESSAGE_ID, messageId);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            mMessageId = getArguments().getInt(MESSAGE_ID);
            org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(getActivity(), R.style.AppTheme);
            // OK is added as the negative button with a null listener, so pressing it only
            // dismisses the dialog.
            builder.setMessage(mMessageId)
                       .setTitle(android.R.string.dialog_alert_title)
                       .setNegativeButton(R.string.buttonOK, null);
            return builder.create();
        }
}
