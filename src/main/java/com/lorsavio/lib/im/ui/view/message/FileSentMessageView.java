/*
 * Renders an outgoing file message row in the chat list and drives its upload, cancel, resend,
 * download and open actions. initView inflates the row, resolves the host ChatActivity and wires
 * the click handlers once. bindMessage then stores the message, adapter and position, parses the
 * file JSON into fileMessage and sets the widgets from the message Status. The click handlers and
 * dialogs read the message and fileMessage fields left by the latest bindMessage call, so they
 * depend on bindMessage having run first. Each status change is written both to the in-memory
 * message and through IMMessageUtils.updateMessageStatus, and then the adapter is notified so the
 * row is bound again.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessage.Status;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;

import java.io.File;

public class FileSentMessageView extends AbstractMessageView implements MessageBindable {
    private TextView fileNameView, fileSizeView, fileStateView;
    private ImageView fileThumbnail, statusIcon;
    private LinearLayout fileContainer;
    private ProgressBar progressBar;
    private CommonImageView avatarView;

    private String userName;
    private TextView readIconView;

    /**
     * Set only when the context passes the IMBaseActivity check in initView; otherwise it stays
     * null and initView returns before any widget lookup or listener setup.
     */
    private ChatActivity chatActivity;

    /**
     * Parsed from the message content on each bindMessage call; the tap handler and the dialogs
     * use its url, name and local flag.
     */
    private IMMessageFile fileMessage;

    public FileSentMessageView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_sent_file, this);
        // Sending, progress refresh, downloads and cancellation all go through the host screen. On
        // a mismatch the user sees a toast, the error is logged, and the row is left without
        // widgets or listeners.
        if (context instanceof IMBaseActivity) {
            chatActivity = (ChatActivity) context;
        } else {
            CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
            DebugLog.logError("FileSentMessageView", "聊天视图view没有加载到ChatActivity中");
            return;
        }
        fileThumbnail = (ImageView) findViewById(R.id.file_thumbnail);
        progressBar = (ProgressBar) findViewById(R.id.post_progress);
        statusIcon = (ImageView) findViewById(R.id.msg_status);
        avatarView = (CommonImageView) findViewById(R.id.iv_userhead);
        timeLabel = (TextView) findViewById(R.id.timestamp);
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
        fileStateView = (TextView) findViewById(R.id.tv_file_state);
        fileContainer = (LinearLayout) findViewById(R.id.ll_file_container);
        LinearLayout fileinfo_layout = (LinearLayout) findViewById(R.id.fileinfo_layout);

        readIconView = findViewById(R.id.readIcon);

        avatarView.setCircularImage(true);
        avatarView.setDefaultImageResId(R.drawable.default_avatar);
        // If initView runs before any bindMessage call, message is null and the avatar phone is
        // not set here.
        if(message != null){
            avatarView.setPhone(message.getFromId());
        }
        avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user info screen with the NO_SEND extra set and no user identifier
                // attached.
                Intent it = new Intent(chatActivity, UserInfoActivity.class);
                it.putExtra("NO_SEND",true);
                chatActivity.startActivity(it);
            }
        });
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResendDialog();
            }
        });
        fileContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes a tap by status. FAIL offers a resend, INPROGRESS or SUSPEND offers
                // cancelling the upload, and SUCCESS opens or downloads the file. Any other
                // status, such as CREATE, does nothing.
                Status status = message.getStatus();
                if(status == Status.FAIL){
                    showResendDialog();
                }
                else if(status == Status.INPROGRESS || status == Status.SUSPEND){
                    showCancelUploadDialog();
                }
                else if(status == Status.SUCCESS){
                    // For a local file, url holds a path on the device; an empty path or a missing
                    // file only shows a toast. A file that is not local is offered through
                    // showDownloadDialog instead.
                    if (fileMessage.isFromLocal()) {
                        String localPath = fileMessage.getUrl();
                        if (TextUtils.isEmpty(localPath)) {
                            CommonTools.showToast(context,"不能识别的文件！",2);
                            return;
                        }
                        File file = new File(localPath);
                        if (!file.exists()) {
                            CommonTools.showToast(context,"不能识别的文件！",2);
                        } else {
                            Intent intent =FileOpenUtils.getOpenFileIntent(context,file);
                            // getOpenFileIntent may return null, and then the tap has no effect.
                            if(intent!=null){
                                chatActivity.startActivity(intent);
                            }
                        }
                    } else {
                        showDownloadDialog();
                    }
                }
            }
        });
        fileContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(fileContainer);
                return true;
            }
        });
        // Fixes the width of the file info box to the screen width divided by 1.68, truncated. On
        // a 1080 px wide screen that is 642 px.
        double fileinfo_laywidth = BaseApplication.getScreenWidth()/1.68;
        ViewGroup.LayoutParams linearParams = fileinfo_layout.getLayoutParams();
        linearParams.width = (int)fileinfo_laywidth;
        fileinfo_layout.setLayoutParams(linearParams);
    }

    @Override
    public void bindMessage(IMMessage message,MessageAdapter adapter, int position) {
        this.message = message;
        this.adapter = adapter;
        this.position = position;
        updateTimeLabel();
        message.initReadIconView(readIconView);
        // The avatar shows the last character of the sender's display name as text, or # when no
        // name is found. A one-character name is shown whole.
        userName = ImUserHelper.getNameByMobile(message.getFromId());

        if(TextUtils.isEmpty(userName)){
            avatarView.setText("#");
        }else{
            int userNameSize = userName.length();
            if(userNameSize>1){
                avatarView.setText(userName.substring(userNameSize-1,userNameSize));
            }else{
                avatarView.setText(userName);
            }
        }
        Status status = message.getStatus();
        long sendTime = message.getTime();
        long curTime = System.currentTimeMillis();
        // A message still INPROGRESS more than 300000 ms after its timestamp is marked failed in
        // storage and in memory before the widgets are set. If it was sent at T and is bound at T
        // plus 301000 ms it becomes FAIL; at T plus 299000 ms it stays INPROGRESS.
        if(status==Status.INPROGRESS&&curTime-sendTime>300000L){ // 如果超过5分钟
            IMMessageUtils.updateMessageStatus(context,message.getId(),Status.FAIL);
            message.setStatus(Status.FAIL);
            status = Status.FAIL;
        }
        String content = message.getContent();
        // The content is the JSON form of IMMessageFile; the name, size and url all come from it.
        fileMessage = JsonUtils.fromJson(content, IMMessageFile.class);
        String fileName = fileMessage.getName();
        fileNameView.setText(IMMessageFile.getShowName(fileName));
        fileSizeView.setText(fileMessage.getSize());
        switch (status) {
            // CREATE means the upload has not started yet, so binding the row starts it. The
            // status becomes INPROGRESS if sendFileMessage reports true; otherwise FAIL is stored.
            // The adapter refresh then binds the row again in its new state.
            case CREATE:
                File file = new File(fileMessage.getUrl());
                boolean async = chatActivity.sendFileMessage(message, file, progressBar, fileStateView);
                if (async) {
                    message.setStatus(Status.INPROGRESS);
                } else {
                    message.setStatus(Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context,message.getId(),Status.FAIL);
                }
                adapter.notifyDataSetChanged();
                break;
            // default covers every status not listed, INPROGRESS among them, and reattaches the
            // progress bar and state text to the running transfer. If refreshTransProgress reports
            // false, the message is marked FAIL and the list is refreshed.
            default:
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                async = chatActivity.refreshTransProgress(message, progressBar, fileStateView);
                if (!async) {
                    message.setStatus(Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context,message.getId(),Status.FAIL);
                    adapter.notifyDataSetChanged();
                }
                break;
            // SUSPEND reattaches in the same way, but first resets the bar to 0 and sets the
            // waiting-for-upload text.
            case SUSPEND:
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                fileStateView.setText("等待上传");
                progressBar.setProgress(0);
                async = chatActivity.refreshTransProgress(message, progressBar, fileStateView);
                if (!async) {
                    message.setStatus(Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context,message.getId(),Status.FAIL);
                    adapter.notifyDataSetChanged();
                }
                break;
            case SUCCESS:
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                fileStateView.setText("已发送");
                break;
            case FAIL:
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                fileStateView.setText("发送失败");
                break;
        }
        avatarView.initCache();
        avatarView.loadImage(IMMessageUtils.getSenderIcon(message));
    }

    /**
     * Returns true only when the conversation is available, the file exists and sendFileMessage
     * reports true. If sendFileMessage reports false, the status icon stays visible.
     */
    private boolean uploadFile(String filePath){
        // The checks run in order: conversation availability, then a non-empty path, then whether
        // the file exists. Each failure shows its own toast and returns false.
        if (chatActivity.isConversationAvailable()) {
            if(TextUtils.isEmpty(filePath)){
                CommonTools.showToast(context, "文件不存在！", 2);
                return false;
            }
            File file = new File(filePath);
            if (file.exists()) {
                chatActivity.putPendingMessage(message.getId(),message);
                boolean uploaded = chatActivity.sendFileMessage(message,file,progressBar,fileStateView);
                if(uploaded){
                    statusIcon.setVisibility(View.GONE);
                }else{
                    statusIcon.setVisibility(View.VISIBLE);
                }
                return uploaded;
            } else {
                CommonTools.showToast(context, "文件不存在！", 2);
            }
        } else {
            CommonTools.showToast(context, "你已被移出群聊，不能发送消息！", 2);
        }
        return false;
    }
    private void showCancelUploadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("确认取消上传?");
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming marks the message FAIL in memory and in storage, then cancels the
                // transfer by message id. The row is then bound again with the resend icon in
                // place of the progress bar.
                message.setStatus(IMMessage.Status.FAIL);
                String messageId = message.getId();
                IMMessageUtils.updateMessageStatus(context, messageId, Status.FAIL);
                chatActivity.cancelTransfer(messageId);
                adapter.notifyDataSetChanged();
            }
        });
        // This button only closes the dialog, and the upload keeps running.
        builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void showDownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("确认下载文件?");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String messageId = message.getId();
                // The status follows the result of downloadFile: INPROGRESS if the download
                // started, FAIL otherwise. It is saved in memory and in storage before the
                // refresh.
                boolean isOk = chatActivity.downloadFile(messageId,fileMessage,progressBar,fileStateView);
                if(isOk){
                    message.setStatus(Status.INPROGRESS);
                    IMMessageUtils.updateMessageStatus(context,messageId,Status.INPROGRESS);
                }else{
                    message.setStatus(Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context,messageId,Status.FAIL);
                }
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void showResendDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("确认重新发送?");
        builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The status moves to INPROGRESS only when uploadFile returns true. On false the
                // status is left unchanged, and uploadFile has already shown a toast or the status
                // icon.
                if(uploadFile(fileMessage.getUrl())){
                    message.setStatus(IMMessage.Status.INPROGRESS);
                    IMMessageUtils.updateMessageStatus(context,message.getId(),Status.INPROGRESS);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    protected boolean isRecallEnabled() {
        // Recall is offered only while IMMessageOperateUtil does not report the message as past
        // its withdraw time.
        return !IMMessageOperateUtil.isOverWithdrawTime(message);
    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void favoriteMessage() {
        IMMessageOperateUtil.addFavorite(chatActivity,message);
    }

    @Override
    protected void deleteMessage() {
        IMMessageOperateUtil.deleteMessage(chatActivity,message,adapter,position);
    }

    @Override
    protected void forwardMessage() {
        IMMessageOperateUtil.startForward(chatActivity,message);
    }

    @Override
    protected void recallMessage() {
        // After the withdraw, the group info passed back through the callback is handed to the
        // chat screen.
        IMMessageOperateUtil.withdrawMessage(chatActivity, message, new GroupInfoCallback() {
            @Override
            public void onCallback(IMUserGroup groupInfo) {
                chatActivity.onGroupInfoChanged(groupInfo);
            }
        });
    }
}
