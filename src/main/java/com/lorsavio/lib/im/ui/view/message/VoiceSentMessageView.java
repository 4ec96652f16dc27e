/*
 * Shows one outgoing voice message in the chat list: avatar, length label, a bubble sized to that
 * length, a read marker and the send state. initView inflates the row and wires the avatar and
 * retry taps once. bindMessage then runs for each message the row shows and stores the message,
 * adapter and index that the retry and menu actions read later. The message content is a JSON
 * object whose "name" holds the local audio path and whose "time" holds the length shown in the
 * label. A retry registers the message as pending with the chat activity before handing it to the
 * IM client.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.VoiceBubbleUtils;
import com.lorsavio.lib.im.utils.audio.VoicePlaySpeexClickListener;
import com.lorsavio.utils.DebugLog;

import java.io.File;

/**
 * 发送语音消息的界面
 */
public class VoiceSentMessageView extends AbstractMessageView implements MessageBindable
{
	/**
	 * Host activity, set in initView; every action and bind step goes through it.
	 */
	private ChatActivity chatActivity;
	private TextView lengthView;//语音的长度
	private ImageView voiceImageView; //播放语音的喇叭
	private LinearLayout voiceLayout; //语音播放的布局
	private CommonImageView headImageView; //用户头像
	private ImageView statusView;//发送出错是显示出错重发按钮
	private ProgressBar progressBar;//发送语音时的进度条

