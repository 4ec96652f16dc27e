/*
 * Renders a received text message as a chat row. initView looks up the avatar, content, time and
 * nickname views and keeps the hosting ChatActivity, and bindMessage fills them for each message
 * the adapter gives it. The content is turned into a spannable with smileys. If the message
 * mentions the current user, the "@name" text is highlighted. Tapping the avatar opens the
 * sender's profile, and a long press inserts an @mention of the sender. The popup actions pass the
 * last-bound message to IMMessageOperateUtil, and recall is always disabled.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DebugLog;

public class TextReceiveMessageView extends AbstractMessageView implements MessageBindable {
    private CommonImageView avatarView;
    private TextView contentText;
    private TextView userIdText;
    private ChatActivity chatActivity;

    public TextReceiveMessageView(Context context) {
        super(context);
    }

    @Override
    public void bindMessage(final IMMessage msg, MessageAdapter adapter, int position) {
        this.adapter = adapter;
        this.message = msg;
        this.position = position;

        updateTimeLabel();

        // This looked-up name is used three times: for the avatar's last-character label, for the
        // @mention inserted on long press, and for the group nickname. A null or empty name shows
        // "#" on the avatar but is passed as it is elsewhere.
        final String name = ImUserHelper.getNameByMobile(msg.getFromId());
        if(TextUtils.isEmpty(name)) {
            avatarView.setText("#");
        } else {
            int num = name.length();
            if(num > 1) {
                avatarView.setText(name.substring(num - 1, num));
            } else {
                avatarView.setText(name);
            }
        }
        avatarView.setPhone(msg.getFromId());
        avatarView.initCache();

        String url= IMMessageUtils.getSenderIcon(msg);
        avatarView.loadImage(url);
        // These listeners are set on every bind because they capture this message's sender id and
        // name.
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
                chatActivity.insertAtUser(name);
                return true;
            }
        });

        // 如果是群聊，显示用户昵称
        if (msg.getChatType() == IMMessage.ChatType.GroupChat) {
            userIdText.setText(name);
        }

        String fullContent = msg.getContent();
        //特殊处理@消息识别
        Spannable span = SmileyUtils.toSmileySpannable(chatActivity, fullContent);
        if (ChatActivity.isAtMessage(msg)) {
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(chatActivity, R.style.remind_text_style);
            int atPositionStart = fullContent.indexOf("@" + BaseApplication.getUserName());
            int atPositionEnd = atPositionStart + 1 + BaseApplication.getUserName().length();
            span.setSpan(textAppearanceSpan, atPositionStart, atPositionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Only messages without a mention get chatfrom_bg set here. Mention messages keep
            // whatever background the view already has.
            contentText.setBackgroundResource(R.drawable.chatfrom_bg);
        }
        contentText.setText(span, TextView.BufferType.SPANNABLE);
        contentText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(contentText);
                return true;
            }
        });
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_received_message, this);
        if (context instanceof IMBaseActivity) {
            this.chatActivity = (ChatActivity)context;
            avatarView = (CommonImageView)findViewById(R.id.iv_userhead);
            contentText = (TextView)findViewById(R.id.tv_chatcontent);
            timeLabel = (TextView) findViewById(R.id.timestamp);
            userIdText = (TextView)findViewById(R.id.tv_userid);
            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        }else{
            // Unlike the sent views, this branch only logs. The fields stay null.
            DebugLog.logError("TextReceiveMessageView", "view没有加载到IMBaseActivity中");
        }
    }

    /**
     * Favorite, copy, delete and forward all pass the activity and the message from the last bind
     * to IMMessageOperateUtil.
     */
    @Override
    protected void favoriteMessage() {
        IMMessageOperateUtil.addFavorite(chatActivity, message);
    }

    @Override
    protected void copyMessage() {
        IMMessageOperateUtil.copyMessage(chatActivity, message);
    }

    @Override
    protected void deleteMessage() {
        IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
    }

    @Override
    protected void forwardMessage() {
        IMMessageOperateUtil.startForward(chatActivity, message);
    }

    @Override
    protected boolean isCopyEnabled() {
        return true;
    }

    @Override
    protected boolean isRecallEnabled() {
        // Received messages cannot be recalled, which matches the empty recallMessage below.
        return false;
    }

    @Override
    protected void recallMessage() {

    }
}
