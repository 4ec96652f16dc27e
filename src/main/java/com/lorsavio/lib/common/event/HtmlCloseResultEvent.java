package com.lorsavio.lib.common.event;

/**
 * EventBus event: an H5 page closed itself through the bridge (ui.close) with a result code, so the
 * native screen that opened it can refresh; resultCode is the code the page passed (1 = data
 * changed).
 */
public class HtmlCloseResultEvent {

    private final int resultCode;

    public HtmlCloseResultEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