	private TextView readIconView;
	public VoiceSentMessageView(Context context)
	{
		super(context);
	}
	@Override
	protected void initView()
	{
		LayoutInflater.from(this.context).inflate(R.layout.row_sent_voice, this);

		// The row needs the host chat activity for the target id, the IM client and pending
		// messages; with any other context it only shows a toast and returns before finding its
		// child views.
		if(context instanceof IMBaseActivity){
			chatActivity=(ChatActivity)context;
		}else{
			CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
			DebugLog.logError("VoiceSentMessageView", "聊天视图view没有加载到ChatActivity中");
			return;
		}
		
		progressBar = ((ProgressBar) findViewById(R.id.pb_sending));
		voiceImageView = ((ImageView) findViewById(R.id.iv_voice));
		voiceLayout = (LinearLayout) findViewById(R.id.iv_voice_layout);
		statusView = (ImageView) findViewById(R.id.msg_status);
		headImageView = (CommonImageView) findViewById(R.id.iv_userhead);
		lengthView = (TextView) findViewById(R.id.tv_length);
		timeLabel=(TextView) findViewById(R.id.timestamp);
		readIconView = (TextView) findViewById(R.id.readIcon);
		
		//设置圆形
		headImageView.setCircularImage(true);
		//默认头像
		headImageView.setDefaultImageResId(R.drawable.default_avatar);
		headImageView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
		// Opens the profile screen with the NO_SEND extra set.
		headImageView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(chatActivity,UserInfoActivity.class);
				intent.putExtra("NO_SEND", true);
				chatActivity.startActivity(intent);
			}
		});
		// The status icon only shows for failed sends, so a tap on it is a manual resend.
		statusView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				sendVoiceMessage();
			}
		});
		
	}
	
	/**
	 * Resends the bound message by reading the audio path from the "name" field of the content
	 * JSON. Empty content or a missing "name" shows an error toast instead.
	 */
	private void sendVoiceMessage()
	{
		if(this.chatActivity.isConversationAvailable()){
			String filePath=null;
			String json=this.message.getContent();
			if(!TextUtils.isEmpty(json)){
				JSONObject jsonObj=JSON.parseObject(json);
				filePath=jsonObj.getString("name");
			}
			if(filePath==null){
				CommonTools.showErrorToast(context, "音频不存在！");
			}else{
				// Registered under the message id before sending, the same id that is passed to
				// the IM client.
				this.chatActivity.putPendingMessage(this.message.getId(), this.message);
				statusView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				File[] mediaData=new File[1];
				mediaData[0]=new File(filePath);
				ImClientCommandImpl imClient=this.chatActivity.getImClient();
				imClient.sendMediaMessage(this.chatActivity,this.message,mediaData,this.message.getId(),null, null);
			}
		}else{
			//不能再发送消息
			CommonTools.showErrorToast(context,"你已被移出群聊，不能发送消息！");
		}
	}
	
	@Override
	protected boolean isRecallEnabled()
	{
		// Recall is offered only while the message is still inside the withdraw time window.
		return !IMMessageOperateUtil.isOverWithdrawTime(this.message);
	}
	@Override
	protected void copyMessage()
	{

	}
	@Override
	protected boolean isFavoriteEnabled()
	{
		return false;
	}
	@Override
	protected void deleteMessage()
	{
		// Uses the adapter and position saved by the last bindMessage.
		IMMessageOperateUtil.deleteMessage(chatActivity, this.message, this.adapter, this.position);
	}
	@Override
	protected void forwardMessage()
	{
		IMMessageOperateUtil.startForward(chatActivity, this.message);
	}
	@Override
	protected void favoriteMessage()
	{

	}


	@Override
	protected void recallMessage()
	{
		// A withdraw can change group info, so the callback passes the new group back to the
		// activity.
		IMMessageOperateUtil.withdrawMessage(chatActivity, this.message, new GroupInfoCallback() {
			@Override
			public void onCallback(IMUserGroup group) {
				chatActivity.onGroupInfoChanged(group);
			}
		});
	}
	@Override
	public void bindMessage(IMMessage message, MessageAdapter adapter, int index)
	{
		// Kept for the retry and menu actions, which run later without arguments.
		this.adapter=adapter;
		this.message=message;
		this.position=index;
		
		// Every message bound here is addressed to the chat's current target.
		message.setToUserId(chatActivity.getTargetGuid());
		updateTimeLabel();
	
		message.initReadIconView(readIconView);
		
		String fromPhone=message.getFromId();
		String userCode=ImUserHelper.getNameByMobile(fromPhone);
		// The avatar text is the last character of the name found for the sender's phone, so "abc"
		// gives "c"; it falls back to "#" when no name is found.
		if(TextUtils.isEmpty(userCode)){
			headImageView.setText("#");
		}else{
			int len=userCode.length();
			if(len>1){
				userCode=userCode.substring(len-1,len);
				headImageView.setText(userCode);
			}else{
				headImageView.setText(userCode);
			}
		}
		headImageView.setPhone(fromPhone);
		headImageView.initCache();
		headImageView.loadImage(IMMessageUtils.getSenderIcon(message));

		IMMessage.Status status = message.getStatus();
		
		// A send still INPROGRESS after 5 * 60 * 1000 = 300000 ms counts as failed. One sent 6
		// minutes ago has a gap of 360000, so it is marked FAIL both in storage and in memory, and
		// the retry icon shows.
		long sendTime=message.getTime();
		long curTime=System.currentTimeMillis();
		//发送状态是INPROGRESS，并且是在5分钟之前发送的消息
		if(status == IMMessage.Status.INPROGRESS && (curTime - sendTime > 5 * 60 * 1000)){
			//5分钟后自动变为失败
			IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
			message.setStatus(IMMessage.Status.FAIL);
			// The local copy is what drives the switch below.
			status = IMMessage.Status.FAIL;
		}
		
		int voiceLength = 0;
		String json = message.getContent();
		if (!TextUtils.isEmpty(json)) {
			JSONObject jsonObject = JSON.parseObject(json);
			// getIntValue gives 0 when "time" is absent, so the label then reads 0". A value of 12
			// reads 12".
			voiceLength = jsonObject.getIntValue("time");
		}
		lengthView.setText(voiceLength + "\"");

		ViewGroup.LayoutParams params = voiceLayout.getLayoutParams();
		// Bubble width comes from VoiceBubbleUtils for that length, and the height wraps the
		// content.
		params.width = VoiceBubbleUtils.getVoiceBubbleWidth(context, voiceLength);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		voiceLayout.setLayoutParams(params);
		// A new listener is set on each bind so playback targets the message bound now, not one
		// shown earlier in this row.
		voiceLayout.setOnClickListener(new VoicePlaySpeexClickListener(context, message, voiceImageView, null));
		voiceLayout.setOnLongClickListener(new OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v)
			{
				showPopupMenu(voiceLayout);
				return true;
			}
		});
		// INPROGRESS and any status not listed show the progress bar. FAIL shows only the retry
		// icon, and SUCCESS hides both.
		switch (status)
		{
		default:
			progressBar.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);
			break;
		case FAIL:
			progressBar.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			break;
		case SUCCESS:
			progressBar.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
			break;
		}
	}
}
