package com.lorsavio.lib.main.event;

/**
 * EventBus event for the progress of a whole menu-data update: sum menus to update, progress of
 * them done, and whether every one so far succeeded. The work tab shows it as a percentage.
 */
public class MenuUpdataProgressChangeEvent {

    private int sum;
    private int progress;
    private boolean allSucc = true;

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isAllSucc() {
        return allSucc;
    }

    public void setAllSucc(boolean allSucc) {
        this.allSucc = allSucc;
    }
}
