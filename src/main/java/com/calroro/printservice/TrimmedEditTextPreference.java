package com.calroro.printservice;

import android.content.Context;
import android.preference.EditTextPreference;

/**
 * Stores its text without leading or trailing white space, as the checks on it read it.
 */
public class TrimmedEditTextPreference extends EditTextPreference {

    public TrimmedEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void setText(String text) {
        super.setText(null == text ? null : text.trim());
    }
}
