/*
 * Opens the dialer prefilled with a number rather than placing the call.
 */
package com.obveren.szy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Phone calls through the dialer, so no call permission is needed.
 */
public class PhoneUtil {

    public static void call(Context context, String phoneNumber) {
        // The number is appended as given after the tel: scheme.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // Starting an activity from a non-activity context, such as the application, needs the
        // new-task flag or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
