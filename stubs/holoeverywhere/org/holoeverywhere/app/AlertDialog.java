/*
 * Stand-in for HoloEverywhere's AlertDialog (the library is not served): a HoloEverywhere Dialog
 * showing a message or a view above its buttons, in the alert dialog theme of the given theme.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private final LinearLayout.LayoutParams mButtonParams = new LinearLayout.LayoutParams(0, -2, 1);
        private final CharSequence[] mButtonTexts = new CharSequence[2];
        private final DialogInterface.OnClickListener[] mListeners = new DialogInterface.OnClickListener[2];

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mContext = context;
            TypedValue value = new TypedValue();
            (theme == 0 ? context : new ContextThemeWrapper(context, theme)).getTheme()
                    .resolveAttribute(android.R.attr.alertDialogTheme, value, true);
            mTheme = value.resourceId;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(0, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(1, textId, listener);
        }

        private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener) {
            mButtonTexts[index] = mContext.getText(textId);
            mListeners[index] = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            Context context = dialog.getContext();
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) {
                TextView message = new TextView(context);
                message.setText(mMessage);
                message.setPadding(24, 24, 24, 24);
                content.addView(message);
            }
            if (mView != null) content.addView(mView);
            LinearLayout buttons = new LinearLayout(context);
            // This stub has no neutral button, and it puts the negative button first and the
            // positive one after it, each taking an equal share of the row; a click calls the
            // listener and then dismisses the dialog, as the platform dialog does.
            for (int i = mButtonTexts.length - 1; i >= 0; i--) {
                if (mButtonTexts[i] == null) continue;
                final int which = i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                final DialogInterface.OnClickListener listener = mListeners[i];
                Button button = new Button(context);
                button.setText(mButtonTexts[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
                buttons.addView(button, mButtonParams);
            }
            content.addView(buttons);
            dialog.setContentView(content);
            return dialog;
        }
    }
}
