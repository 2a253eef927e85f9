/*
 * Stand-in for HoloEverywhere's LayoutInflater (the library is not served): the platform
 * inflater with the one-argument inflate the app calls; bare tag names resolve as the
 * platform's own inflater resolves them.
 */
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
    private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

    protected LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    public static LayoutInflater from(android.view.LayoutInflater inflater) {
        return inflater instanceof LayoutInflater ? (LayoutInflater) inflater
                : new LayoutInflater(inflater, inflater.getContext());
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) return view;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }
}
