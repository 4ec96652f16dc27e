/*
 * Runs file uploads and downloads for messages one at a time. Each transfer is stored in
 * transDataInfos under its message id and started at once when nothing is running; otherwise it is
 * marked SUSPEND and queued in pendingTransfers. The shared transCallback updates progress views,
 * saves the final message content or status, removes the entry, and on the main thread notifies
 * registered listeners and calls startNextTransfer. currentTransferringMessageId names the running
 * transfer and is null when idle. refreshTransUI swaps in new progress views for a transfer, and
 * setTransUIParam turns view updates off or on.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.net.bean.TransDataInfo;
import com.lorsavio.lib.net.okhttp.DownloadFileTask;
import com.lorsavio.lib.net.okhttp.LargeFileUploadTask;
import com.lorsavio.lib.net.okhttp.TransListener;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 多条消息传输统一管理
 */
public enum  IMMultiMsgTransMgr {
    INSTANCE;
    /** 传输任务信息列表 **/
    private Map<String, TransDataInfo> transDataInfos = new HashMap<>();
    /**
     * Listeners notified on the main thread after each success or cancel; register rejects nulls
     * and duplicates.
     */
    private List<TransListener> transListeners = new ArrayList<>();
    /**
     * FIFO queue of message ids waiting to run; an id whose info was removed is skipped when it is
     * polled.
     */
    private LinkedList<String> pendingTransfers = new LinkedList<>();
    /**
     * Id of the running transfer, or null when idle; a non-null value makes new sends and receives
     * queue instead of starting.
     */
    private String currentTransferringMessageId;
    /**
     * When false, progress is still recorded but the ProgressBar and percentage text are not
     * touched.
     */
    private boolean transUiEnabled = true;

