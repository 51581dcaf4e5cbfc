/*
 * Holds one process-wide list of live activities. The screens add and remove themselves, so exit
 * can finish all of them in one call and leave the list empty.
 */
package com.obveren.szy.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens, which the base activities register, so the app can be left at once.
 */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Duplicates are kept, so an activity added twice needs two removals.
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removing an activity that was never added does nothing.
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen.
     */
    public void exit(Context context) {
        // Iterates over a copy because finishing an activity may lead it to call removeActivity,
        // which would change the list mid-loop and throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
