/*
 * Renders a sent video message row and drives its upload state. bindMessage shows the thumbnail,
 * read indicator and status, starts the upload for CREATE messages, and turns stale or unexpected
 * states into FAIL. A resend runs from the status icon or a content tap through confirmResend,
 * sendIfMember and sendVideo to ChatActivity.uploadVideo, and the status moves to INPROGRESS in
 * memory and in storage first. initView wires the listeners once, and they act on the message and
 * messageFile from the latest bind. Forward and recall go through IMMessageOperateUtil, and recall
 * is offered only while isRecallEnabled allows it.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;

import java.io.File;

public class VideoSentMessageView extends AbstractMessageView implements MessageBindable {
    private ImageView statusIcon;
    private CommonImageView contentImage;
    private CommonImageView avatarView;
    private ChatActivity chatActivity;
    private View clickArea;
    /**
     * Read indicator, set up by the message itself on each bind.
     */
    private TextView readIconView;
    /**
     * Shown while the status is INPROGRESS and hidden in the other states.
     */
    private ProgressBar progressBar;
    private IMMessageFile messageFile;
    private String userName;

    public VideoSentMessageView(Context context) {
        super(context);
    }

    /**
     * Sends only while the activity reports the conversation as available; otherwise a toast is
     * shown and the status is left unchanged.
     */
    private void sendIfMember(){
        if(chatActivity.isConversationAvailable()){
            sendVideo();
        }else{
            CommonTools.showToast(context, "\u4f60\u5df2\u88ab\u79fb\u51fa\u7fa4\u804a\uff0c\u4e0d\u80fd\u53d1\u9001\u6d88\u606f\uff01", 2);
        }
    }

    /**
     * Status is set and stored as INPROGRESS and the progress bar is shown before the files are
     * checked, so an early return leaves the message INPROGRESS until bindMessage's five-minute
     * rule marks it FAIL.
     */
    private void sendVideo(){
        statusIcon.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        message.setStatus(IMMessage.Status.INPROGRESS);
        IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.INPROGRESS);
        //发送视频
        File file = new File(messageFile.getUrl());
        // A missing thumbnail stops the send like a missing video, since the upload needs it.
        File thumbFile = TextUtils.isEmpty(messageFile.getThumbnail()) ? null : new File(messageFile.getThumbnail());
        // getUrl is used as a local path; the video file must exist on disk, while the thumbnail
        // only needs a non-empty path.
        if(!file.exists() || thumbFile == null){
            CommonTools.showErrorToast(context, "\u89c6\u9891\u4e0d\u5b58\u5728\uff01");
            return;
        }
        chatActivity.uploadVideo(message,file, thumbFile);
    }

    /**
     * The positive button goes through sendIfMember, so the membership check also applies to
     * resends; the negative button only closes the dialog.
     */
    private void confirmResend(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("\u786e\u8ba4\u91cd\u65b0\u53d1\u9001?");
        builder.setPositiveButton("\u53d1\u9001", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendIfMember();
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Relies on the views from initView. Binding a CREATE message starts its upload right away;
     * sendVideo moves it to INPROGRESS, so later binds of the same message do not upload again.
     */
    @Override
    public void bindMessage(IMMessage msg, MessageAdapter adapter, int position) {
        this.message = msg;
        this.adapter = adapter;
        this.position = position;
        updateTimeLabel();
        message.initReadIconView(readIconView);
        userName = ImUserHelper.getNameByMobile(message.getFromId());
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
        IMMessage.Status status = message.getStatus();
        long msgTime = message.getTime();
        long currentTime = System.currentTimeMillis();
        // An upload still INPROGRESS more than 5 * 60 * 1000 = 300,000 ms after the message time
        // is treated as failed. For example, a message from 301 seconds ago is set to FAIL in
        // storage and in memory. The local status variable is updated as well.
        if (status == IMMessage.Status.INPROGRESS && currentTime - msgTime > 5 * 60 * 1000) {
            IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
            message.setStatus(IMMessage.Status.FAIL);
            status = IMMessage.Status.FAIL;
        }
        // Parsed before the switch because the CREATE branch calls sendVideo, which reads
        // messageFile.
        messageFile = JsonUtils.fromJson(message.getContent(), IMMessageFile.class);
        String thumbFilePath = messageFile.getThumbnail();
        // Source is chosen by prefix: empty gives the default image, a value starting with "http"
        // loads as a URL, and anything else loads as a local path.
        if(TextUtils.isEmpty(thumbFilePath)){
            contentImage.setImageResource(R.drawable.default_image2);
        }else if(thumbFilePath.startsWith("http")){
            contentImage.loadUrl(thumbFilePath);
        }else {
            contentImage.loadPath(thumbFilePath);
        }
        switch (status){
            case CREATE:
                sendVideo();
                break;
            case SUCCESS:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                break;
            case FAIL:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                break;
            case INPROGRESS:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                break;
            // SUSPEND and any unlisted status become FAIL in memory and in storage, and the
            // adapter is refreshed so the row is rebound showing the resend icon.
            case SUSPEND:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                message.setStatus(IMMessage.Status.FAIL);
                IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
                adapter.notifyDataSetChanged();
                break;
            default:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                message.setStatus(IMMessage.Status.FAIL);
                IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
                adapter.notifyDataSetChanged();
        }
        avatarView.initCache();
        avatarView.loadImage(IMMessageUtils.getSenderIcon(message));
    }

    @Override
    protected boolean isRecallEnabled() {
        // Recall is offered only while isOverWithdrawTime reports the message as not older than one
        // day.
        return !IMMessageOperateUtil.isOverWithdrawTime(message);
    }

    /**
     * Inflates the sent-video layout and wires the listeners once; views and listeners exist only
     * for an IMBaseActivity host.
     */
    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_sent_video, this);
        if(context instanceof IMBaseActivity){
            chatActivity = (ChatActivity) context;
            contentImage = findViewById(R.id.chatting_content_iv);
            statusIcon = findViewById(R.id.msg_status);
            avatarView = findViewById(R.id.iv_userhead);
            timeLabel = findViewById(R.id.timestamp);
            clickArea = findViewById(R.id.chatting_click_area);
            progressBar = findViewById(R.id.pb_sending);
            readIconView = findViewById(R.id.readIcon);

            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            if(message!=null){
                avatarView.setPhone(message.getFromId());
            }
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
            //为圆形头像添加点击事件
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile screen with the "NO_SEND" flag set and no sender id extra.
                    Intent intent = new Intent(chatActivity, UserInfoActivity.class);
                    intent.putExtra("NO_SEND", true);
                    chatActivity.startActivity(intent);
                }
            });
            //重发视频按钮
            statusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmResend();
                }
            });

            clickArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.getStatus() == IMMessage.Status.FAIL) {
                        confirmResend();
                    } else {
                        //播放视频
                        String fileUrl = messageFile.getUrl();
                        // An empty path and a file missing from disk both show the same toast and
                        // open nothing.
                        if (TextUtils.isEmpty(fileUrl)) {
                            CommonTools.showToast(context, "\u4e0d\u80fd\u8bc6\u522b\u7684\u89c6\u9891\uff01", 2);
                            return;
                        }
                        File file = new File(fileUrl);
                        if (!file.exists()) {
                            CommonTools.showToast(context, "\u4e0d\u80fd\u8bc6\u522b\u7684\u89c6\u9891\uff01", 2);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        FileIntentUtils.setIntentDataAndType(chatActivity, intent, "video/*", file);
                        chatActivity.startActivity(intent);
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
            DebugLog.logError("FileSentMessageView", "\u804a\u5929\u89c6\u56feview\u6ca1\u6709\u52a0\u8f7d\u5230ChatActivity\u4e2d");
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
        // Unlike the received-video row, forwarding is not gated on status here.
        IMMessageOperateUtil.startForward(chatActivity, message);
    }

    @Override
    protected void copyMessage() {

    }


    /**
     * Withdraws the message; the callback's IMUserGroup is handed to the activity so it can apply
     * the group change.
     */
    @Override
    protected void recallMessage() {
        IMMessageOperateUtil.withdrawMessage(chatActivity, message, new GroupInfoCallback() {
            @Override
            public void onCallback(IMUserGroup group) {
                chatActivity.onGroupInfoChanged(group);
            }
        });
    }

}