    /**
     * Shared by every upload and download task and keyed by message id. Progress for an id not in
     * transDataInfos is ignored, while succ and cancel still update the stored message and advance
     * the queue.
     */
    private TransListener transCallback = new TransListener() {
        @Override
        public void transing(final String id, final int progress) {
            TransDataInfo data = transDataInfos.get(id);
            if (data != null) {
                // A repeated progress value is dropped, so the views change only when the
                // percentage does.
                if (data.getProgress() == progress) {
                    return;
                }
                data.setProgress(progress);
                if (transUiEnabled) {
                    final ProgressBar progressBar = data.getProgressBar();
                    if (progressBar != null) {
                        // The ProgressBar is set on the callback's thread, while the percentage
                        // text is posted to the main thread.
                        progressBar.setProgress(progress);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvProgress = data.getProgressNumView();
                            if (tvProgress != null) {
                                tvProgress.setText(progress + "%");
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void succ(final String id, final String path, int type, Object info) {
            TransDataInfo data = transDataInfos.get(id);
            int transType = 0;
            if (data != null) {
                transType = data.getType();
            }
            IMMessage message = IMMessageUtils.getMessageById(id);
            IMMessageFile fileMsg = null;
            if (message != null) {
                message.setStatus(IMMessage.Status.SUCCESS);
                fileMsg = JsonUtils.fromJson(message.getContent(), IMMessageFile.class);
                // Only downloads store the saved path as the URL and set linkDelete, so deleting
                // the message later also deletes the file. Both directions mark the content as
                // local and the status as SUCCESS.
                if (type == TransDataInfo.TYPE_RECV) {
                    fileMsg.setUrl(path);
                    fileMsg.setLinkDelete(true);
                }
                fileMsg.setFromLocal(true);
                message.setContent(JsonUtils.toJsonString(fileMsg));
                DbOperations.insertReplace(message); // 保存消息
            }
            // The entry is removed before listeners run, so contains() is already false for this
            // id when they are notified.
            transDataInfos.remove(id);
            final IMMessageFile fileMsg1 = fileMsg;
            final int transType1 = transType;
            // Listeners get the type from the stored info (0 if it was already gone) instead of
            // the type argument, and the updated file content, which is null when the message row
            // was not found.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TransListener listener : transListeners) {
                        listener.succ(id, path, transType1, fileMsg1);
                    }
                    // 开始下一个消息的传输
                    startNextTransfer();
                }
            });
        }

        @Override
        public void cancel(final String id) {
            // A cancelled transfer is saved as FAIL.
            IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, id, IMMessage.Status.FAIL);
            transDataInfos.remove(id);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TransListener listener : transListeners) {
                        listener.cancel(id);
                    }
                    // 开始下一个消息的传输
                    startNextTransfer();
                }
            });
        }
    };
    /**
     * Main-looper handler for listener callbacks and percentage text.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls the queue until it finds an entry with a task, starts it, marks it INPROGRESS and
     * records it as current. Ids whose info was removed, or with no task, are skipped by
     * recursing; an empty queue resets the current id to null so the next send or receive starts
     * directly.
     */
    private synchronized void startNextTransfer() {
        // 继续传输下一个
        if (pendingTransfers.size() <= 0) {
            Log.d("IMMultiMsgTransMgr", "无待传输消息");
            currentTransferringMessageId = null;
            return;
        }
        String imid = pendingTransfers.poll();
        TransDataInfo transDataInfo = transDataInfos.get(imid);
        if (transDataInfo != null) {
            Log.d("IMMultiMsgTransMgr", "准备传输消息:" + imid);
            if (transDataInfo.getType() == TransDataInfo.TYPE_SEND) {
                LargeFileUploadTask uploader = transDataInfo.getPost();
                if (uploader != null) {
                    uploader.execute();
                    currentTransferringMessageId = imid;
                    // 更新为进行中
                    IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, imid, IMMessage.Status.INPROGRESS);
                    return;
                }
            } else {
                DownloadFileTask downloader = transDataInfo.getDownload();
                if (downloader != null) {
                    downloader.execute();
                    currentTransferringMessageId = imid;
                    // 更新为进行中
                    IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, imid, IMMessage.Status.INPROGRESS);
                    return;
                }
            }
        }
        // 尝试递归再查找下一个
        startNextTransfer();
    }

    public synchronized void cancelTransMsg(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        // A running transfer is stopped through its task; a queued one is only taken out of the
        // queue, so its stored status stays as it was. Either way the info entry is dropped here.
        TransDataInfo data = transDataInfos.get(msgId);
        if (data != null) {
            // 当前进行中的
            if (msgId.equals(currentTransferringMessageId)) {
                if (data.getType() == TransDataInfo.TYPE_SEND) {
                    LargeFileUploadTask uploader = data.getPost();
                    if (uploader != null) {
                        uploader.cancelUpload();
                    }
                } else {
                    DownloadFileTask downloader = data.getDownload();
                    if (downloader != null) {
                        downloader.cancelDownload();
                    }
                }
            } else {
                pendingTransfers.remove(msgId);
            }

            transDataInfos.remove(msgId);
        }
    }

    public synchronized boolean contains(String messageId) {
        return transDataInfos.containsKey(messageId);
    }

    /**
     * Returns 0 for an id that is not transferring, the same value as a transfer that has not
     * started.
     */
    public synchronized int getSendingMsgProgress(String msgId) {
        TransDataInfo data = transDataInfos.get(msgId);
        if (data != null) {
            return data.getProgress();
        }
        return 0;
    }

    /**
     * 接收消息（下载文件）
     * @param messageId
     */
    public synchronized void recvMessage(String messageId, String saveDir, String fileName, String url, ProgressBar progressBar, TextView tvProgress) {
        // Empty ids and ids already registered are ignored, so a repeated request does not start a
        // second download.
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        if (transDataInfos.containsKey(messageId)) {
            return;
        }
        // Download entries get no views here; refreshTransUI attaches them later.
        DownloadFileTask downloadFileTask = new DownloadFileTask(messageId, saveDir, fileName, url, transCallback);
        TransDataInfo data = new TransDataInfo();
        data.setId(messageId);
        data.setProgress(0);
        data.setType(TransDataInfo.TYPE_RECV);
        data.setDownload(downloadFileTask);
        transDataInfos.put(messageId, data);
        if (currentTransferringMessageId == null) {
            downloadFileTask.execute();
            currentTransferringMessageId = messageId;
        } else {
            // 更新为悬挂状态
            IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, messageId, IMMessage.Status.SUSPEND);
            // tvProgress must be non-null when the download has to wait.
            tvProgress.setText("等待下载");
            pendingTransfers.add(messageId);
        }
    }

    /**
     * 重新绑定传输进度控件
     * @param messageId
     * @param progressBar
     * @param tvProgress
     */
    public synchronized boolean refreshTransUI(String messageId, ProgressBar progressBar, TextView tvProgress) {
        // Attaches new views to a transfer still in progress; returns false when the id is not
        // transferring.
        TransDataInfo data = transDataInfos.get(messageId);
        if (data != null) {
            if (data.getProgressBar() == progressBar) {
                Log.d("IMMultiMsgTransMgr", "不用刷新ProgressBar:" + messageId);
            } else {
                data.setProgressBar(progressBar);
                Log.d("IMMultiMsgTransMgr", "刷新ProgressBar:" + messageId);
            }
            if (data.getProgressNumView() == tvProgress) {
                Log.d("IMMultiMsgTransMgr", "不用刷新ProgressNumView:" + messageId);
            } else {
                data.setProgressNumView(tvProgress);
                Log.d("IMMultiMsgTransMgr", "刷新ProgressNumView:" + messageId);
            }
            return true;
        }

        return false;
    }

    public synchronized void register(TransListener callback) {
        if (callback != null && !transListeners.contains(callback)) {
            transListeners.add(callback);
        }
    }

    /**
     * Ignores empty ids, ids already registered and a null client. imClient builds the upload
     * task; when another transfer is running the message is queued and marked SUSPEND, and
     * tvProgress must be non-null for the waiting text.
     */
    public synchronized void sendMessage(Context context, ImClientCommandImpl imClient, IMMessage message, File file, ProgressBar progressBar, TextView tvProgress) {
        String messageId = message.getId();
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        if (transDataInfos.containsKey(messageId)) {
            return;
        }
        if (imClient != null) {
            TransDataInfo transDataInfo = new TransDataInfo();
            transDataInfo.setId(messageId);
            transDataInfo.setProgress(0);
            transDataInfo.setProgressBar(progressBar);
            transDataInfo.setProgressNumView(tvProgress);
            LargeFileUploadTask task = imClient.sendFileMessage(context, message, file, messageId, transCallback);
            transDataInfo.setPost(task);
            transDataInfos.put(messageId, transDataInfo);
            if (currentTransferringMessageId == null) {
                // Starts only when idle; the running id holds others back until the callback calls
                // startNextTransfer.
                task.execute();
                currentTransferringMessageId = messageId;
            } else {
                // 更新为悬挂状态
                IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, messageId, IMMessage.Status.SUSPEND);
                tvProgress.setText("等待上传");
                pendingTransfers.add(messageId);
            }
        }
    }

    /**
     * 设置传输UI参数
     * @param uiEnabled UI是否需要回调
     * @param forceClearView 是否需要清除UI组件
     */
    public synchronized void setTransUIParam(boolean uiEnabled, boolean forceClearView) {
        // Turning the UI off with forceClearView drops every view held by the transfers, so
        // refreshTransUI is needed to attach views again after re-enabling.
        this.transUiEnabled = uiEnabled;
        if (!uiEnabled && forceClearView) {
            for (TransDataInfo data : transDataInfos.values()) {
                data.setProgressBar(null);
                data.setProgressNumView(null);
            }
        }
    }

    public synchronized void unRegister(TransListener callback) {
        if (callback != null) {
            transListeners.remove(callback);
        }
    }
}
