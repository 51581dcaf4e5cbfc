package com.library.crash;

import android.app.Activity;

/**
 * Told about an uncaught crash, with the activity that was current when it happened (null if none).
 */
public interface CrashListener {

    void onCrash(Throwable e, Activity activity);
}
