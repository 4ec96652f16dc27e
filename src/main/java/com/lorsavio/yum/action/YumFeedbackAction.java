/*
 * Opens a query list through QueryModuleNavigator, with YumFeedbackListQueryCreator describing the
 * list; the other arguments are null and the menu item is unused.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.yum.querycreator.YumFeedbackListQueryCreator;

public class YumFeedbackAction extends MenuAction
{
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        QueryModuleNavigator.openQueryList(activity, null,new YumFeedbackListQueryCreator() , null);
        return null;
    }

}
