package com.lorsavio.lib.common.util;

import android.os.SystemClock;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.utils.DateUtil;

/**
 * Times the study of training material: beginStudy when a video or an image-text item is opened,
 * endStudy when its screen closes. Each finished session is added to the day's total, kept in
 * DbEditor under KEY_PREFIX + "yyyy-MM-dd" in milliseconds.
 */
public enum TrainEventMgr {
    INSTANCE;

    public static final String KEY_PREFIX = "train_study_millis_";

    /**
     * elapsedRealtime of the open session, 0 when none is open.
     */
    private long beginElapsed;

    /**
     * Opens a session; one already open is restarted from now.
     */
    public synchronized void beginStudy() {
        beginElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Closes the open session and adds its length to today's total; without an open session it
     * does nothing.
     */
    public synchronized void endStudy() {
        if (beginElapsed <= 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - beginElapsed;
        beginElapsed = 0;
        if (duration <= 0) {
            return;
        }
        String key = KEY_PREFIX + DateUtil.today();
        long total = DbEditor.INSTANCE.getLong(key, 0);
        DbEditor.INSTANCE.putPromptly(key, total + duration);
    }
}
