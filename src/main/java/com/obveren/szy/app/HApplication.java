/*
 * Application subclass that, in onCreate, records itself as the shared instance, installs a crash
 * handler, registers route strings for the app's screens with Router, and then starts push,
 * analytics, speech and the disk cache. The Alibaba SDK starts asynchronously, and push
 * registration runs only from its success callback, saving the device id in preferences.
 * checkUpdate is not called during startup. When invoked, it asks a server for update data, maps
 * the JSON reply to an UpdateInfo through its own parser and reports the outcome with toasts.
 */
package com.obveren.szy.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.google.gson.Gson;
import com.obveren.szy.util.AppInfo;
import com.obveren.szy.util.AppManager;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.cache.DiskCache;
import com.obveren.szy.model.CheckUpdate;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.module.main.MainActivity;
import com.obveren.szy.module.mymission.OrderOnTransportActivity;
import com.obveren.szy.module.mymission.OrderWaitConfirmActivity;
import com.obveren.szy.module.mymission.OrderWaitLoadActivity;
import com.obveren.szy.module.mymission.OrderWaitToStartActivity;
import com.obveren.szy.module.mymission.OrderWaitUnLoadActivity;
import com.obveren.szy.module.order.s.SOrderCompleteActivity;
import com.obveren.szy.module.order.s.SOrderOnTransportActivity;
import com.obveren.szy.module.order.s.SOrderWaitConfirmActivity;
import com.obveren.szy.module.order.t.TOrderCompleteActivity;
import com.obveren.szy.module.order.t.TOrderOnTransportActivity;
import com.obveren.szy.module.order.t.TOrderWaitConfirmActivity;
import com.obveren.szy.module.order.t.TOrderWaitToStartActivity;
import com.obveren.szy.module.personal.MyProfileActivity;
import com.obveren.szy.module.transportrecord.OrderCompleteActivity;
import com.iflytek.cloud.SpeechUtility;
import com.library.crash.CrashHandler;
import com.library.crash.CrashListener;
import com.library.router.Router;
import com.library.router.inject.RouteInjector;
import com.library.update.UpdateManager;
import com.library.update.callback.UpdateCallback;
import com.library.update.model.UpdateInfo;
import com.library.update.model.UpdateParser;

import java.io.File;
import java.util.Map;

public class HApplication extends Application {

    /**
     * Set by onCreate; volatile so the double-checked read in getInstance sees a fully published
     * reference.
     */
    private volatile static HApplication instance = null;

    /**
     * Returns the object stored by onCreate; if none is stored yet, it creates one with new under
     * the class lock and keeps that one.
     */
    public static Context getInstance() {
        if (instance == null) {
            synchronized (HApplication.class) {
                if (instance == null)
                    instance = new HApplication();
            }
        }
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the other init steps, so any of them that calls getInstance receives this
        // object rather than a newly constructed one.
        HApplication.instance = this;
        initPreload();
        initCrashHandler();
        initModules();
        // Maps each route string to an activity class; these 16 entries are the only destinations
        // registered here.
        Router.init(getApplicationContext(), new RouteInjector() {
            @Override
            public void inject(Map<String, Class<? extends Activity>> injectTarget) {
                injectTarget.put("activity://login", LoginActivity.class);
                injectTarget.put("activity://main", MainActivity.class);
                injectTarget.put("activity://my_profile", MyProfileActivity.class);
                injectTarget.put("activity://order_on_transport", OrderOnTransportActivity.class);
                injectTarget.put("activity://order_wait_confirm", OrderWaitConfirmActivity.class);
                injectTarget.put("activity://order_wait_load", OrderWaitLoadActivity.class);
                injectTarget.put("activity://order_wait_unload", OrderWaitUnLoadActivity.class);
                injectTarget.put("activity://order_wait_to_start", OrderWaitToStartActivity.class);
                injectTarget.put("activity://order_complete", OrderCompleteActivity.class);
                injectTarget.put("activity://t_order_on_transport", TOrderOnTransportActivity.class);
                injectTarget.put("activity://t_order_wait_confirm", TOrderWaitConfirmActivity.class);
                injectTarget.put("activity://t_order_wait_to_start", TOrderWaitToStartActivity.class);
                injectTarget.put("activity://s_order_wait_confirm", SOrderWaitConfirmActivity.class);
                injectTarget.put("activity://s_order_complete", SOrderCompleteActivity.class);
                injectTarget.put("activity://s_order_on_transport", SOrderOnTransportActivity.class);
                injectTarget.put("activity://t_order_complete", TOrderCompleteActivity.class);

            }
        });
        initHooks();
        // Starts the Alibaba SDK asynchronously; onCreate goes on without waiting, so push
        // registration may finish after the remaining init steps.
        initAlibabaSdk(this);
        initMobileAnalytics();
        initSpeech();
        initCache();
    }

