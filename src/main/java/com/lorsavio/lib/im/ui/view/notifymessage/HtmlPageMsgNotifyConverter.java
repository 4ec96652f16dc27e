/*
 * Renders notifications that link to a web page and opens that page on click. The row shows the
 * title, creation time and the item's info text, and the state label is always hidden. A click
 * marks the item read, then opens its URL in a web view screen titled with the item title. When
 * the item has no URL, a prompt says there is no detail.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;

public class HtmlPageMsgNotifyConverter implements NotificationItemAdapter
{
    @Override
    public void convert(final BaseSelectActivity activity, View contentView, NotificationsInfo item, int pos)
    {
        TextView tvTitle=(TextView) contentView.findViewById(R.id.work_title);
        TextView tvCon=(TextView) contentView.findViewById(R.id.work_con);
        TextView tvState=(TextView) contentView.findViewById(R.id.work_state);
        TextView tvTime=(TextView) contentView.findViewById(R.id.work_bigentime);
        View unreadView=contentView.findViewById(R.id.message_is_read);
        
        tvTitle.setText(item.getTitle());
        tvTime.setText(item.getCreatetime());
        tvState.setVisibility(View.GONE);
        // The body comes from info rather than content, and empty info hides the line.
        String content=item.getInfo();
        if (TextUtils.isEmpty(content))
        {
            tvCon.setVisibility(View.GONE);
        }
        else
        {
            tvCon.setText(content);
            tvCon.setVisibility(View.VISIBLE);
        }
        
        if (item.isIsread())
        {
            unreadView.setVisibility(View.INVISIBLE);
        }
        else
        {
            unreadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(final BaseSelectActivity activity)
    {
        return LayoutInflater.from(activity).inflate(R.layout.item_workflow_list, null);
    }

    @Override
    public void onItemClick(BaseSelectActivity activity,NotificationsInfo item, int pos)
    {
        // Read state is saved and the unread change broadcast only for an unread item, so repeated
        // clicks do not fire it again.
        if(!item.isIsread()){
            item.setIsread(true);
            NotificationsInfo.setRead(item.getGuid());
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
        }
        String url=item.getUrl();
        if(!TextUtils.isEmpty(url))
        {
            NaviWebViewActivity.startPage(activity, url, item.getTitle(), false, true, true, false);
        }
        else
        {
            CommonTools.showPromptDialog(activity, "提示", "该消息没有详情内容", "确定", false, null);
        }
    }

}
