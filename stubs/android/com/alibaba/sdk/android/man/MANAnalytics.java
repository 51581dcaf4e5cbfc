// Stand-in for the vendor SDK (Alibaba mobile analytics), which no package registry serves. It
// carries only the members the app calls.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

/**
 * Analytics API. Sends nothing.
 */
public class MANAnalytics {

    MANAnalytics() {
    }

    public void init(Application application, Context context) {
    }
}