    private void initSpeech() {
        SpeechUtility.createUtility(getApplicationContext(), "appid=YOUR_SPEECH_APP_ID");
    }

    private void initPreload() {
    }

    public void initAlibabaSdk(final Context context) {
        AlibabaSDK.asyncInit(context, new InitResultCallback() {
            @Override
            public void onSuccess() {
                Log.d("HApplication", "init onesdk success");
                // Push registration happens only after the SDK reports success; on failure it is
                // logged and not retried here.
                registerPush(context);
            }

            @Override
            public void onFailure(int code, String message) {
                Log.e("HApplication", "init onesdk failed : " + message);
            }
        });
    }

    /**
     * Registers with the cloud push service when the SDK provides it; if getService returns null,
     * nothing is registered and only a log line is written.
     */
    public void registerPush(Context context) {
        final CloudPushService service = AlibabaSDK.getService(CloudPushService.class);
        if (service != null) {
            service.register(context, new CommonCallback() {
                @Override
                public void onSuccess() {
                    Log.d("HApplication", "init cloudchannel success");
                    // The device id is written under device_id only on successful registration; a
                    // failed registration does not write this key.
                    PrefsHelper.getInstance().putString("device_id", service.getDeviceId());
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.d("HApplication", "init cloudchannel failerr:" + errorCode + " - message:" + errorMessage);
                }
            });
        } else {
            Log.i("HApplication", "CloudPushService is null");
        }
    }

    public void initMobileAnalytics() {
        // 初始化SDK
        MANServiceProvider.getService().getMANAnalytics().init(this, getApplicationContext());
    }

    private void initHooks() {
    }

    private void initCrashHandler() {
        // On an uncaught crash, show a short notice on the given activity and then leave the app
        // through AppManager.
        CrashHandler.init(this, new CrashListener() {
            @Override
            public void onCrash(Throwable e, Activity activity) {
                Toast.makeText(activity, "抱歉，应用即将关闭！", Toast.LENGTH_SHORT).show();
                AppManager.getInstance().exit(activity);
            }
        });
    }

    private void initModules() {
    }

    private void initCache() {
        // Cache folder is Example-driver/cache under the external storage root; mkdirs also
        // creates any missing parent folders.
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "Example-driver/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Passes the name CACHE, the value 10 * 1024 = 10240 and the folder path as a string.
        DiskCache.init("CACHE", 10 * 1024, cacheDir.toString());
    }

    /**
     * The URL appends the current version code and os=2 to baseUrl. For example, baseUrl B with
     * version code 12 gives B/system/checkUpdate?version=12&os=2.
     */
    public void checkUpdate(final String baseUrl) {
        UpdateManager.getInstance().setUrl(baseUrl + "/system/checkUpdate?version="+ AppInfo.getVersionCode(this)+"&os=2").setParser(new UpdateParser() {
            @Override
            public UpdateInfo parse(String responseBody) {
                Gson gson = new Gson();
                CheckUpdate checkUpdate = gson.fromJson(responseBody, CheckUpdate.class);
                UpdateInfo update = null;
                // A status other than 200, or a body that Gson parses to null, leaves update null.
                if (checkUpdate != null && 200 == checkUpdate.getStatus()) {
                    update = new UpdateInfo();
                    // The timestamp is the moment of parsing, not a value sent by the server.
                    update.setTimestamp(System.currentTimeMillis());
                    update.setDownloadUrl(checkUpdate.getData().getAddress());
                    update.setVersionCode(checkUpdate.getData().getVersionCode());
                    update.setVersionName(checkUpdate.getData().getVersionName());
                    update.setDescription(checkUpdate.getData().getDescription());
                    // Only a must value of exactly 1 forces the update; 0 or any other value
                    // leaves it optional.
                    if (1 == checkUpdate.getData().getMust()) {
                        update.setForceUpdate(true);
                    } else {
                        update.setForceUpdate(false);
                    }
                    update.setSilent(false);
                }
                return update;
            }
        }).check(new UpdateCallback() {
            @Override
            public void onFailure(int code, String message) {
                // Only the numeric code is shown; the message text is dropped.
                Toast.makeText(HApplication.this, "更新失败：code:" + code, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateAvailable() {
                Toast.makeText(HApplication.this, "为了更好地使用，建议更新APP", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNoUpdate() {
                Toast.makeText(HApplication.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
