// Stand-in for the vendor SDK (Alibaba push), which no package registry serves. It carries only
// the members the app calls.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Push channel. Registration always succeeds and gives this install a device id: a random UUID
 * made on the first registration and kept in the SharedPreferences "push_standin".
 */
public class CloudPushService {

    private static final String PREFS = "push_standin";
    private static final String KEY_DEVICE_ID = "device_id";

    private String deviceId;

    public CloudPushService() {
    }

    /**
     * Loads or makes the device id, then posts the callback's onSuccess to the main looper.
     */
    public void register(Context context, final CommonCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        deviceId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * The id of this install; null until register has run.
     */
    public String getDeviceId() {
        return deviceId;
    }
}
