/*
 * Menu action that opens the comment screen as a work moments feed.
 */
package com.lorsavio.lib.comment.action;

import android.content.Intent;

import com.lorsavio.lib.comment.activity.CommentActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class WorkMomentsAction extends MenuAction{

    @Override
    public Intent menuAction(final BaseActivity context, MenuItem item) {

        // Full (non-simple) mode with both extra tabs shown; category and business id are both
        // workmoments, and null means no intent is handed back.
        CommentActivity.launch(context, "工作圈", "发布", "请输入发布内容", false, "workmoments", "workmoments", true, true);
        return null;
    }
}
