package com.lorsavio.lib.tool.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;

/**
 * Base of the work-menu feature actions: a subclass opens its screen in menuAction and, if it
 * started that screen for result, overrides onActivityResult. Subclasses are created once, by the
 * menu controllers, and shared by every tap on their menu.
 */
public abstract class MenuAction implements IMenuAction {

    @Override
    public abstract Intent menuAction(BaseActivity activity, MenuItem menuItem);

    /**
     * Does nothing: most actions start their screen without waiting for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
