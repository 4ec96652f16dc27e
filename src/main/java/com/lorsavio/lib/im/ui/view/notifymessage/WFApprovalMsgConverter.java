package com.lorsavio.lib.im.ui.view.notifymessage;

import android.content.Intent;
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
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

/**
 * Renders workflow approval notifications and opens their detail screen. Each item's content is a
 * JSON object: convert reads the promoter name and a CC flag from it, and onItemClick reads the
 * business key plus the task, business and root process instance ids. The row shows a colored
 * state label for five known state strings, a CC or approval icon and an unread dot. Opening goes
 * either to a web form for one fixed business key or to a detail activity inside this app, and
 * afterwards the item is saved as read.
 */
public class WFApprovalMsgConverter implements NotificationItemAdapter
{
    /**
     * Text colors are loaded on the first convert and kept for later rows of this converter; 0
     * marks a color not loaded yet.
     */
    private int yellowColor;
    private int redColor;
    private int greenColor;
    private int blueColor;
    
    @Override
    public void convert(final BaseSelectActivity activity, View contentView, NotificationsInfo item, int pos)
    {
        TextView tvTitle=(TextView) contentView.findViewById(R.id.work_title);
        TextView tvTime=(TextView) contentView.findViewById(R.id.work_time);
        View unreadView=contentView.findViewById(R.id.message_is_read);
        View statePreView=contentView.findViewById(R.id.statePreView);
        TextView tvState=(TextView) contentView.findViewById(R.id.stateView);
        TextView tvCon=(TextView) contentView.findViewById(R.id.promoterView);
        ImageView imgView=(ImageView) contentView.findViewById(R.id.imageView);
        
        String state=item.getState();
        // getBooleanValue gives false when "isCC" is absent, so such items count as approvals.
        JSONObject jsonObj=JSON.parseObject(item.getContent());
        String promoter=jsonObj.getString("promoterName");
        boolean isCC = jsonObj.getBooleanValue("isCC");
        
        tvTitle.setText(item.getTitle());
        if(!TextUtils.isEmpty(item.getCreatetime()))
        {
            // createtime holds epoch milliseconds as a string, parsed here and formatted for
            // display.
            tvTime.setText(DateUtil.formatDateTimeMillis(NumberUtil.parseLong(item.getCreatetime())));
        }
        
        // A resource color whose value is 0 would be fetched again on every call, since 0 is also
        // the not-loaded mark.
        if (blueColor== 0)
        {
            blueColor = activity.getResources().getColor(R.color.text_blue);
        }
        if (yellowColor== 0)
        {
            yellowColor = activity.getResources().getColor(R.color.text_yellow);
        }
        if(redColor==0)
        {
            redColor=activity.getResources().getColor(R.color.text_red);
        }
        if(greenColor==0)
        {
            greenColor=activity.getResources().getColor(R.color.text_green_dark);
        }
        
        boolean stateOK=true;
        
        if (TextUtils.isEmpty(promoter))
        {
            tvCon.setVisibility(View.GONE);
        }
        else
        {
            tvCon.setVisibility(View.VISIBLE);
            tvCon.setText("发起人: " + promoter);
        }
        
        // Each known state string sets both the label text and its color; "已通过" and "已完成" share
        // the green.
        if ("发起".equals(state))
        {
            tvState.setTextColor(yellowColor);
            tvState.setText("发起");
        }
        else if ("已通过".equals(state))
        {
            tvState.setTextColor(greenColor);
            tvState.setText("已通过");
        }
        else if ("已拒绝".equals(state))
        {
            tvState.setTextColor(redColor);
            tvState.setText("已拒绝");
        }
        else if ("已审批".equals(state))
        {
            tvState.setTextColor(blueColor);
            tvState.setText("已审批");
        }
        else if ("已完成".equals(state))
        {
            tvState.setTextColor(greenColor);
            tvState.setText("已完成");
        }
        else
        {
            // Any other state, null included, hides the label and statePreView.
            stateOK=false;
        }
        
        if(!stateOK)
        {
            statePreView.setVisibility(View.GONE);
            tvState.setVisibility(View.GONE);
        }
        else
        {
            statePreView.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.VISIBLE);
        }
        
        if (isCC)
        {
            imgView.setImageResource(R.drawable.itemicon_cc);
        }
        else
        {
            imgView.setImageResource(R.drawable.itemicon_approval);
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
        return LayoutInflater.from(activity).inflate(R.layout.item_wf_approval_list, null);
    }

    @Override
    public void onItemClick(BaseSelectActivity activity,NotificationsInfo item, int pos)
    {
        // Used only for the detail activity's mode below.
        boolean hasApproved = "已审批".equals(item.getState());
        JSONObject jsonObj=JSON.parseObject(item.getContent());
        String bizKey = jsonObj.getString("bizKey");
        String taskId = jsonObj.getString("taskId");
        String businessId = jsonObj.getString("businessId");
        String processInstanceId = jsonObj.getString("rootProcessInstanceId");
        boolean isCC = jsonObj.getBooleanValue("isCC");
        // This single business key goes to the web form flow; every other key uses the detail
        // activity.
        if ("AE51F0C2BADFC398E050840A06396D46".equals(bizKey))
        {
            NaviWebViewActivity.startWfForm(activity, taskId, businessId, processInstanceId, isCC);
        }
        else
        {
            Intent intent = new Intent("com.lorsavio.workflow.activity.ApproveDetailActivity");
            intent.putExtra("msgId", item.getGuid());
            intent.putExtra("EXTRA_KEY", bizKey);
            intent.putExtra("taskId", taskId);
            intent.putExtra("businessId", businessId);
            intent.putExtra("rootProcessInstanceId", processInstanceId);
            // Mode 0 when the user is only copied or the item is already approved, else 1. With
            // isCC false, state "发起" gives 1, while isCC true or state "已审批" gives 0.
            intent.putExtra("EXTRA_TYPE", (isCC || hasApproved) ? 0 : 1);
    
            // Setting the package limits the implicit action to activities in this app.
            intent.setPackage(activity.getPackageName());
            activity.startActivity(intent);
        }
        
        // Runs after either branch, even for items that are already read.
        NotificationsInfo.setRead(item.getGuid());
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }
}
