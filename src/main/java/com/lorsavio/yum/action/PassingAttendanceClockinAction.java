/*
 * Attendance clock-in menu action: it starts the main location client, opens
 * PassingAttendanceClockInActivity titled with the menu item's name, and returns null because it
 * launches the screen itself.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.yum.activity.PassingAttendanceClockInActivity;

public class PassingAttendanceClockinAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        LocateManager.INSTANCE.startMainLocationClient(null);
        PassingAttendanceClockInActivity.start(activity, menuItem.getName());
        return null;
    }

}
