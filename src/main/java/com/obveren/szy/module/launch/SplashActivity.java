/*
 * Shows a fullscreen splash screen with a spinning progress bar, then after a delay asks the
 * server for startup settings and decides where the app goes next. The init response is parsed
 * with Gson. A good status with a host saves the host and API version in preferences, then either
 * routes on at once or, when the server flags an update, shows a dialog that can start a forced
 * update. Routing goes to the login screen when no login token is stored and to the main screen
 * otherwise. Each failure path shows a toast and finishes this activity.
 */
package com.obveren.szy.module.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.app.HApplication;
import com.obveren.szy.model.Init;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.AppInfo;
import com.obveren.szy.util.AppManager;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.library.dialog.DialogBuilder;
import com.library.dialog.OnDialogClickListener;
import com.library.progressbar.IndeterminateProgressBar;
import com.library.progressbar.ProgressMode;
import com.library.router.Router;
import com.library.update.UpdateManager;
import com.library.update.callback.UpdateCallback;
import com.library.update.model.UpdateInfo;
import com.library.update.strategy.UpdateStrategy;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature only takes effect before content is set, so the title removal and
        // fullscreen flag come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        // The progress bar is styled in code with a single orange colour and put in indeterminate
        // mode.
        IndeterminateProgressBar progressBar = (IndeterminateProgressBar) findViewById(R.id.pbar_indeterminate);
        progressBar.setDimensions(10, 10);
        progressBar.setAppearance(8, 0, 0, 0, new int[]{Color.parseColor("#F78848"), 0});
        progressBar.setMode(ProgressMode.INDETERMINATE);

        // the Handler is created on the main thread here, so requestInit runs on the UI thread
        // after 1000 ms, unless the activity is finishing by then (back leaves the app)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    requestInit();
                }
            }
        }, 1000);
    }

    /**
     * Sends the installed version code and a fixed app tag to the init endpoint; the base address
     * comes from the szy.appmanager system property, falling back to a built-in default when it is
     * unset.
     */
    final void requestInit() {
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + AppInfo.getVersionCode(getApplicationContext()));
        params.put("app", "szy");

        HttpManager.post2(System.getProperty("szy.appmanager", "https://appmanager.example") + "/system/init", params, new JsonCallback<String>() {
            @Override
            public boolean onBefore(Request request, Context context) {
                // With no network a toast is shown and the splash is finished; the availability
                // flag is returned to the callback's caller either way.
                boolean available = NetworkUtil.isNetworkAvailable(getApplicationContext());
                if (!available) {
                    ToastUtil.show(getApplicationContext(), "网络连接失败，请检查一下网络设置");
                    finish();
                }

                return available;
            }

            @Override
            public void onSuccess(String body) {
                // Anything thrown while parsing or reading the response, such as malformed JSON or
                // a missing data object, lands in the catch at the end and shows a busy toast.
                Gson gson = new Gson();
                try {
                    Init init = gson.fromJson(body, Init.class);

                    // 200 goes on; any other status shows the server's message and closes
                    if (200 == init.getStatus()) {

                        // An empty or null host is handled like a server failure: a toast, then
                        // the splash closes.
                        if (TextUtils.isEmpty(init.getData().getHost())) {
                            ToastUtil.show(getApplicationContext(), "服务器繁忙，请稍后再试");
                            finish();
                        } else {
                            HApplication app = (HApplication) getApplication();
                            // The host is handed straight to the application and is also saved
                            // under host, along with the API version turned into a string.
                            app.checkUpdate(init.getData().getHost());

                            PrefsHelper.getInstance().putString("host", init.getData().getHost());
                            PrefsHelper.getInstance().putString("apiVersion", "" + init.getData().getApiVersion());

                            // An update flag of 1 records the server's version code under
                            // have_app_update and holds the user at a dialog; any other value
                            // routes on at once.
                            if (1 == init.getData().getUpdate()) {
                                PrefsHelper.getInstance().putInt("have_app_update", init.getData().getVersionCode());

                                try {
                                    DialogBuilder dialog = new DialogBuilder(SplashActivity.this);
                                    dialog.setTitle("提示")
                                            .setMessage("为正常使用，请更新系统")
                                            .setType(3)
                                            .setNegativeButton("退出", new OnDialogClickListener() {
                                                @Override
                                                public void onClick(Dialog dialog, int which) {
                                                    // Exit dismisses the dialog and closes the splash
                                                    // without routing anywhere.
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }).setPositiveButton("更新", new OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, int which) {
                                            dialog.dismiss();

                                            // The strategy accepts every update info, forces the
                                            // update, downloads in the foreground and installs
                                            // automatically; the callback then routes on whatever
                                            // the outcome.
                                            UpdateManager.getInstance().setStrategy(new UpdateStrategy() {
                                                @Override
                                                public boolean shouldUpdate(UpdateInfo info) {
                                                    return true;
                                                }

                                                @Override
                                                public boolean isForceUpdate() {
                                                    return true;
                                                }

                                                @Override
                                                public boolean isSilentDownload() {
                                                    return false;
                                                }

                                                @Override
                                                public boolean isAutoInstall() {
                                                    return true;
                                                }
                                            }).setCallback(new UpdateCallback() {
                                                @Override
                                                public void onFailure(int code, String message) {
                                                    // Failure, completion and cancel all route the same
                                                    // way: no stored login token goes to login,
                                                    // otherwise to main, then the splash closes.
                                                    if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("login_token", ""))) {
                                                        Router.build("activity://login").start();
                                                    } else {
                                                        Router.build("activity://main").start();
                                                    }

                                                    SplashActivity.this.finish();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("login_token", ""))) {
                                                        Router.build("activity://login").start();
                                                    } else {
                                                        Router.build("activity://main").start();
                                                    }

                                                    SplashActivity.this.finish();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("login_token", ""))) {
                                                        Router.build("activity://login").start();
                                                    } else {
                                                        Router.build("activity://main").start();
                                                    }

                                                    SplashActivity.this.finish();
                                                }
                                            }).check(SplashActivity.this);
                                        }
                                    }).show();
                                } catch (Exception e) {
                                    // If building or showing the dialog throws, the trace is
                                    // printed and the splash closes without routing.
                                    e.printStackTrace();
                                    finish();
                                }
                            } else {
                                // A missing or empty login token, read with an empty default,
                                // sends the user to login; a stored token goes straight to main.
                                if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("login_token", ""))) {
                                    Router.build("activity://login").start();
                                } else {
                                    Router.build("activity://main").start();
                                }

                                SplashActivity.this.finish();
                            }
                        }
                    } else {
                        ToastUtil.show(getApplicationContext(), init.getMsg());
                        finish();
                    }
                } catch (Exception e) {
                    ToastUtil.show(getApplicationContext(), "服务器繁忙，请稍后再试");
                    finish();
                }
            }

            @Override
            public void onError(Request request, Exception exception) {
                // Request errors show a generic busy toast and close the splash.
                ToastUtil.show(getApplicationContext(), "系统繁忙，请稍后再试");
                finish();
            }
        }, getApplicationContext());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and asks AppManager to exit the app, returning false without
        // calling the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            AppManager.getInstance().exit(getApplicationContext());

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
