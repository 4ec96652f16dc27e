package com.lorsavio.lib.im.event;

/**
 * One IM signal for ImMessageHandler.handleSignalEvent: a pushed signal (ImMessageReceiver) or the
 * answer to a command the client sent (ImClientCommandImpl). type is the business number (IMR001
 * new message, IMR002/IMR003 offline chat/group messages, IM003 send result, ...); state 1 means
 * success, any other value failure; value is the payload JSON text (or the failure message);
 * remark is what the sender attached, e.g. the id of the message a send result is for; clientType
 * and fromUser say where a pushed signal came from ("Native" for the app itself).
 */
public class SignalEvent {

    private String type;
    private int state;
    private String value;
    private String remark;
    private String clientType;
    private String fromUser;

    public String getClientType() {
        return clientType;
    }

    public String getRemark() {
        return remark;
    }

    public int getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
