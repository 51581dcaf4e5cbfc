/*
 * Looks up, or lazily makes, a SwipeBackPage for an activity. Pages keep no reference to their
 * activity, so the weak key can be cleared once the activity is gone.
 */
package com.library.swipebackhelper;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one SwipeBackPage per activity. Activities are held weakly, so a finished activity's page
 * goes with it.
 */
public class SwipeBackManager {
    private static final Map<Activity, SwipeBackPage> PAGES = new WeakHashMap<Activity, SwipeBackPage>();

    private SwipeBackManager() {
    }

    /**
     * Gives the activity its page; an activity already attached keeps the one it has.
     */
    public static void attach(Activity activity) {
        getPage(activity);
    }

    /**
     * The activity's page, made on first use.
     */
    public static SwipeBackPage getPage(Activity activity) {
        SwipeBackPage page = PAGES.get(activity);
        // A new activity instance, such as one recreated after rotation, gets a fresh page with
        // default settings.
        if (page == null) {
            page = new SwipeBackPage();
            PAGES.put(activity, page);
        }
        return page;
    }
}
