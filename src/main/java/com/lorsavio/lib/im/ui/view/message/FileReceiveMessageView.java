/*
 * Chat row for a file sent by someone else, driving its download through the hosting ChatActivity.
 * bindMessage parses the message content as JSON into an IMMessageFile, fills in the sender avatar
 * and file fields, and sets the progress and status widgets from the message status. Taps on the
 * file area follow the status: CREATE or FAIL offers a download, INPROGRESS or SUSPEND offers to
 * cancel, and SUCCESS opens the local file. Each status change is set on the in-memory message,
 * written through IMMessageUtils.updateMessageStatus, then shown by notifyDataSetChanged.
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
import com.lorsavio.lib.im.entity.IMMessageFile;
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

public class FileReceiveMessageView extends AbstractMessageView implements MessageBindable {
    private CommonImageView avatar;
    private ImageView thumbnail;
    private TextView userIdText;
    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView fileNameText;
    private TextView fileSizeText;
    private TextView fileStateText;
    private LinearLayout fileContainer;
    /**
     * Set from the context in initView; every download, cancel, navigation and menu action goes
     * through it.
     */
    private ChatActivity chatActivity;
    /**
     * Parsed from the message content on each bind; the dialogs and click handlers read it, so
     * they rely on bindMessage having run.
     */
    private IMMessageFile fileMessage;
    /**
     * Kept from the last bind, so the avatar long-press uses the name of the sender now shown.
     */
    private String displayName;

    public FileReceiveMessageView(Context context) {
        super(context);
    }

    /**
     * Confirming marks the message FAIL in memory and in storage before asking the activity to
     * stop the transfer, so the row rebinds as a failed download that the file area or status icon
     * can start again; the other button only dismisses.
     */
    private void showCancelDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("确认取消下载?");
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                message.setStatus(IMMessage.Status.FAIL);
                String messageId = message.getId();
                IMMessageUtils.updateMessageStatus(context, messageId, IMMessage.Status.FAIL);
                chatActivity.cancelTransfer(messageId);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Confirming hands the message id, the parsed file, and this row's progress bar and state text
     * to the activity, which updates those widgets during the download.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ask);
        builder.setTitle("确认下载文件?");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String messageId = message.getId();
                // A true result moves the message to INPROGRESS and registers it as pending with
                // the activity; false marks it FAIL at once. In either case the adapter refresh
                // rebinds the row for the new status.
                if (chatActivity.downloadFile(messageId, fileMessage, progressBar, fileStateText)) {
                    message.setStatus(IMMessage.Status.INPROGRESS);
                    IMMessageUtils.updateMessageStatus(context, messageId, IMMessage.Status.INPROGRESS);
                    chatActivity.putPendingMessage(messageId, message);
                } else {
                    message.setStatus(IMMessage.Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context, messageId, IMMessage.Status.FAIL);
                }

                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    @Override
    public void bindMessage(final IMMessage message, MessageAdapter adapter, int position) {
        this.message = message;
        // These must be set before updateTimeLabel, which reads them.
        this.adapter = adapter;this.position = position;

        updateTimeLabel();

        // The avatar shows one character: "#" when no name is found for the sender id, otherwise
        // the name's last character, e.g. a length-3 name gives substring(2, 3).
        displayName = ImUserHelper.getNameByMobile(message.getFromId());
        if(TextUtils.isEmpty(displayName)) {
            avatar.setText("#");
        } else {
            int length = displayName.length();
            if(length > 1) {
                avatar.setText(displayName.substring(length-1, length));
            } else {
                avatar.setText(displayName);
            }
        }
        // The sender id is also set as the avatar's phone before the cache is set up and the icon
        // is loaded.
        avatar.setPhone(message.getFromId());
        avatar.initCache();

        avatar.loadImage(IMMessageUtils.getSenderIcon(message));
        final IMMessage.Status status = message.getStatus();
        // The sender name label is written only for group chats; for other chat types its text is
        // left untouched here.
        if(message.getChatType() == IMMessage.ChatType.GroupChat) {
            userIdText.setText(displayName);
        }
        // The content must parse as IMMessageFile JSON; its url is later read as a local path when
        // the file is opened.
        fileMessage = JsonUtils.fromJson(message.getContent(), IMMessageFile.class);
        String fileMes = fileMessage.getName();
        fileNameText.setText(IMMessageFile.getShowName(fileMes));
        fileSizeText.setText(fileMessage.getSize());
        // CREATE, SUCCESS and FAIL only set widgets. SUSPEND and every other status, INPROGRESS
        // included, show the progress bar and ask the activity to attach this row's widgets to a
        // running transfer.
        switch (status) {
            case CREATE:
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                fileStateText.setText("未下载");
                break;
            case SUCCESS:
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                fileStateText.setText("已下载");
                break;
            case SUSPEND:
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                fileStateText.setText("等待下载");
                progressBar.setProgress(0);
                // SUSPEND first resets the bar to 0 and shows its waiting label. If the activity
                // reports false, the message is stored as FAIL and the refresh rebinds the row
                // into the FAIL branch.
                if (!chatActivity.refreshTransProgress(message, progressBar, fileStateText)) {
                    message.setStatus(IMMessage.Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                if (!chatActivity.refreshTransProgress(message, progressBar, fileStateText)) {
                    message.setStatus(IMMessage.Status.FAIL);
                    IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.FAIL);
                    adapter.notifyDataSetChanged();
                }
                break;
            // FAIL shows the status icon, and tapping it offers the download again.
            case FAIL:
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                fileStateText.setText("下载失败");
                break;
        }
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.row_received_file, this);
        if(context instanceof IMBaseActivity) {
            chatActivity =(ChatActivity)context;
        } else {
            CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
            DebugLog.logError("FileReceiveMessageView", "聊天视图view没有加载到ChatActivity中");
            return;
        }

        thumbnail = (ImageView) findViewById(R.id.file_thumbnail);
        progressBar = (ProgressBar) findViewById(R.id.post_progress);
        statusIcon = (ImageView) findViewById(R.id.msg_status);
        avatar = (CommonImageView) findViewById(R.id.iv_userhead);
        timeLabel = (TextView) findViewById(R.id.timestamp);
        userIdText = (TextView) findViewById(R.id.tv_userid);
        fileNameText = (TextView) findViewById(R.id.tv_file_name);
        fileSizeText = (TextView) findViewById(R.id.tv_file_size);
        fileStateText = (TextView) findViewById(R.id.tv_file_state);
        fileContainer = (LinearLayout) findViewById(R.id.ll_file_container);
        LinearLayout fileInfoLayout = (LinearLayout)findViewById(R.id.fileinfo_layout);

        avatar.setCircularImage(true);
        avatar.setDefaultImageResId(R.drawable.default_avatar);
        avatar.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sender's profile, passing the sender id under the "mobile" extra.
                Intent i = new Intent(chatActivity, UserInfoActivity.class);
                i.putExtra("mobile", message.getFromId());
                chatActivity.startActivity(i);
            }
        });
        avatar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes the bound sender's display name to the activity's insertAtUser.
                chatActivity.insertAtUser(displayName);
                return true;
            }
        });

        statusIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDownloadDialog();
            }
        });

        fileContainer.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The status is read when the tap happens, so a change stored by a dialog already
                // applies to the next tap.
                IMMessage.Status status = message.getStatus();
                //根据文件当前状态进行显示
                if (status == IMMessage.Status.CREATE || status == IMMessage.Status.FAIL) {
                    showDownloadDialog();
                } else if (status == IMMessage.Status.INPROGRESS || status == IMMessage.Status.SUSPEND) {
                    showCancelDownloadDialog();
                } else if (status == IMMessage.Status.SUCCESS) {
                    // A downloaded file is opened from the url field, used as a local path. An
                    // empty value or a missing file only shows a toast, and a null intent from
                    // FileOpenUtils does nothing.
                    String fileUrl = fileMessage.getUrl();
                    if (TextUtils.isEmpty(fileUrl)) {
                        CommonTools.showToast(context, "不能识别的文件！", 2);
                        return;
                    }
                    File file = new File(fileUrl);
                    if (!file.exists()) {
                        CommonTools.showToast(context, "不能识别的文件！", 2);
                        return;
                    }
                    Intent openIntent = FileOpenUtils.getOpenFileIntent(context, file);
                    if (openIntent != null){
                        chatActivity.startActivity(openIntent);
                    }
                }
            }
        });

        // 长按点击选项
        fileContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showPopupMenu(fileContainer);
                return true;
            }
        });

        // The file info block is sized to the screen width divided by 1.68, truncated: a
        // 1080-pixel screen gives 642.
        int width = BaseApplication.getScreenWidth();
        ViewGroup.LayoutParams params = fileInfoLayout.getLayoutParams();
        params.width = (int)(width / 1.68);
        fileInfoLayout.setLayoutParams(params);
    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void favoriteMessage() {
        IMMessageOperateUtil.addFavorite(chatActivity, message);
    }

    @Override
    protected void deleteMessage() {
        // Deletion also passes the adapter and this row's position to IMMessageOperateUtil.
        IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
    }

    @Override
    protected void forwardMessage() {
        // Forwarding is refused with a warning toast until the file has downloaded.
        if(message.getStatus() != IMMessage.Status.SUCCESS) {
            CommonTools.showWarningToast(context, "请先下载文件");
            return;
        }
        IMMessageOperateUtil.startForward(chatActivity, message);
    }
    @Override
    protected void recallMessage(){

    }
    @Override
    protected boolean isRecallEnabled() {
        return false;
    }
}
