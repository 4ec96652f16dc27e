package com.lorsavio.lib.tool.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;

/**
 * What a work-menu entry does when it is tapped. The menu grid resolves an entry's action code to
 * one of these (MenuActionResolver) and runs it; the work tab keeps the last one run and hands it
 * the results of screens the action started for result from the main screen.
 * Feature actions extend {@link MenuAction}, which supplies the result hook.
 */
public interface IMenuAction {

    /**
     * Opens the feature of menuItem from activity.
     *
     * @return an Intent the caller may start, or null when the action started its screen itself
     */
    Intent menuAction(BaseActivity activity, MenuItem menuItem);

    /**
     * The result of a screen this action started for result from the main screen.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
