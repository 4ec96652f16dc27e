package com.lorsavio.base.support;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open framework activity in the order they were created, so a page can be closed
 * through the manager and the whole app can be closed at once.
 */
public enum MyActivityManager {
    INSTANCE;

    private final List<Activity> activities = new ArrayList<>();

    /**
     * Records a newly created activity on top of the stack.
     */
    public synchronized void pushOneActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Removes the activity from the stack and finishes it if it is still running. Called both to
     * close a page and from onDestroy, where the activity is already on its way out and is only
     * removed.
     */
    public synchronized void popOneActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activities.remove(activity);
        // isDestroyed is already true inside onDestroy, so a configuration change never finishes
        // the activity that replaces it.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /**
     * Finishes every recorded activity, newest first, and empties the stack.
     */
    public synchronized void finishAllActivity() {
        List<Activity> open = new ArrayList<>(activities);
        activities.clear();
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity activity = open.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
