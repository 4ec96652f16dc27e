/*
 * Renders a received video message row and sends taps to download or playback through the hosting
 * ChatActivity. initView inflates the layout, finds the child views and wires the listeners once.
 * bindMessage is then called for each row to fill in the sender initial, avatar, group name label,
 * thumbnail and status icon from an IMMessage whose content is parsed as IMMessageFile JSON. The
 * listeners read the message and messageFile fields from the latest bind, so they always act on
 * the row currently shown. Favorite, delete and forward go through IMMessageOperateUtil, copy and
 * recall do nothing, and recall is reported disabled.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;

public class VideoReceiveMessageView extends AbstractMessageView implements MessageBindable {
    private ImageView statusIcon;
    private CommonImageView contentImage;
    private CommonImageView avatarView;
    private TextView userIdView;
    private View clickArea;
    /**
     * Hosting activity that downloads, plays and inserts mentions; assigned in initView only when
     * the context is an IMBaseActivity.
     */
    private ChatActivity chatActivity;
    /**
     * Parsed from the message content on each bind and read later by the download and play
     * listeners.
     */
    private IMMessageFile messageFile;
    /**
     * Display name looked up from the sender id on each bind; used for the avatar text, the group
     * label and the avatar long-press.
     */
    private String userName;
    public VideoReceiveMessageView(Context context) {
        super(context);
    }

    /**
     * Confirm starts the download for the message and file bound at that moment; cancel has no
     * callback.
     */
    private void confirmDownload() {
        CommonTools.showConfirmCancelDialog(context, "\u63d0\u793a", "\u786e\u8ba4\u4e0b\u8f7d\u89c6\u9891?", "\u4e0b\u8f7d", "\u53d6\u6d88", false, new Runnable() {
            @Override
            public void run() {
                chatActivity.downloadVideo(message, messageFile);
            }
        }, null);
    }

    /**
     * Stores message, adapter and position for the listeners and menu actions, then refreshes
     * every child view; relies on the views found in initView.
     */
    @Override
    public void bindMessage(IMMessage msg, MessageAdapter adapter, int position) {
        this.message = msg;
        this.adapter = adapter;
        this.position = position;
        updateTimeLabel();
        userName = ImUserHelper.getNameByMobile(message.getFromId());
        // An empty or missing name shows "#"; otherwise the last character is shown, e.g. a name
        // of length 3 gives substring(2, 3); a one-character name is used as is.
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
        avatarView.setPhone(message.getFromId());
        avatarView.initCache();
        avatarView.loadImage(IMMessageUtils.getSenderIcon(message));
        IMMessage.Status status = message.getStatus();
        // The name label is set only for group chats; in other chats it keeps its previous text.
        if (message.getChatType() == IMMessage.ChatType.GroupChat) {
            userIdView.setText(userName);
        }
        messageFile = JsonUtils.fromJson(message.getContent(), IMMessageFile.class);
        String thumbFilePath = messageFile.getThumbnail();
        // With no stored thumbnail path a fresh GUID-named path under the conversation's thumbnail
        // directory is built; such a file normally does not exist, so the code below falls through
        // to the URL or the default image.
        if(TextUtils.isEmpty(thumbFilePath)){
            thumbFilePath = ImFilePaths.imMsgVideoThumbDir+File.separator+message.getConversationId()+File.separator+ StringUtils.generateGuid();
        }
        // Preference order: local thumbnail file, then thumbnail URL, then the default image.
        if(new File(thumbFilePath).exists()){
            contentImage.loadPath(thumbFilePath);
        }else {
            if(!TextUtils.isEmpty(messageFile.getThumbnailUrl())){
                contentImage.loadUrl(messageFile.getThumbnailUrl());
            }else {
                contentImage.setImageResource(R.drawable.default_image2);
            }
        }
        // Only FAIL shows the status icon, which also acts as the download button.
        switch (status){
            case CREATE:
                statusIcon.setVisibility(GONE);
                break;
            case SUCCESS:
                statusIcon.setVisibility(GONE);
                break;
            case FAIL:
                statusIcon.setVisibility(VISIBLE);
                break;
            case INPROGRESS:
                statusIcon.setVisibility(GONE);
                break;
            case SUSPEND:
                statusIcon.setVisibility(GONE);
                break;
            // Any unlisted status is set to FAIL in memory and in storage, and the adapter is
            // refreshed so the row is rebound and shows the FAIL icon.
            default:
                statusIcon.setVisibility(GONE);
                message.setStatus(IMMessage.Status.FAIL);
                IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the received-video layout into this view and wires the listeners once; bindMessage
     * later supplies the data they read.
     */
    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_received_video, this);
        // Views and listeners are set up only for an IMBaseActivity host; otherwise a toast and an
        // error log are emitted and the view fields stay null.
        if(context instanceof IMBaseActivity){
            chatActivity = (ChatActivity) context;
            contentImage = findViewById(R.id.chatting_content_iv);
            statusIcon = findViewById(R.id.msg_status);
            avatarView = findViewById(R.id.iv_userhead);
            timeLabel = findViewById(R.id.timestamp);
            userIdView = findViewById(R.id.tv_userid);
            clickArea = findViewById(R.id.chatting_click_area);

            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
            //为圆形头像添加点击事件
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the sender's profile, passing the sender id under the "mobile" extra.
                    Intent intent = new Intent(chatActivity, UserInfoActivity.class);
                    intent.putExtra("mobile", message.getFromId());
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

            //下载视频按钮
            statusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDownload();
                }
            });

            clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CREATE or FAIL asks to download, SUCCESS plays, and INPROGRESS or SUSPEND
                    // taps are ignored.
                    IMMessage.Status status = message.getStatus();
                    if (status == IMMessage.Status.CREATE || status == IMMessage.Status.FAIL) {
                        confirmDownload();
                    } else if (status == IMMessage.Status.SUCCESS) {
                        //播放视频
                        chatActivity.playVideo(messageFile);
                    }
                }
            });
            clickArea.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPopupMenu(clickArea);
                    return true;
                }
            });
        }else {
            CommonTools.showToast(context, "\u7cfb\u7edf\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff01", 2);
            DebugLog.logError("FileReceiveMessageView", "\u804a\u5929\u89c6\u56feview\u6ca1\u6709\u52a0\u8f7d\u5230ChatActivity\u4e2d");
        }
    }

    @Override
    protected void favoriteMessage() {
        IMMessageOperateUtil.addFavorite(chatActivity, message);
    }

    @Override
    protected void deleteMessage() {
        IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
    }

    @Override
    protected void forwardMessage() {
        // Forwarding needs status SUCCESS; any other status only shows an info toast.
        if(message.getStatus() != IMMessage.Status.SUCCESS){
            CommonTools.showInfoToast(context, "\u8bf7\u5148\u4e0b\u8f7d\u6587\u4ef6");
        }else {
            IMMessageOperateUtil.startForward(chatActivity, message);
        }
    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void recallMessage() {

    }

    /**
     * Recall is never offered for received videos.
     */
    @Override
    protected boolean isRecallEnabled() {
        return false;
    }
}
