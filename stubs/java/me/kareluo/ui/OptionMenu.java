// Replacement for PopupMenuView (me.kareluo.ui, not served): one entry of an option menu.
package me.kareluo.ui;

public class OptionMenu {

    private final CharSequence title;

    public OptionMenu(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }
}
