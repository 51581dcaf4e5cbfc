package com.library.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Hands every uncaught exception to a CrashListener together with the current activity, which it
 * follows through the application's activity lifecycle callbacks.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final CrashListener listener;

    /**
     * The last created or resumed activity; held weakly so it never keeps a closed screen alive.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private CrashHandler(CrashListener listener) {
        this.listener = listener;
    }

    /**
     * Starts following the activities of the application and installs the handler as the default
     * one for all threads.
     */
    public static void init(Application application, CrashListener listener) {
        final CrashHandler handler = new CrashHandler(listener);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                handler.currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                handler.currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (handler.currentActivity.get() == activity) {
                    handler.currentActivity = new WeakReference<>(null);
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * A crash on another thread is handed on on the main thread, where the listener can show its
     * notice.
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        final Activity activity = currentActivity.get();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onCrash(e, activity);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCrash(e, activity);
            }
        });
    }
}
