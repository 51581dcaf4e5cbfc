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
     * All state here is static and shared across the whole process.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        // Created lazily on the first call from appContext, so appContext must already be set by
        // then.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        }
        return localBroadcastManager;
    }
}
