/*
 * Renders workflow approval notifications in a list and opens the approval page when one is
 * tapped. getView inflates the item layout and convert fills it from a NotificationsInfo.
 * onItemClick launches an activity by action string, then marks the notification read and posts an
 * unread-count change.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.utils.DateUtil;

public class WorkFlowNotifyConverter implements NotificationItemAdapter {
    /**
     * Raw state values compared against item.getState(); INITIALIZED and RUNNING both render as
     * the same in-progress label and color.
     */
    private final String INITIALIZED = "INITIALIZED";
    private final String COMPLETED = "COMPLETED";
    private final String ABORTED = "ABORTED";
    private final String RUNNING = "RUNNING";
    @Override
    public void convert(BaseSelectActivity activity, View view, NotificationsInfo item, int position) {
        TextView workTitle = view.findViewById(R.id.work_title);
        TextView workcon = view.findViewById(R.id.work_con);
        TextView  tvmessage = view.findViewById(R.id.work_state);
        TextView bigEntimetv = view.findViewById(R.id.work_bigentime);
        View is_read = view.findViewById(R.id.message_is_read);
        TextView intotimetv = view.findViewById(R.id.work_intotime);
        ImageView stampView = view.findViewById(R.id.work_stamp);

        // item.getTime() is formatted as month-day hour:minute, while the createtime string below
        // is shown as given.
        intotimetv.setText(DateUtil.formatMillis(item.getTime(), "MM-dd HH:mm"));
        String s= item.getState();

        workTitle.setText(item.getTitle());
        workcon.setText(item.getContent());
        bigEntimetv.setText(item.getCreatetime());
        // INVISIBLE rather than GONE keeps the unread marker's space, so the row layout does not
        // shift between read and unread items.
        if(item.isIsread()){
            is_read.setVisibility(View.INVISIBLE);
        }else{
            is_read.setVisibility(View.VISIBLE);
        }
        // An empty state leaves the state view as it was; an unknown non-empty state is shown
        // verbatim in the same color as COMPLETED.
        if(!TextUtils.isEmpty(s)){
            if (s.equals(INITIALIZED)){
                tvmessage.setText("审批中");
                tvmessage.setTextColor(Color.parseColor("#39aee1"));
            }else if (s.equals(COMPLETED)){
                tvmessage.setText("审批通过");
                tvmessage.setTextColor(Color.parseColor("#46e87c"));
            }else if (s.equals(ABORTED)){
                tvmessage.setText("审批未通过");
                tvmessage.setTextColor(Color.parseColor("#ff0000"));
            }else if (s.equals(RUNNING)){
                tvmessage.setText("审批中");
                tvmessage.setTextColor(Color.parseColor("#39aee1"));
            }else {
                tvmessage.setText(s);
                tvmessage.setTextColor(Color.parseColor("#46e87c"));
            }
        }
    }

    @Override
    public View getView(BaseSelectActivity activity) {
        // Inflated without a parent, so the layout is not attached to any container here.
        return LayoutInflater.from(activity).inflate(R.layout.item_workflow_list,null);
    }
    @Override
    public void onItemClick(BaseSelectActivity activity, NotificationsInfo item, int position) {
        Intent intent = new Intent("com.lorsavio.lib.core.html.WorkSubmitApproveActivity");
        String act=item.getAction();
        // The action field is read as JSON with a "url" key; a null parse result or an empty url
        // starts the activity without the extra.
        JSONObject jsonObject = JSON.parseObject(act);
        String url = jsonObject == null ? null : jsonObject.getString("url");
        if (!TextUtils.isEmpty(url)){
            intent.putExtra("url",url);
        }
        activity.startActivity(intent);
        // The notification is marked read by guid, and UnreadNumChangeEvent lets listeners recount
        // unread items.
        NotificationsInfo.setRead(item.getGuid());
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }
}
