// Stand-in for the vendor SDK (Alibaba push), which no package registry serves. It carries only
// the members the app calls.
package com.alibaba.sdk.android.push;

/**
 * Result of CloudPushService.register.
 */
public interface CommonCallback {

    void onSuccess();

    void onFailed(String errorCode, String errorMessage);
}
