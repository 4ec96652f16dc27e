/*
 * Renders generic notifications and routes their clicks by the item's action string. Items without
 * an action are plain messages and are marked read as soon as they are shown. Items with an action
 * stay unread until they are clicked. A click either goes to a listener class registered for that
 * action in actionPathMap, created by reflection, or starts an activity whose intent action is the
 * action string itself.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.utils.StringUtils;

import java.util.HashMap;

/**
 * 通用消息类型转换类
 */
public class CommonMsgNotifyConverter implements NotificationItemAdapter
{
	/**
	 * Maps an action key to the class name of a NotifyItemClickListener with a no-argument
	 * constructor; unlisted keys fall back to the default intent.
	 */
	private static HashMap<String,String> actionPathMap=new HashMap<String,String>();
	static{
	    //在这里对接口文件赋值
        actionPathMap.put("btq_returnorder_alert", "com.lorsavio.legwork.project.btq.notifymsg.BtqReturnOrderAlertMsgClickAction");
        actionPathMap.put("hzw_startassociate_alert", "com.lorsavio.legwork.project.hzw.notifymsg.HzwAssociateAlertMsgClickAction");
	}
	
	@Override
	public void convert(final BaseSelectActivity activity, View contentView, NotificationsInfo item, int pos)
	{
	    TextView tvTitle=(TextView) contentView.findViewById(R.id.work_title);
		TextView tvCon=(TextView) contentView.findViewById(R.id.work_content);
		TextView tvTime=(TextView) contentView.findViewById(R.id.work_time);
		View unreadView=contentView.findViewById(R.id.message_is_read);
		
		String content=item.getContent();
		
		tvTitle.setText(item.getTitle());
		tvTime.setText(item.getCreatetime());
		if (TextUtils.isEmpty(content))
        {
		    tvCon.setVisibility(View.GONE);
        }
        else
        {
            tvCon.setText(item.getContent());
            tvCon.setVisibility(View.VISIBLE);
        }
		// 普通消息默认已读
		if (StringUtils.isEmpty(item.getAction()))
		{
			// Guarded so the read state is saved and the unread change broadcast only once, on the
			// first render of an unread item.
			if(!item.isIsread()){
				item.setIsread(true);
				NotificationsInfo.setRead(item.getGuid());
				IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
			}
			
			unreadView.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (item.isIsread())
			{
				unreadView.setVisibility(View.INVISIBLE);
			}
			else
			{
				unreadView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View getView(final BaseSelectActivity activity)
	{
		return LayoutInflater.from(activity).inflate(R.layout.item_commonmsg_notifyconverter, null);
	}

	@Override
	public void onItemClick(final BaseSelectActivity activity, final NotificationsInfo item,int pos)
	{
		try
		{
			String action = item.getAction();
			if (!StringUtils.isEmpty(action))
			{
                String path=actionPathMap.get(action);
			    // A registered listener takes over the whole click, read state included, and
			    // nothing below runs.
			    if(path!=null) {
			        NotifyItemClickListener listener=(NotifyItemClickListener) Class.forName(path).newInstance();
			        listener.onItemClick(activity, item, pos);
				    return;
				}
				
				//默认打开action
				item.setIsread(true);
				NotificationsInfo.setRead(item.getGuid());
				IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
				// The action doubles as the intent action, and the item's info goes with it as
				// EXTRA_PUSHPARAM.
				Intent it=new Intent(action);
				it.putExtra("EXTRA_PUSHPARAM", item.getInfo());
				activity.startActivity(it);
			}

		}
		catch (Exception e)
		{
			// Failures in class lookup, instantiation, the cast or starting the activity end here
			// with a stack trace and no other effect. An empty action does nothing at all.
			e.printStackTrace();
		}
	}

}
