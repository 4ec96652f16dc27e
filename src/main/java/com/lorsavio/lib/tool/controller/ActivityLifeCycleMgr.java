package com.lorsavio.lib.tool.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.utils.DebugLog;

/**
 * Follows the lifecycle of the app's screens (every BaseActivity reports to it) to know when the
 * app as a whole goes to the background and comes back. Both moments are written to the locate
 * log, since location behaves differently in the background.
 */
public enum ActivityLifeCycleMgr {
    INSTANCE;

    private static final String TAG = "ActivityLifeCycleMgr";
    /**
     * Moving from one screen to the next pauses the old screen before the new one resumes; the
     * app only counts as in the background when no screen has resumed within this time.
     */
    private static final long BACKGROUND_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Screens created and not yet destroyed. */
    private int createdCount = 0;
    /** Screens currently resumed. */
    private int resumedCount = 0;
    private boolean inBackground = false;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityLifeCycleMgr.this) {
                if (resumedCount == 0 && !inBackground) {
                    inBackground = true;
                    LocateManager.INSTANCE.log("应用切到后台");
                }
            }
        }
    };

    public synchronized void onCreate(Bundle savedInstanceState) {
        createdCount++;
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "screen created" + (savedInstanceState != null ? " (restored)" : "")
                    + ", open screens: " + createdCount);
        }
    }

    public synchronized void onDestroy() {
        if (createdCount > 0) {
            createdCount--;
        }
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "screen destroyed, open screens: " + createdCount);
        }
    }

    public synchronized void onResume() {
        resumedCount++;
        handler.removeCallbacks(backgroundCheck);
        if (inBackground) {
            inBackground = false;
            LocateManager.INSTANCE.log("应用回到前台");
        }
    }

    public synchronized void onPause() {
        if (resumedCount > 0) {
            resumedCount--;
        }
        if (resumedCount == 0) {
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MILLIS);
        }
    }
}
