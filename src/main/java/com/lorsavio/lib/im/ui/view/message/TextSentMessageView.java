/*
 * Renders a sent text message as a chat row that tracks its delivery state. initView looks up the
 * views, keeps the hosting ChatActivity and wires the retry icon once. bindMessage stores the
 * message and shows the avatar, the content with smileys, and either a progress bar or a retry
 * icon based on the message status. A message left in progress for over five minutes is marked
 * failed in storage. Tapping the retry icon resends the stored message through the activity's IM
 * client. Copy, favorite, delete, forward and recall pass the message to IMMessageOperateUtil.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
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
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.utils.DebugLog;

public class TextSentMessageView extends AbstractMessageView implements MessageBindable {
    private ProgressBar sendingProgress;
    private ImageView statusIcon;
    private CommonImageView avatarView;
    private TextView contentText;
    private TextView readIconView;
    private ChatActivity chatActivity;

    public TextSentMessageView(Context context) {
        super(context);
    }

    /**
     * Resends only while the conversation is available. The message is registered with the
     * activity under its id, the icon is swapped for the progress bar, and the same message is
     * sent again with its own id through sendMediaMessage. Otherwise it shows a toast, and the row
     * stays failed.
     */
    private void resendMessage() {
        if (chatActivity.isConversationAvailable()) {
            chatActivity.putPendingMessage(message.getId(), message);
            statusIcon.setVisibility(GONE);
            sendingProgress.setVisibility(VISIBLE);
            chatActivity.getImClient().sendMediaMessage(chatActivity, message, null, message.getId(), null, null);
        }
        else {
            CommonTools.showToast(context, "你已被移出群聊，不能发送消息！", 2);
        }
    }

    @Override
    public void bindMessage(IMMessage msg, MessageAdapter adapter, int position) {
        // These base-class fields are overwritten on every bind because rows are reused.
        // resendMessage and the popup actions read them, so those always act on the message shown
        // now.
        this.adapter = adapter;
        this.message = msg;
        this.position = position;

        updateTimeLabel();

        msg.initReadIconView(readIconView);
        // The avatar shows the last character of the sender's name, for example substring(1, 2)
        // for a two-character name, or "#" when the name is null or empty.
        final String name = ImUserHelper.getNameByMobile(msg.getFromId());
        if (TextUtils.isEmpty(name))
            avatarView.setText("#");
        else {
            int num = name.length();
            if(num > 1)
                avatarView.setText(name.substring(num - 1, num));
            else
                avatarView.setText(name);
        }

        avatarView.setPhone(msg.getFromId());
        avatarView.initCache();

        String url= IMMessageUtils.getSenderIcon(msg);
        avatarView.loadImage(url);
        IMMessage.ChatType chatType = msg.getChatType();
        IMMessage.Status status = msg.getStatus();

        long msgTime = msg.getTime();
        long curTime = System.currentTimeMillis();
        // 发送消息TODO 暂定超过5分钟没发送出去算做失败
        if (status == IMMessage.Status.INPROGRESS && (curTime - msgTime) > 1000 * 60 * 5) {
            IMMessageUtils.updateMessageStatus(context, msg.getId(), IMMessage.Status.FAIL);
            msg.setStatus(IMMessage.Status.FAIL);
            status = IMMessage.Status.FAIL;
        }

        // Opens the user info screen with NO_SEND set to true and passes no user id.
        avatarView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(chatActivity, UserInfoActivity.class);
                intent.putExtra("NO_SEND", true);
                chatActivity.startActivity(intent);
            }
        });

        Spannable span = SmileyUtils.toSmileySpannable(chatActivity, msg.getContent());
        //设置文章内容
        contentText.setText(span, TextView.BufferType.SPANNABLE);
        contentText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(contentText);
                return true;
            }
        });
        // SUCCESS hides both indicators and FAIL shows only the retry icon. Every other status
        // shows only the sending progress.
        switch (status) {
            case SUCCESS:
                sendingProgress.setVisibility(GONE);
                statusIcon.setVisibility(GONE);
                break;
            case FAIL:
                sendingProgress.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                break;
            default:
                sendingProgress.setVisibility(VISIBLE);
                statusIcon.setVisibility(GONE);
                break;
        }

    }

    @Override
    protected boolean isRecallEnabled() {
        // Recall is allowed only until IMMessageOperateUtil reports the withdraw time limit as
        // passed.
        return !IMMessageOperateUtil.isOverWithdrawTime(message);
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_sent_message, this);
        if (context instanceof IMBaseActivity) {
            this.chatActivity = (ChatActivity)context;
            sendingProgress = (ProgressBar)findViewById(R.id.pb_sending);
            statusIcon = (ImageView)findViewById(R.id.msg_status);
            avatarView = (CommonImageView)findViewById(R.id.iv_userhead);
            contentText = (TextView)findViewById(R.id.tv_chatcontent);
            timeLabel = (TextView) findViewById(R.id.timestamp);
            readIconView = (TextView) findViewById(R.id.readIcon);

            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);

            // This listener is set once, unlike in the location row. That works because
            // resendMessage reads the message field at click time, which the latest bind has
            // already updated.
            statusIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    resendMessage();
                }
            });
        }else{
            // In this branch the fields stay null and the failure is reported by a toast and a log
            // line.
            CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
            DebugLog.logError("TextSentMessageView", "聊天视图view没有加载到ChatActivity中");
        }
    }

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
    protected void recallMessage() {
        // After the withdraw, the returned group config is passed to the activity.
        IMMessageOperateUtil.withdrawMessage(chatActivity, message, new GroupInfoCallback() {
            @Override
            public void onCallback(IMUserGroup gConfig) {
                chatActivity.onGroupInfoChanged(gConfig);
            }
        });
    }

    /**
     * Text messages can be copied, and the copy goes through IMMessageOperateUtil.copyMessage.
     */
    @Override
    protected boolean isCopyEnabled() {
        return true;
    }
}
