// Stand-in for the vendor SDK (iFlytek speech), which no package registry serves. It carries only
// the members the app calls.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Sets up the speech engine for the app.
 */
public class SpeechUtility {

    private SpeechUtility() {
    }

    /**
     * Accepts any app id; there is no engine to set up here.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
