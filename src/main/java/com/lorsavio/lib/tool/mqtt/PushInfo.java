package com.lorsavio.lib.tool.mqtt;

import java.io.Serializable;

/**
 * 推送消息: one push as it arrives, as JSON text read with fastjson (JSON.parseObject(message,
 * PushInfo.class)). type picks the parser (a PushMessageMgr.PushType name: NOTIFY, WF, SYSCMD,
 * GOTOINDEX, GOTOWFPAGE, GOTOWFINDEX, HtmlPage); action says what to do (for SYSCMD the command, for
 * NOTIFY e.g. NOTIFY_REVOKE, for page pushes a JSON of the page to open); title is the text to
 * announce; content is the payload, usually JSON text.
 */
public class PushInfo implements Serializable {

    private static final long serialVersionUID = 4471960925418208766L;

    private String type;
    private String action;
    private String title;
    private String content;

    public String getAction() {
        return action;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
