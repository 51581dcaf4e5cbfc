// Stand-in for the vendor SDK (Alibaba mobile analytics), which no package registry serves. It
// carries only the members the app calls.
package com.alibaba.sdk.android.man;

/**
 * The analytics service; gives access to the analytics API.
 */
public class MANService {

    private final MANAnalytics analytics = new MANAnalytics();

    MANService() {
    }

    public MANAnalytics getMANAnalytics() {
        return analytics;
    }
}
