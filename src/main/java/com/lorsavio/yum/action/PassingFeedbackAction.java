package com.lorsavio.yum.action;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.push.MenuUnreadMessageParser;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

public class PassingFeedbackAction extends MenuAction
{

    /**
     * Set in menuAction and read in onActivityResult; it stays null until menuAction has been
     * called.
     */
    private BaseActivity context;

    public static Intent getFeedbackIntent(Context context)
    {
        return NaviWebViewActivity.createIntent(context, StringUtils.joinUrl(BaseApplication
                .getCloudBaseUrl(), "/pssing-biz/feedback-m/index.html?tenant_id="
            + BaseApplication.getTenantId()
            + "&emp_guid=" + BaseApplication.getCurrentUserId() + "&emp_name=" + StringUtils.encode(BaseApplication
            .getUserName())), "问题反馈", false, true, false, true);
    }

    public static void refreshUnreadNum(final Context context)
    {
        //刷新未读数量
        NetResultParser resultParser = new NetResultParser(context);
        // Error messages are suppressed for this refresh.
        resultParser.setShowErrorMessage(false);
        resultParser.setKeepProgress(true);
        resultParser.setSuccessCallback(new SuccessCallback()
        {
            @Override
            public void doWhenSucc(String result)
            {
                // The response body is read as an integer, and negative values are clamped to 0:
                // "-3" shows 0, while "5" shows 5.
                int unreadNum = NumberUtil.parseInt(result);
                if (unreadNum < 0)
                {
                    unreadNum = 0;
                }
                MenuUnreadEvent unreadEvent = new MenuUnreadEvent();
                unreadEvent.setShowIcon(true);
                unreadEvent.setCount(unreadNum);
                // The event uses the same menu action key under which MenuUnreadMessageParser
                // stores the count, so event listeners and the stored count refer to one menu
                // entry.
                unreadEvent.setMenuAction("yum/passing_feedback");
                EventBusUtil.postEvent(unreadEvent);
                MenuUnreadMessageParser.setMenuUnreadNum(unreadEvent.getMenuAction(), unreadNum);
            }
        });
        String url = "pssing-biz/bs-feedback/todo-count?emp_guid=" + BaseApplication
                .getCurrentUserId();
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, resultParser);
    }

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem)
    {
        this.context = activity;
        // onActivityResult ignores the request code and result code, so any result delivered to
        // this action triggers a refresh.
        activity.startActivityForResult(getFeedbackIntent(activity) , 1);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshUnreadNum(this.context);
    }
}
