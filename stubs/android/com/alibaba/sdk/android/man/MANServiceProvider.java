// Stand-in for the vendor SDK (Alibaba mobile analytics), which no package registry serves. It
// carries only the members the app calls.
package com.alibaba.sdk.android.man;

/**
 * Hands out the analytics service.
 */
public class MANServiceProvider {

    private static final MANService service = new MANService();

    private MANServiceProvider() {
    }

    public static MANService getService() {
        return service;
    }
}
