/*
 * Shows short toasts one at a time by keeping the last one in a static field and cancelling it
 * before the next is made.
 */
package com.obveren.szy.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a new one replaces the one still showing.
 */
public class ToastUtil {
    /**
     * The last toast shown, or null.
     */
    public static Toast toast;

    public static void show(Context context, String message) {
        cancel();
        // The application context is used so the toast holds on to no screen.
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            // Cleared so that a second cancel does nothing.
            toast = null;
        }
    }
}
