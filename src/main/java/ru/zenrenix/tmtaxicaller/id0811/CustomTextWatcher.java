package ru.zenrenix.tmtaxicaller.id0811;

import android.text.TextWatcher;

/**
 * A text watcher for subclasses that only need afterTextChanged.
 */
public abstract class CustomTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
