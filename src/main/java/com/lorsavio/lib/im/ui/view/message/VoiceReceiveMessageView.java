/*
 * Renders a received voice message row. bindMessage sets the sender initial and avatar, a name
 * label shown only in group chats, the duration text, a bubble width scaled from the duration, and
 * an unread icon for CREATE messages. Playback is handled by a VoicePlaySpeexClickListener, built
 * on each bind with the message and the two icons it updates. Unlike the video rows, the avatar
 * listeners are created in bindMessage and capture that bind's msg and userName directly. initView
 * must run first to find the views; copy, favorite and recall are empty, and favorite and recall
 * are reported disabled.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.VoiceBubbleUtils;
import com.lorsavio.lib.im.utils.audio.VoicePlaySpeexClickListener;
import com.lorsavio.utils.DebugLog;

public class VoiceReceiveMessageView extends AbstractMessageView implements MessageBindable {
    private ImageView voiceIcon;
    private ImageView unreadVoiceIcon;
    private TextView voiceLengthView;
    private LinearLayout voiceContentLayout;
    private CommonImageView avatarView;
    private TextView userIdView;
    private ChatActivity chatActivity;

    public VoiceReceiveMessageView(Context context) {
        super(context);
    }

    /**
     * Recall is never offered for received voice messages; isFavoriteEnabled below likewise hides
     * favorite.
     */
    @Override
    protected boolean isRecallEnabled() {
        return false;
    }

    @Override
    protected boolean isFavoriteEnabled() {
        return false;
    }

    /**
     * Listeners are rebuilt on every bind so they capture this msg and userName; msg is final so
     * the avatar click listener can read it.
     */
    @Override
    public void bindMessage(final IMMessage msg, MessageAdapter adapter, int position) {
        this.adapter = adapter;
        this.message = msg;
        this.position = position;
        updateTimeLabel();
        String userName = ImUserHelper.getNameByMobile(message.getFromId());
        if(TextUtils.isEmpty(userName)){
            avatarView.setText("#");
        }else {
            int size = userName.length();
            if(size>1){
                avatarView.setText(userName.substring(size-1, size));
            }else {
                avatarView.setText(userName);
            }
        }
        //为圆形头像添加点击事件
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(chatActivity, UserInfoActivity.class);
                intent.putExtra("mobile", msg.getFromId());
                chatActivity.startActivity(intent);
            }
        });
        avatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatActivity.insertAtUser(userName);
                return true;
            }
        });
        IMMessage.ChatType chatType = message.getChatType();
        IMMessage.Status status = message.getStatus();
        // The label is explicitly hidden outside group chats so a recycled row does not keep a
        // stale name.
        if (chatType == IMMessage.ChatType.GroupChat) {
            userIdView.setVisibility(View.VISIBLE);
            userIdView.setText(userName);
        } else {
            userIdView.setVisibility(View.GONE);
        }

        String content = msg.getContent();
        int voiceLength = 0;
        // Content is JSON with an integer "time" field; empty content gives 0, and getIntValue
        // also yields 0 when the key is absent, e.g. {"time":7} shows 7" and {} shows 0".
        if(TextUtils.isEmpty(content)){
            voiceLength = 0;
        }   else{
            JSONObject json = JSON.parseObject(content);
            voiceLength = json.getIntValue("time");
        }

        voiceLengthView.setText(voiceLength + "\"");
        // Width is recomputed from the duration on each bind so recycled rows resize; height wraps
        // the content.
        ViewGroup.LayoutParams layoutParams = voiceContentLayout.getLayoutParams();
        layoutParams.width = VoiceBubbleUtils.getVoiceBubbleWidth(context, voiceLength);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        voiceContentLayout.setLayoutParams(layoutParams);

        // Only CREATE shows the unread icon; every other status hides it.
        if (status == IMMessage.Status.CREATE) {
            unreadVoiceIcon.setVisibility(View.VISIBLE);
        } else {
            unreadVoiceIcon.setVisibility(View.GONE);
        }

        // A fresh playback listener is attached on each bind, holding this message and both icons
        // it updates.
        voiceContentLayout.setOnClickListener(new VoicePlaySpeexClickListener(context, message,
                voiceIcon, unreadVoiceIcon));
        voiceContentLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(voiceContentLayout);
                return true;
            }
        });

        avatarView.setPhone(message.getFromId());
        avatarView.initCache();
        avatarView.loadImage(IMMessageUtils.getSenderIcon(msg));
    }

    /**
     * Finds the views with explicit casts, only for an IMBaseActivity host; otherwise a toast and
     * an error log are emitted and the fields stay null.
     */
    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_received_voice, this);
        if (context instanceof IMBaseActivity) {
            chatActivity = (ChatActivity) context;
            voiceContentLayout = (LinearLayout) findViewById(R.id.iv_voice_contentlayout);
            voiceIcon = (ImageView) findViewById(R.id.iv_voice);
            unreadVoiceIcon = (ImageView) findViewById(R.id.iv_unread_voice);
            avatarView = (CommonImageView) findViewById(R.id.iv_userhead);
            voiceLengthView = (TextView) findViewById(R.id.tv_length);
            timeLabel = (TextView) findViewById(R.id.timestamp);
            userIdView = (TextView) findViewById(R.id.tv_userid);

            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        } else {
            CommonTools.showToast(context, "\u7cfb\u7edf\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff01", 2);
            DebugLog.logError("VoiceReceiveMessageView", "\u804a\u5929\u89c6\u56feview\u6ca1\u6709\u52a0\u8f7d\u5230ChatActivity\u4e2d");
        }
    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void favoriteMessage() {

    }

    @Override
    protected void deleteMessage() {
        // Deletion needs the adapter and position stored by bindMessage.
        IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
    }

    @Override
    protected void forwardMessage() {
        IMMessageOperateUtil.startForward(chatActivity, message);
    }

    @Override
    protected void recallMessage() {

    }

}
