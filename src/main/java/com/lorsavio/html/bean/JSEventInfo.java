package com.lorsavio.html.bean;

/**
 * A page event a web page asked to hear about through the bridge (__Native__.event(name, fnid)):
 * the event name and the id of the page function to call when native fires it.
 */
public class JSEventInfo {

    private String eventName;
    private String fnid;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getFnid() {
        return fnid;
    }

    public void setFnid(String fnid) {
        this.fnid = fnid;
    }
}
