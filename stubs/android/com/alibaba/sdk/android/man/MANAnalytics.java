// Stand-in for the vendor SDK (Alibaba mobile analytics), which no package registry serves. It
// carries only the members the app calls.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

/**
 * Analytics API. Sends nothing; it only records that init ran.
 */
public class MANAnalytics {

    private boolean initialized;

    MANAnalytics() {
    }

    public void init(Application application, Context context) {
        initialized = true;
    }

    /**
     * True once init has run.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
