package com.lorsavio.lib.common.event;

/**
 * EventBus event: the current user's avatar changed; icon is the new avatar url, for the screens
 * that show it.
 */
public class IMUserIconChangeEvent {

    private final String icon;

    public IMUserIconChangeEvent(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }
}
