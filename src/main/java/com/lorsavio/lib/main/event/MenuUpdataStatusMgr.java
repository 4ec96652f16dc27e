package com.lorsavio.lib.main.event;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest progress of each menu's data update, by menu guid, so the update screen can redraw
 * rows it did not see the events of. Written from the update thread, read on the main thread.
 */
public enum MenuUpdataStatusMgr {
    INSTANCE;

    private final Map<String, UpdataProgressChangeEvent> progressEvents = new ConcurrentHashMap<>();

    /**
     * Keeps event as the latest progress of the menu guid; an empty guid or a null event is
     * ignored.
     */
    public void addProgressEvent(String guid, UpdataProgressChangeEvent event) {
        if (TextUtils.isEmpty(guid) || event == null) {
            return;
        }
        progressEvents.put(guid, event);
    }

    /**
     * The latest progress of the menu guid, or null when none was recorded since the last clear.
     */
    public UpdataProgressChangeEvent getProgressEvent(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        return progressEvents.get(guid);
    }

    public void clear() {
        progressEvents.clear();
    }
}
