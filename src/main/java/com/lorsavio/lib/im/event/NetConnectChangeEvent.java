package com.lorsavio.lib.im.event;

/**
 * EventBus event posted by ImMessageReceiver when the network connection comes up (true) or goes
 * down (false). The messages tab (ChatAllHistoryFragment) shows or hides its "network unavailable"
 * bar from it.
 */
public class NetConnectChangeEvent {

    private final boolean connected;

    public NetConnectChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
