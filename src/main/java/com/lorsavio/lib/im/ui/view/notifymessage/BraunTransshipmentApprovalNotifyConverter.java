/*
 * Renders and opens one transshipment approval notification in a notification list. getView
 * inflates the row, convert fills in the title, creation time and unread dot, and onItemClick
 * opens the approval screen.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.tool.bean.NotificationsInfo;

public class BraunTransshipmentApprovalNotifyConverter implements NotificationItemAdapter
{
    @Override
    public void convert(final BaseSelectActivity activity, View contentView, NotificationsInfo item, int pos)
    {
        TextView tvTitle=(TextView) contentView.findViewById(R.id.work_title);
        TextView tvTime=(TextView) contentView.findViewById(R.id.work_time);
        View unreadView=contentView.findViewById(R.id.message_is_read);
        tvTitle.setText(item.getTitle());
        tvTime.setText(item.getCreatetime());
        if(item.isIsread())
        {
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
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
        return LayoutInflater.from(activity).inflate(R.layout.item_braun_transshipment_approval_list, null);
    }

    @Override
    public void onItemClick(BaseSelectActivity activity,NotificationsInfo item, int pos)
    {
        // The screen is started by its implicit action name, with the notification guid passed as
        // the transshipment id.
        Intent it=new Intent("com.lorsavio.legwork.project.braun.activity.BraunApprovalTransshipmentActivity");
        it.putExtra("EXTRA_TRANSSHIPID", item.getGuid());
        activity.startActivity(it);
    }
}
