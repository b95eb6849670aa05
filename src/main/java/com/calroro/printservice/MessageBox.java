/*
 * Shows a modal alert with a title, a message and one OK button that just closes it; nothing is
 * reported back to the caller.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain alert with an OK button.
 */
public class MessageBox {

    public static void show(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
