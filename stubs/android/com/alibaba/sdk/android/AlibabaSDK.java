// Stand-in for the vendor SDK (Alibaba OneSDK), which no package registry serves. It carries only
// the members the app calls.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Entry point of the SDK: initialises asynchronously and hands out its services.
 */
public class AlibabaSDK {

    private static final CloudPushService pushService = new CloudPushService();

    private AlibabaSDK() {
    }

    /**
     * Initialisation always succeeds; the callback's onSuccess is posted to the main looper, as the
     * vendor SDK reports it later and on the main thread.
     */
    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Returns the service of the given type, or null when the SDK has no such service.
     */
    public static <T> T getService(Class<T> type) {
        if (type == CloudPushService.class) {
            return type.cast(pushService);
        }
        return null;
    }
}
