package com.library.andlightpage.core;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 配置信息
 */
public class LightPageConfig {

    /**
     * app context
     */
    private static Context appContext;

    /**
     * whether initialized
     */
    private static boolean initialized = false;

    /**
     * app classLoader
     */
    private static ClassLoader classLoader = null;

    /**
     * 默认 LocalBroadcastManager
     */
    private static LocalBroadcastManager localBroadcastManager;

    /**
     * Keeps the application context and its class loader for the getters below.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        classLoader = context.getClassLoader();
        initialized = true;
    }

    /**
     * All state here is static and shared across the whole process.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        // Created lazily on the first call from appContext, so init must have run by then.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        }
        return localBroadcastManager;
    }
}
