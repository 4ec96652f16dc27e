package com.lorsavio.lib.main.event;

/**
 * EventBus event for the data update of one menu (guid): progress of sum data codes done, whether
 * all of them succeeded, and whether this menu is the last of the running update (end).
 */
public class UpdataProgressChangeEvent {

    private String guid;
    private int progress;
    private int sum;
    private boolean allSucc = true;
    private boolean end;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public boolean isAllSucc() {
        return allSucc;
    }

    public void setAllSucc(boolean allSucc) {
        this.allSucc = allSucc;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
