// Stand-in for the vendor SDK (Alibaba OneSDK), which no package registry serves. It carries only
// the members the app calls.
package com.alibaba.sdk.android.callback;

/**
 * Result of AlibabaSDK.asyncInit.
 */
public interface InitResultCallback {

    void onSuccess();

    void onFailure(int code, String message);
}
