/*
 * Runs a one-to-one or group chat screen. It reads the conversation from the launching intent,
 * pages messages from the local database into a list adapter, and asks the server for older
 * history once local pages run out. Outgoing text, voice, image, video, file and location messages
 * are appended to messages, kept in pendingMessages by id, saved with DbOperations and handed to
 * imClient or the shared transfer manager; the callbacks onSendResult, succ and cancel look them
 * up by id to change their status. Hold-to-talk recording is driven by longPressHandler,
 * recordHandler and an AudioRecorder running on a pool thread, while the proximity sensor switches
 * playback between speaker and earpiece. onCreate and onNewIntent both end in loadConversation,
 * which binds views once and then loads the first page, and loadedCount must grow with every
 * message added so the next page offset stays correct.
 */
package com.lorsavio.lib.im.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.FileExplorerActivity;
import com.lorsavio.lib.component.activity.VideoCaptureActivity;
import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.component.util.GlideEngine;
import com.lorsavio.lib.component.util.RefreshHeaderHelper;
import com.lorsavio.lib.component.view.ContextMenuView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.component.watermark.WatermarkHelper;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.entity.ImRemindInfo;
import com.lorsavio.lib.im.entity.ParseResult;
import com.lorsavio.lib.im.handler.AudioPlayerHandler;
import com.lorsavio.lib.im.handler.AudioRecorder;
import com.lorsavio.lib.im.handler.RecordCallback;
import com.lorsavio.lib.im.ui.adapter.ExpressionAdapter;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.ui.adapter.ViewListPagerAdapter;
import com.lorsavio.lib.im.ui.view.PasteEditText;
import com.lorsavio.lib.im.ui.view.message.MessageViewFactory;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.IMMultiMsgTransMgr;
import com.lorsavio.lib.im.utils.ResultParseUtil;
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.lib.im.utils.audio.VoicePlaySpeexClickListener;
import com.lorsavio.lib.net.bean.TransDataInfo;
import com.lorsavio.lib.net.okhttp.TransListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.lib.tool.util.RunnableTask;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 聊天界面
 */
public class ChatActivity extends IMBaseActivity
        implements OnClickListener, SensorEventListener, TransListener {
    /**
     * Held by onSensorChanged so the comparison with audioMode and the update of it run one event
     * at a time.
     */
    private final Object sensorLock = new Object();

    /**
     * Static, so createVideoThumb and flushCacheTask can read it; it is set from the intent in
     * loadConversation and set to null in onDestroy.
     */
    public static String currentConversationId;
    /**
     * Main-thread handler used for delayed UI steps: opening panels after the keyboard hides and
     * selecting the unread row after a reload.
     */
    private final Handler mainHandler = new Handler();
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * Shared transfer manager; this activity registers itself as the TransListener in onCreate and
     * unregisters in finishWithAnimation and onDestroy, and each lifecycle step sets its UI flags
     * through setTransUIParam.
     */
    private final IMMultiMsgTransMgr transMgr = IMMultiMsgTransMgr.INSTANCE;

    // ---------------------------- view ------------------------------
    private TopBar topBar;
    /**
     * Banner showing "name@了你" when an @-mention of the current user is found; tapping it runs
     * scrollToUnread.
     */
    private TextView unreadRemindView;
    private View recordingContainer;   // 录音中
    private TextView recordingHint;
    private ListView messageListView;   //消息列表
    private PasteEditText inputEditText; // 文字输入框
    private RelativeLayout inputBarLayout;
    private ImageView emoticonsNormalButton;     // 表情按钮（切换表情窗体）
    private ImageView emoticonsCheckedButton;
    private ImageView micImage;          // 录音的音量图像
    /**
     * Fourteen mic-level frames filled in initView; recordHandler message 1 picks one by index 0
     * to 13.
     */
    private Drawable[] recordAnimDrawables;

    private Button moreButton;             // 点击加号按钮弹出的 更多视图 界面
    private LinearLayout faceContainer;    // 表情窗体
    private LinearLayout buttonContainer;

    private ViewPager facePager;         // 表情页
    private View keyboardModeButton;   // 输入模式切换到键盘按钮
    private View voiceModeButton;
    private View sendButton;      // 发送消息按钮
    private TextView pressToSpeakButton;
    private View moreLayout;            // 更多视图界面
    private SmartRefreshLayout refreshLayout;     // 下拉刷新容器
    // ---------------------------- view ------------------------------

    /**
     * 界面变量定义
     */
    private String myMobile;
    private InputMethodManager inputMethodManager;
    /**
     * Backing list of messageAdapter, oldest first: history pages are inserted at index 0 and new
     * messages appended. loadConversation replaces this reference, so a new adapter is built on
     * the new list each time.
     */
    private List<IMMessage> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private File cameraFile;           // 拍照生成的图片
    /**
     * Number of rows counted as loaded; it is the offset for the next 20-row local page, so each
     * append or prepend must add to it or the next page would start at the wrong row.
     */
    private int loadedCount = 0;             // 已加载的消息条数
    /**
     * Cleared when a server history page brings fewer than 20 rows; both the pull-down refresh and
     * the automatic refresh at the top check it.
     */
    private boolean hasMoreHistory = true;
    /**
     * Messages whose send or transfer has not finished, keyed by message id, so callbacks that
     * only report an id can reach the object shown in the list and change its status.
     */
    private Map<String, IMMessage> pendingMessages = new HashMap<>(); // 待发送、发送中 的消息
    /**
     * True while a history load runs; both refresh paths refuse to start another one meanwhile.
     */
    private boolean loadingHistory;
    // 避免重进与离线消息的重复插入
    private HashSet<String> loadedMessageIds;
    /**
     * Per-conversation image directory, built on first use by getImageCacheDir.
     */
    private String cacheDirPath;

    // -------------------------- 变量定义 --------------------------
    private int atInsertPosition;
    /**
     * Distance, counted from the end of the list, to the row holding the @-mention; scrollToUnread
     * selects messages.size() minus this value.
     */
    private int unreadOffset;
    /**
     * loadedCount at the time the mention was found; scrollToUnread adds loadedCount minus this
     * base to unreadOffset, because each newer message pushes the mention one row further from the
     * end.
     */
    private int unreadBaseCount;
    /**
     * Created anew in startRecording for each recording and still null if no recording has started
     * yet; finishRecording checks for that.
     */
    private AudioRecorder audioRecorder = null;
    private File voiceFile;        // 录制的语音文件
    /**
     * Press times from elapsedRealtime; a release less than 300 ms after the press cancels the
     * delayed start of recording.
     */
    private long pressStartTime;
    private long pressEndTime;

    /**
     * True from startRecording until finishRecording; only then does finger movement change the
     * cancel hint.
     */
    private boolean recordingActive = false;
    /**
     * True while the remaining-seconds countdown is shown, so updateRecordHint does not overwrite
     * the countdown text.
     */
    private boolean recordCountdownActive = false;
    /**
     * Cleared when the countdown reaches zero and sends the clip itself; the following finger
     * release then only resets state through message 3 and sets it back to true.
     */
    private boolean recordReady = true;
    /**
     * Read by the recorder callback when recording ends: true keeps the file and calls
     * finishVoiceSend, false deletes it.
     */
    private boolean sendRecordedVoice = false;
    /**
     * Built by sendVoice and uploaded by sendPendingVoice, which sets it back to null;
     * finishVoiceSend waits until it is non-null.
     */
    private IMMessage voiceMessage;
    /**
     * Loaded in loadConversation and changed by the group membership callbacks; while false, new
     * messages are stored with FAIL status and not passed to imClient.
     */
    private boolean conversationAvailable = true;
    /**
     * Last audio mode applied by onSensorChanged; it starts at 0, the value of
     * AudioManager.MODE_NORMAL, which initView also sets.
     */
    private int audioMode = 0;

    /**
     * Keys "ee_1" to "ee_35" built in initView and split over the two emoji pages.
     */
    private List<String> expressionCodes;

    private IMMessage.ChatType chatType;      //聊天类型
    /**
     * Used as toId of outgoing messages; in a Chat it is also used to look up the peer and fill
     * targetGuid.
     */
    private String associatedId;             //群组 ID 或者 对方手机号码
    /**
     * Set only for ChatType.Chat when the peer is found by mobile number; it is the history query
     * target and the sender compared in read receipts.
     */
    private String targetGuid;               //对方guid

    /**
     * Both limits apply only while maxVideoBytes is above zero; onCreate sets it to 50 * 1024 *
     * 1024 = 52,428,800 bytes.
     */
    private int maxVideoMb = 50;
    private int maxVideoBytes;

    /**
     * 录音状态处理：音量图像、倒计时、状态复位、发送语音
     */
    private final Handler recordHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Message codes: 1 updates the mic frame, 2 is one countdown tick, 3 resets recording
            // state, 4 uploads the pending voice message. The handler is passed to AudioRecorder
            // in startRecording, and code 2 also re-posts itself.
            switch (msg.what) {
                case 1:
                    // Buckets arg1 into frame indexes: up to 200 gives 0, up to 600 gives 1, then
                    // steps of 600 to 1200 and of 1200 to 13200, and anything above gives 13. For
                    // example 5000 falls in the range 4800 to 6000 and picks frame 6.
                    int img = msg.arg1;
                    int resId = 0;
                    if (img <= 200.0D) {
                        resId = 0;
                    } else if (img <= 600.0D) {
                        resId = 1;
                    } else if (img <= 1200.0D) {
                        resId = 2;
                    } else if (img <= 2400.0D) {
                        resId = 3;
                    } else if (img <= 3600.0D) {
                        resId = 4;
                    } else if (img <= 4800.0D) {
                        resId = 5;
                    } else if (img <= 6000.0D) {
                        resId = 6;
                    } else if (img <= 7200.0D) {
                        resId = 7;
                    } else if (img <= 8400.0D) {
                        resId = 8;
                    } else if (img <= 9600.0D) {
                        resId = 9;
                    } else if (img <= 10800.0D) {
                        resId = 10;
                    } else if (img <= 12000.0D) {
                        resId = 11;
                    } else if (img <= 13200.0D) {
                        resId = 12;
                    } else {
                        resId = 13;
                    }

                    micImage.setImageDrawable(recordAnimDrawables[resId]);
                    break;
                case 2:
                    // arg1 is the seconds still allowed. Each tick shows it and posts the next
                    // tick one second later with arg1 minus one, so starting from 3 the hint shows
                    // 3, 2 and 1, and the tick with 0 ends the recording.
                    int remainingTime = msg.arg1;
                    DebugLog.logInfo("ChatActivity", "remainingTime:" + remainingTime);
                    if (remainingTime > 0) {
                        recordCountdownActive = true;
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        recordingHint.setText("还可以说" + remainingTime + "秒");
                        remainingTime--;
                        Message msg3 = new Message();
                        msg3.arg1 = remainingTime;
                        msg3.what = 2;
                        recordHandler.sendMessageDelayed(msg3, 1000L);
                    } else if (remainingTime == 0) {
                        // At zero the clip is stopped and sent as 60 seconds long; recordReady is
                        // set to false so the finger's later release takes the reset branch
                        // instead of sending a second time.
                        recordReady = false;
                        pressToSpeakButton.setPressed(false);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (audioRecorder.isRecording()) {
                            // 正在录音，停止录音
                            sendRecordedVoice = true;
                            audioRecorder.setRecording(false);
                            sendVoice(voiceFile, 60.0F);
                        }
                    }
                    break;
                case 3:
                    DebugLog.logInfo("ChatActivity", "MESSAGE_REVERTSTATUS");
                    // Removing queued ticks stops a countdown left over from the last clip from
                    // cutting off the next recording.
                    recordCountdownActive = false;
                    recordReady = true;
                    recordHandler.removeMessages(2);
                    break;
                case 4:
                    // Posted by finishVoiceSend once voiceMessage exists, so the upload runs on
                    // the main thread.
                    sendPendingVoice();
            }

            return true;
        }
    });

    /**
     * 按住说话
     */
    private class PressToSpeakSpeexListen implements View.OnTouchListener {

        /**
         * On press, asks for the microphone permission and then schedules startRecording 300 ms
         * later; moving updates the cancel hint; on release, a short press cancels, a not-ready
         * state resets, and otherwise finishRecording decides whether to send.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (MotionEvent.ACTION_DOWN == event.getAction()) {
                String[] permissions =
                        new String[]{Manifest.permission.RECORD_AUDIO};
                PermissionUtil.requestPermissions(ChatActivity.this, permissions, "录音权限被禁止后无法正常使用语音功能,是否继续申请权限", new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the callback, so recording starts only if the
                        // permission is actually held when it runs.
                        if (EasyPermissions.hasPermissions(ChatActivity.this, permissions)) {
                            pressStartTime = SystemClock.elapsedRealtime();
                            pressToSpeakButton.setPressed(true);
                            // The 300 ms delay defines a long press; a release before it removes
                            // message 0, so startRecording never runs.
                            longPressHandler.sendEmptyMessageDelayed(0, 300L);
                        }
                    }
                });
                return true;
            } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                if (recordingActive) {
                    // y is relative to the button, so a negative value means the finger has slid
                    // above it.
                    updateRecordHint(event.getY());
                }
                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                pressEndTime = SystemClock.elapsedRealtime();
                pressToSpeakButton.setPressed(false);
                // Under 300 ms: the pending start is removed and the method returns before any
                // recording flag is touched.
                if (pressEndTime - pressStartTime < 300L) {
                    longPressHandler.removeMessages(0);
                    logDebug("按住时长太短");
                    return true;
                } else if (!recordReady) {
                    // 未就绪，点击录音失效
                    longPressHandler.removeMessages(0);
                    // The countdown already sent this clip, so message 3 only resets the flags and
                    // removes pending ticks.
                    recordHandler.sendEmptyMessage(3);
                    logDebug("isRecordReady==false,请稍后点击");
                } else {
                    // Released above the button (y below 0) discards the clip; anywhere else sends
                    // it.
                    finishRecording(event.getY());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Posted with what 0 by the press handler and removed on a short release; handling it starts
     * recording.
     */
    private Handler longPressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            startRecording();
            return true;
        }
    });

    /**
     * Run on a pool thread from onResume: drops this conversation's entry from the shared
     * notification map, cancels that notification, and marks the conversation read for targetGuid.
     */
    private Runnable flushCacheTask = new Runnable() {
        @Override
        public void run() {
            Integer notificationId = NotificationHelper.notificationIdMap.get(currentConversationId);
            if (notificationId != null) {
                NotificationHelper.notificationIdMap.remove(currentConversationId);
                NotificationHelper.cancelNotification(ChatActivity.this, notificationId);
            }

            IMConversationUtils.markConversationRead(targetGuid, currentConversationId);
        }

    };

    /**
     * Stops any playing voice, shows the recording overlay and starts an AudioRecorder on a pool
     * thread writing to a new file. The recorder's callback runs when recording ends and uses
     * sendRecordedVoice to either hand over to finishVoiceSend or delete the file.
     */
    private void startRecording() {
        recordingActive = true;
        scrollToBottom();

        VoicePlaySpeexClickListener.onRecordStart(ChatActivity.this);

        if (AudioPlayerHandler.getInstance().isPlaying()) {
            AudioPlayerHandler.getInstance().stop();
        }

        recordingContainer.setVisibility(View.VISIBLE);
        recordingHint.setText(getString(R.string.move_up_to_cancel));
        recordingHint.setBackgroundColor(Color.TRANSPARENT);

        // One file per recording, named by a new GUID, under this conversation's audio directory.
        voiceFile = new File(ImFilePaths.imMsgAudioDir + File.separator + currentConversationId, StringUtils.generateGuid());
        FileUtil.createFile(voiceFile);
        String audioRecordFilePath = voiceFile.getAbsolutePath();

        audioRecorder = new AudioRecorder(audioRecordFilePath, recordHandler, new RecordCallback() {
            @Override
            public void callback(Object result) {
                DebugLog.logInfo("ChatActivity", "audio#in callback:" + sendRecordedVoice);
                if (sendRecordedVoice) {
                    finishVoiceSend();
                } else {
                    FileUtil.deleteFile(voiceFile);
                }
            }
        });

        // Cleared before the recorder thread starts, so the callback discards the file unless
        // finishRecording or the countdown sets it to true later.
        sendRecordedVoice = false;
        audioRecorder.setRecording(true);
        DebugLog.logInfo("ChatActivity", "audio#audio record thread starts");
        // Recording runs off the main thread; it ends when setRecording(false) is called from the
        // touch or countdown code.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(audioRecorder);
    }

    /**
     * With the countdown showing, the hint is left as it is; otherwise a finger above the button
     * (y below 0) shows the release-to-cancel text on its warning background.
     */
    private void updateRecordHint(float y) {
        if (!recordCountdownActive) {
            if (y < 0) {
                recordingHint.setText(getString(R.string.release_to_cancel));
                recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
            } else {
                recordingHint.setText(getString(R.string.move_up_to_cancel));
                recordingHint.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Called from the recorder callback after a clip that is meant to be sent ends.
     */
    private void finishVoiceSend() {
        DebugLog.logInfo("ChatActivity", "audio#send record finish message");
        // Same 0.5 s threshold as finishRecording, which shows a toast and never calls sendVoice
        // for such clips, so only the file is left to remove here.
        if (audioRecorder.getRecordTime() < 0.5F) {
            FileUtil.deleteFile(voiceFile);
        } else {
            // Blocks the calling thread, polling every 500 ms, until sendVoice has created
            // voiceMessage or the voice file is gone. Message 4 then uploads it from the main thread.
            while (voiceMessage == null && voiceFile != null && voiceFile.exists()) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            recordHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Ends a hold: resets countdown state, hides the overlay and stops the recorder, then sends
     * through sendVoice if the finger was released on or below the button and the clip lasted at
     * least 0.5 s. Clips from 0.5 s to 1 s are rounded up to 1 s, so 0.7 becomes 1.0, while 3.8
     * stays 3.8 and is stored as 3 by sendVoice.
     */
    private void finishRecording(float y) {
        recordingActive = false;
        recordHandler.sendEmptyMessage(3);
        recordingContainer.setVisibility(View.INVISIBLE);
        if (y < 0.0F) {
            sendRecordedVoice = false;
        } else {
            sendRecordedVoice = true;
        }

        // Null when no recording has ever started in this activity, for example a release right
        // after the 300 ms start.
        if (audioRecorder == null) {
            return;
        }

        // False when the countdown already stopped and sent the clip, so nothing is sent twice.
        if (audioRecorder.isRecording()) {//判断是否真正录制
            audioRecorder.setRecording(false);
            if (sendRecordedVoice) {
                float duration = audioRecorder.getRecordTime();
                if (duration < 0.5F) {
                    CommonTools.showToast(ChatActivity.this, "录音时间太短！", 2);
                    logDebug("录音时间太短");
                } else {
                    if (duration < 1.0F) {
                        duration = 1.0F;
                    }

                    sendVoice(voiceFile, duration);
                }
            }
        }

        VoicePlaySpeexClickListener.onRecordStop(this);
    }

    /**
     * Back first closes the more/emoji panel if it is open and only leaves the screen on a press
     * with the panel closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (moreLayout.getVisibility() == View.VISIBLE) {
                hideMorePanel();
            } else {
                finishWithAnimation();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hides the soft keyboard and returns the input method's result, or false when the window's
     * soft input state is hidden or nothing has focus; callers use true to wait 300 ms before
     * opening a panel.
     */
    private boolean hideKeyboard2() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null) {
            return inputMethodManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return false;
    }

    public static boolean isAtMessage(IMMessage message) {
        String content = message.getContent();
        return IMMessage.Type.TEXT == message.getType()
            && !TextUtils.isEmpty(content)
            && content.contains("@" + BaseApplication.getUserName());
    }

    /**
     * Reads chatType, associatedId and conversationId from the intent; Enum.valueOf throws when
     * the chatType extra is missing or not a known name. Views are bound once, listeners on every
     * call, and the first page is loaded on a background task before the adapter is built on the
     * UI thread.
     */
    private void loadConversation() {
        chatType = IMMessage.ChatType.valueOf(getIntent().getStringExtra("chatType"));
        associatedId = getIntent().getStringExtra("associatedId");
        currentConversationId = getIntent().getStringExtra("conversationId");

        if (chatType == IMMessage.ChatType.Chat) {
            IMUser user = ImUserHelper.getUserByMobile(associatedId);
            if (user != null) {
                targetGuid = user.getGuid();
            }
        }

        // Views exist already when onNewIntent calls this, so only the first call binds them.
        if (messageListView == null) {
            initView();
        }
        setupListeners();

        new RunnableTask(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread: the availability flag and the first page of 20 rows at
                // offset loadedCount, which is 0 after onCreate and onNewIntent.
                conversationAvailable = IMConversationUtils.isConversationAvailable(currentConversationId);
                DebugLog.logInfo("ChatActivity", "isAvailable:" + conversationAvailable + "conversationId:" + currentConversationId);
                messages = IMMessageUtils.getMessagesPage(currentConversationId, 20, loadedCount);

                // Records the ids of this first page so onReceiveUnreadMessage can drop batches
                // the page already holds.
                loadedMessageIds.clear();
                for (IMMessage message : messages) {
                    loadedMessageIds.add(message.getId());
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is needed because messages was just replaced with the
                        // page's list object.
                        messageAdapter = new MessageAdapter(ChatActivity.this, messages);
                        messageListView.setAdapter(messageAdapter);

                        loadedCount +=messages.size();

                        int count = messageListView.getCount();
                        if (count > 0) {
                            messageListView.setSelection(count - 1);
                        }

                        notifyUnreadChanged(new UnreadNumChangeEvent());
                        // Runs on the UI thread after the list is shown, so the banner can be set
                        // directly.
                        checkAtMention();
                    }
                });
            }
        }).execute();
    }

    /**
     * Scans up to 1000 messages of the conversation from offset 0 and stops at the first @-mention
     * of the current user that has no remind record yet and whose sender is known. Storing the
     * remind record means each mention shows the banner once. Example: 50 rows with the match at
     * index 47 gives unreadOffset 50 - 47 = 3.
     */
    private void checkAtMention() {
        List<IMMessage> list = IMMessageUtils.getMessagesPage(currentConversationId, 1000, 0);
        for (int index = 0; index < list.size(); index++) {
            IMMessage msg = list.get(index);
            if (isAtMessage(msg) && !ImRemindInfo.existsRemindInfo(currentConversationId, msg.getId())) {
                IMUser user = ImUserHelper.getUserByMobile(msg.getFromId());
                if (user != null) {
                    unreadOffset = list.size()-index;
                    unreadBaseCount = loadedCount;

                    ImRemindInfo.insertRemindInfo(currentConversationId, msg.getId());

                    unreadRemindView.setText(user.getName() + "@了你");
                    unreadRemindView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    //                                         消息滚动
    // -----------------------------------------------------------------------------------------
    private void scrollToBottom() {
        // Called when recording starts so the newest rows stay in view; any exception from the
        // list is caught and printed.
        try {
            if (messageListView != null && messageAdapter != null) {
                messageListView.setSelection(messageAdapter.getCount() + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a loaded page; a null or empty list means nothing was added.
     */
    private interface IMessageLoadListener {
        void onLoaded(List<IMMessage> list);
    }

    /**
     * Loads the next older page and inserts it at the head of messages. Selecting the page's last
     * row keeps the row that sat just above the old top in view, e.g. 20 rows loaded selects index
     * 19. The refresh header is closed and loadingHistory cleared in every case the listener is
     * called.
     */
    private void loadMoreHistory() {
        loadingHistory = true;
        loadLocalMessages(new IMessageLoadListener() {
            @Override
            public void onLoaded(List<IMMessage> list) {
                if (list != null && !list.isEmpty()) {
                    messages.addAll(0, list);

                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    // 保持滚动位置
                    messageListView.setSelection(list.size() - 1);
                    loadedCount +=list.size();
                }

                refreshLayout.finishRefresh();
                loadingHistory = false;
            }
        });
    }

    /**
     * Reads 20 rows at offset loadedCount on a pool thread. An empty page passes control to
     * loadRemoteMessages; otherwise the listener gets the rows on the main thread after 300 ms
     * through the list view's post.
     */
    private void loadLocalMessages(final IMessageLoadListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<IMMessage> msgList = IMMessageUtils.getMessagesPage(currentConversationId,20, loadedCount);

                //本地没有更多消息，从服务端下载
                if (msgList.isEmpty()) {
                    loadRemoteMessages(listener);
                } else if (listener != null) {
                    messageListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(msgList);
                        }
                    }, 300L);
                }
            }
        });
    }

    /**
     * Asks the server for history older than the oldest message held. One leading CMD message is
     * skipped for the timestamp, so [CMD, text at t1, ...] uses t1; a list holding only a CMD
     * message or no messages uses the current network time. Parsing moves to a pool thread, and
     * the parser's after-runnable hands null to the listener.
     */
    private void loadRemoteMessages(final IMessageLoadListener listener) {
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(final String result) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        parseHistoryResult(result, listener);
                    }
                });
            }
        });

        parser.setAfterRunnable(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded(null);
                }
            }
        });

        // Peer chats are queried by the peer's guid, groups by the group id.
        String targetId = chatType == IMMessage.ChatType.Chat ? targetGuid : associatedId;

        long startTime = TimeUtil.getNetTimeMillis();
        // 取本地最旧一条消息的时间
        // 去掉cmd消息
        if (!messages.isEmpty()) {
            IMMessage message = messages.get(0);
            if (IMMessage.Type.CMD == message.getType()) {
                if (messages.size() > 1) {
                    startTime = messages.get(1).getNetTime();
                }
            } else {
                startTime = message.getNetTime();
            }
        }

        imClient.queryHistoryMessages(ChatActivity.this, targetId, chatType.getRemarkNum(), startTime, parser);
    }

    /**
     * Parses one server page. Fewer than 20 rows marks the end of history; null results and CMD
     * messages are dropped, and each kept message is inserted at index 0, reversing the server's
     * order. Kept messages are saved with insertReplace and handed to the listener on the main
     * thread, which prepends them to the list.
     */
    private void parseHistoryResult(String result, IMessageLoadListener listener) {
        List<JSONObject> serverList = JsonUtils.parseObjectList(result);
        if (serverList.size() < 20) {
            // 已经拉完，不再发起新请求
            hasMoreHistory = false;
        }

        if (serverList.isEmpty()) {
            if (listener != null) {
                messageListView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(null);
                    }
                });
            }
            return;
        }

        // This local list hides the field of the same name; the field is changed only by the
        // listener.
        List<IMMessage> messages = new ArrayList<>();
        for (JSONObject json : serverList) {
            ParseResult parseResult = ResultParseUtil.parseMessage(json,
                    null, null, currentConversationId, chatType, null, true);
            if (parseResult == null) {
                continue;
            }

            IMMessage.Type messageType = parseResult.getType();
            if (IMMessage.Type.CMD == messageType) {
                continue;
            }

            IMMessage message = parseResult.getMessage();
            if (message != null) {
                messages.add(0, message);
            }
        }

        if (!messages.isEmpty()) {
            DbOperations.insertReplaceList(messages);
        }

        if (listener != null) {
            messageListView.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(messages);
                }
            });
        }
    }

    // -----------------------------------------------------------------------------------------
    //                                         输入相关
    // -----------------------------------------------------------------------------------------
    private void hideMorePanel() {
        // Closes the keyboard and every panel and restores the unchecked emoji button; the back
        // key and any touch on the message list use it.
        hideKeyboard2();
        moreLayout.setVisibility(View.GONE);
        emoticonsNormalButton.setVisibility(View.VISIBLE);
        emoticonsCheckedButton.setVisibility(View.INVISIBLE);
        faceContainer.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.GONE);
    }

    /**
     * Plus button: a closed panel opens on the button grid, an open panel showing emoji switches
     * to the button grid, and an open panel already showing buttons closes.
     */
    private void toggleEmoticonPanel() {
        if (moreLayout.getVisibility() == View.GONE) {
            hideKeyboard2();
            moreLayout.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
        } else {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);
                emoticonsNormalButton.setVisibility(View.VISIBLE);
                emoticonsCheckedButton.setVisibility(View.INVISIBLE);
            } else {
                moreLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Run when the input box is tapped: jumps to the last row and closes an open panel.
     */
    private void hideMoreAndScroll() {
        messageListView.setSelection(messageListView.getCount() - 1);
        if (moreLayout.getVisibility() == View.VISIBLE) {
            moreLayout.setVisibility(View.GONE);
            emoticonsNormalButton.setVisibility(View.VISIBLE);
            emoticonsCheckedButton.setVisibility(View.INVISIBLE);
        }
    }

    // -----------------------------------------------------------------------------------------
    //                                         发送消息
    // -----------------------------------------------------------------------------------------
    private void sendText(String content) {
        // An empty string is ignored. The message starts as INPROGRESS, or FAIL when the
        // conversation is unavailable, is added to the list and to pendingMessages, saved, and
        // only sent when available.
        if (content.length() > 0) {
            IMMessage message = new IMMessage();

            String msgId = StringUtils.generateGuid();
            message.setId(msgId);
            long current = TimeUtil.getNetTimeMillis();
            message.setTime(current);
            message.setNetTime(current);
            message.setChatType(chatType);
            message.setContent(content);

            message.setFromId(myMobile);
            message.setToId(associatedId);
            message.setUnread(false);
            message.setUnread_send(true);
            message.setDirect(IMMessage.Direct.SEND);
            message.setConversationId(currentConversationId);
            if (conversationAvailable) {
                message.setStatus(IMMessage.Status.INPROGRESS);
            } else {
                message.setStatus(IMMessage.Status.FAIL);
            }

            messages.add(message);
            pendingMessages.put(msgId, message);

            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }

            loadedCount++;
            messageListView.setSelection(messageListView.getCount() - 1);
            // Clearing the box fires the TextWatcher, which swaps the send button back to the plus
            // button.
            inputEditText.setText("");

            DbOperations.insertReplace(message);
            // 更新会话列表
            IMConversationUtils.updateConversationTime(this, currentConversationId);

            if (conversationAvailable) {
                // No attachments; the id passed here is what onSendResult uses to find the message
                // in pendingMessages.
                imClient.sendMediaMessage(this, message, null, msgId,null,null);
            }
        }
    }

    /**
     * Missing files are ignored. The content is JSON with the absolute path under "name";
     * createMessage adds and stores the message, and the file goes up as the single attachment.
     */
    private void sendImageFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // 图片文件发送，需要在msg的content中，包含文件地址
        JSONObject json = new JSONObject();
        json.put("name", file.getAbsolutePath());
        IMMessage message = createMessage(IMMessage.Type.IMAGE, json.toJSONString(), null);

        if (conversationAvailable && message != null) {
            File[] attach = { file };
            imClient.sendMediaMessage(this, message, attach, message.getId(),null,null);
        }
    }

    /**
     * Builds and stores a VOICE message whose content holds the file path under "name" and the
     * whole seconds under "time", so 3.8 s becomes 3. Nothing is uploaded here: message 4 from
     * finishVoiceSend later calls sendPendingVoice. A null or missing file sets voiceMessage to
     * null.
     */
    private void sendVoice(File file, float time) {
        if (file == null || !file.exists()) {
            voiceMessage = null;
            return;
        }

        String msgId = StringUtils.generateGuid();
        // Every recording gets a new voiceMessage object with a fresh id.
        voiceMessage = new IMMessage();
        voiceMessage.setId(msgId);

        long current = TimeUtil.getNetTimeMillis();
        voiceMessage.setTime(current);
        voiceMessage.setNetTime(current);
        voiceMessage.setChatType(chatType);
        voiceMessage.setType(IMMessage.Type.VOICE);
        JSONObject json = new JSONObject();
        json.put("name", file.getAbsolutePath());
        json.put("time", (int) time);
        voiceMessage.setContent(json.toJSONString());

        voiceMessage.setFromId(myMobile);
        voiceMessage.setToId(associatedId);
        voiceMessage.setUnread(false);
        voiceMessage.setUnread_send(true);
        voiceMessage.setDirect(IMMessage.Direct.SEND);
        voiceMessage.setConversationId(currentConversationId);
        if (conversationAvailable) {
            voiceMessage.setStatus(IMMessage.Status.INPROGRESS);
        } else {
            voiceMessage.setStatus(IMMessage.Status.FAIL);
        }

        messages.add(voiceMessage);
        pendingMessages.put(msgId, voiceMessage);
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }

        loadedCount++;
        messageListView.setSelection(messageListView.getCount() - 1);

        DbOperations.insertReplace(voiceMessage);
        // 更新会话列表
        IMConversationUtils.updateConversationTime(this, currentConversationId);
    }

    /**
     * Uploads voiceMessage with the current voiceFile as attachment and sets voiceMessage to null,
     * so the next recording waits for its own message.
     */
    private void sendPendingVoice() {
        if (voiceMessage != null && conversationAvailable) {
            File[] file = { voiceFile };
            imClient.sendMediaMessage(this, voiceMessage, file, voiceMessage.getId(),null,null);
            voiceMessage = null;
        }
    }

    /**
     * Voice mode: hides the keyboard, the text box and the panel, and shows the hold-to-talk and
     * plus buttons.
     */
    private void showVoiceInput() {
        hideKeyboard2();
        inputBarLayout.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.VISIBLE);

        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        pressToSpeakButton.setVisibility(View.VISIBLE);

        emoticonsNormalButton.setVisibility(View.VISIBLE);
        emoticonsCheckedButton.setVisibility(View.INVISIBLE);

        buttonContainer.setVisibility(View.VISIBLE);
        faceContainer.setVisibility(View.GONE);
    }

    /**
     * Text mode: shows the text box, focuses it and opens the keyboard; the send button replaces
     * the plus button only when the box already holds text.
     */
    private void showKeyboardInput() {
        inputBarLayout.setVisibility(View.VISIBLE);
        moreLayout.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.VISIBLE);
        inputEditText.requestFocus();
        pressToSpeakButton.setVisibility(View.GONE);

        if (TextUtils.isEmpty(inputEditText.getText())) {
            moreButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputEditText, 0);
    }

    /**
     * Applies the watermark, wires the top bar, sets the title and sets up pull-down history
     * loading and list touch handling. loadConversation calls it on every load, so listeners are
     * set again each time.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        View rootView = findViewById(R.id.root_layout);
        topBar = findViewById(R.id.top_bar);

        WatermarkHelper.applyWatermark(this, rootView, 0xFFF2F0EB);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                Intent intent = new Intent(ChatActivity.this, GroupDetailsActivity.class);
                intent.putExtra("chatType", chatType.name());
                intent.putExtra("associatedId", associatedId);
                intent.putExtra("available", conversationAvailable);
                intent.putExtra("conversationId", currentConversationId);
                // The details screen answers on request code 17 in onActivityResult.
                startActivityForResult(intent, 17);
            }
        });

        emoticonsNormalButton.setOnClickListener(this);
        emoticonsCheckedButton.setOnClickListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String title;
        // A peer chat uses the peer's name and a group its title with member count; if that is
        // empty the stored conversation name is used.
        if (chatType == IMMessage.ChatType.Chat) {
            title = ImUserHelper.getNameByMobile(associatedId);
        } else {
            title = IMGroupHelper.getGroupTitleWithCount(ChatActivity.this, associatedId);
        }

        if (StringUtils.isEmpty(title)) {
            IMConversation conversation = IMConversationUtils.getConversationById(currentConversationId);
            if (conversation != null) {
                title = conversation.getName();
            }
        }

        topBar.setTitle(title);

        refreshLayout = findViewById(R.id.panel_refresh);
        // Only pull-down is enabled; it loads older history.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableOverScrollBounce(false);
        RefreshHeaderHelper.setupRefreshHeader(this, refreshLayout, 0.4f);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A load already running or no more history: the header is closed 300 ms later
                // without loading.
                if (loadingHistory || !hasMoreHistory) {
                    // 已经在刷新，或者没有更多历史消息，直接回弹头部
                    topBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                        }
                    }, 300);
                    return;
                }

                loadMoreHistory();
            }
        });

        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 列表已经滚到顶部了
                    if (view.getFirstVisiblePosition() == 0 && !loadingHistory && hasMoreHistory) {
                        // 再确认一下第一条完全露出（view.getChildAt(0).getTop() == 0）
                        View first = view.getChildAt(0);
                        if (first != null && first.getTop() == 0) {
                            // 程序触发刷新动画
                            refreshLayout.autoRefresh(0, 150, 1f);
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        messageListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returning false lets the list still handle the touch and scroll.
                    hideMorePanel();
                }
                return false;
            }
        });
    }

    /**
     * Replaces the first message with the given id by newMsg in place; when no id matches, newMsg
     * is appended instead. A null id does nothing.
     */
    private void replaceMessage(String msgId, IMMessage newMsg) {
        if (msgId ==null) return;

        IMMessage target = null;
        for (int i = 0; i < messages.size(); i++) {
            IMMessage m = messages.get(i);
            if (m.getId().equals(msgId)) {
                messages.set(i, newMsg);
                target = m;
                break;
            }
        }

        if (target == null) {
            // 本地未找到，就直接添加
            messages.add(newMsg);
        }
    }

    /**
     * Cancels the transfers of pending FILE messages only, then empties the whole map, so later
     * callbacks for any cleared id find nothing and change no status.
     */
    private void cancelFileTransfers() {
        for (IMMessage msg : pendingMessages.values()) {
            IMMessage.Type type = msg.getType();
            if (type == IMMessage.Type.FILE) {
                transMgr.cancelTransMsg(msg.getId());
            }
        }

        pendingMessages.clear();
    }

    /**
     * Checks the chosen path, its existence and a 20 * 1024 * 1024 = 20,971,520 byte limit, then
     * stores a FILE message in CREATE status. Nothing is sent here; sendFileMessage starts the
     * transfer and needs a row's progress bar and label.
     */
    private void handleFileResult(Intent data) {
        if (data == null) {
            return;
        }

        String path = data.getStringExtra("RESULT_SELECTFILEPATH");
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            CommonTools.showToast(this,"选择的文件不存在！", 2);
            return;
        }

        long maxFileLength = 20 * 1024 * 1024;
        if (file.length() > maxFileLength) {
            CommonTools.showToast(this, "文件大小不能超过20M！", 2);
            return;
        }

        IMMessageFile fileInfo = new IMMessageFile();
        fileInfo.setName(file.getName());
        fileInfo.setUrl(file.getPath());
        fileInfo.setSize(FileUtil.formatFileSize(file.length()));
        fileInfo.setFromLocal(true);
        IMMessage msg = createMessage(IMMessage.Type.FILE, JsonUtils.toJsonString(fileInfo), IMMessage.Status.CREATE);
        if (msg == null) {
            CommonTools.showToast(this, "发生未知问题，请联系管理员！", 2);
        }
    }

    /**
     * Shared builder for outgoing media messages: new GUID id, network time, sender and receiver,
     * INPROGRESS or FAIL by availability, with a non-null status argument taking precedence. It
     * adds the message to the list and pendingMessages, saves it and updates the conversation
     * time; it returns null only when messages is null.
     */
    private IMMessage createMessage(IMMessage.Type type, String content, IMMessage.Status status) {
        IMMessage message = new IMMessage();

        String msgId = StringUtils.generateGuid();
        message.setId(msgId);
        long current = TimeUtil.getNetTimeMillis();
        message.setTime(current);
        message.setNetTime(current);
        message.setChatType(chatType);
        message.setType(type);
        message.setContent(content);

        message.setFromId(myMobile);
        message.setToId(associatedId);
        message.setUnread(false);
        message.setUnread_send(true);
        message.setDirect(IMMessage.Direct.SEND);
        message.setConversationId(currentConversationId);

        if (conversationAvailable) {
            message.setStatus(IMMessage.Status.INPROGRESS);
        } else {
            message.setStatus(IMMessage.Status.FAIL);
        }

        if (status != null) {
            message.setStatus(status);
        }

        final List<IMMessage> list = messages;
        if (list != null) {
            list.add(message);
            pendingMessages.put(msgId, message);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }

            loadedCount++;
            messageListView.setSelection(messageListView.getCount() - 1);

            DbOperations.insertReplace(message);

            // 更新会话列表
            IMConversationUtils.updateConversationTime(this, currentConversationId);
            return message;
        }

        return null;
    }

    // -----------------------------------------------------------------------------------------
    //                                         媒体选取
    // -----------------------------------------------------------------------------------------
    public static File createVideoThumb(Context context, int videoId, ContentResolver resolver, String videoFilePath) {
        // A negative videoId reads the thumbnail by file path, otherwise by media id through the
        // resolver; if both give nothing, a frame is taken from the file at 65 x 72 dp. Returns
        // null without a bitmap; otherwise saves it at quality 90 under this conversation's
        // thumbnail directory with a GUID name.
        Bitmap bitmap;
        if (videoId < 0) {
            // 拍摄视频
            bitmap = FileUtil.getVideoThumbnailByPath(context, videoFilePath);
        } else {
            // 本地视频文件
            bitmap = FileUtil.getVideoThumbnailById(context, resolver, videoId);
        }

        if (bitmap == null) {
            // 备用方案，直接从视频文件生成
            bitmap = FileUtil.getVideoFrameThumbnail(videoFilePath, DensityUtils.dpToPx(context, 65.0F), DensityUtils.dpToPx(context, 72.0F), 1);
        }

        if (bitmap == null) {
            return null;
        }

        String thumbFilePath = ImFilePaths.imMsgVideoThumbDir + File.separator + currentConversationId + File.separator + StringUtils.generateGuid();
        File file = new File(thumbFilePath);
        ImageHelper.saveBitmapToFile(bitmap, file, 90);
        return file;
    }

    /**
     * Item 0 opens the gallery picker; item 1 starts capture, whose result returns as request 22.
     */
    private void showVideoMenu() {
        ContextMenuView menuView = new ContextMenuView(this);
        menuView.setTitle("添加视频");
        menuView.addItem("选择本地视频");
        menuView.addItem("拍摄");
        menuView.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
            @Override
            public void action(int position, String menuItem) {
                if (position == 0) {
                    pickLocalVideo();
                } else if (position == 1) {
                    Intent intent = new Intent(ChatActivity.this, VideoCaptureActivity.class);
                    startActivityForResult(intent, 22);
                }
            }
        });
        menuView.show(ChatActivity.this);
    }

    /**
     * Single-video gallery pick. On Android Q and later the path is resolved from the media URI,
     * earlier versions use the real path. Missing files and files above maxVideoBytes are
     * rejected, and the message is built with a path-based thumbnail (id -1) in CREATE status.
     */
    private void pickLocalVideo() {
        PictureSelector.create(ChatActivity.this)
                .openGallery(PictureMimeType.ofVideo())// 只选视频
                .imageEngine(GlideEngine.getInstance()) // 图片加载引擎
                .theme(R.style.picture_WeChat_style) // 主题样式
                .isCamera(false) // 不显示拍照按钮
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // 屏幕方向
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(true) //单选
                .isAndroidQTransform(false) // 不做 Android Q 沙盒拷贝
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (!result.isEmpty()) {
                            LocalMedia media = result.get(0);
                            String filePath;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Uri uri = Uri.parse(media.getPath());
                                filePath = PictureFileUtils.getPath(ChatActivity.this, uri);
                            } else {
                                filePath = media.getRealPath();
                            }

                            if (TextUtils.isEmpty(filePath)) {
                                showErrorToast("视频获取异常");
                                return;
                            }

                            File file = new File(filePath);
                            if (!file.exists()) {
                                showErrorToast("视频获取异常");
                                return ;
                            }

                            long size = file.length();

                            if (maxVideoBytes > 0 && size > maxVideoBytes) {
                                showErrorToast("视频大小不能超过" + maxVideoMb + "M！");
                                return ;
                            }

                            File thumb = createVideoThumb(ChatActivity.this, -1, null, filePath);
                            IMMessageFile fileInfo = new IMMessageFile();
                            fileInfo.setName(file.getName());
                            fileInfo.setUrl(file.getPath());
                            if (thumb != null) {
                                fileInfo.setThumbnail(thumb.getPath());
                            }

                            IMMessage msg = createMessage(IMMessage.Type.VIDEO, JsonUtils.toJsonString(fileInfo), IMMessage.Status.CREATE);
                            if (msg == null) {
                                showErrorToast("视频发送失败！");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Turns a returned video URI into a file. A file URI is used directly; a content URI is
     * queried for the DATA, MIME_TYPE, SIZE and _ID columns, and the cursor is closed on each exit
     * path. The extension and MIME type must pass isVideoFormat and the size must fit
     * maxVideoBytes before a VIDEO message in CREATE status is created.
     */
    private void handleVideoResult(@NonNull Intent data) {
        Uri uri = data.getData();

        if (DebugLog.enabled) {
            DebugLog.logDebug("ChatActivity", "uri:" + uri);
        }

        if (uri == null) {
            showErrorToast("视频文件不存在！");
            return;
        }

        String filePath;
        String type = null;
        long size;
        File file;
        int videoId = -1;

        ContentResolver resolver = null;
        if (FileUtil.isFileUri(URI.create(uri.toString()))) {
            file = new File(URI.create(uri.toString()));
            if (!file.exists()) {
                showErrorToast("视频文件不存在！");
                return ;
            }

            filePath = file.getPath();
            size = file.length();
        } else {
            resolver = getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                // 视频格式不标准
                showErrorToast("视频格式不标准！");
                return ;
            }

            boolean hasRow = cursor.moveToFirst();
            int column = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (!hasRow || column < 0) {
                cursor.close();
                showErrorToast("视频格式不标准！");
                return ;
            }

            filePath = cursor.getString(column);
            if (filePath == null) {
                showErrorToast("视频文件不存在！");
                cursor.close();
                return ;
            }
            file = new File(filePath);
            if (!file.exists()) {
                showErrorToast("视频文件不存在！");
                cursor.close();
                return ;
            }

            column = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            if (column >= 0) {
                type = cursor.getString(column);
            }

            column = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            if (column < 0) {
                // Without a SIZE column the size is taken from the file itself.
                size = file.length();
            } else {
                size = cursor.getLong(column);
            }

            column = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            if (column >= 0) {
                videoId = cursor.getInt(column);
            }

            cursor.close();
        }

        String ext = FileUtil.getFileExtension(filePath);
        if (DebugLog.enabled) {
            DebugLog.logDebug("ChatActivity", "filePath:" + filePath);
            DebugLog.logDebug("ChatActivity", "文件类型后缀:" + ext);
            DebugLog.logDebug("ChatActivity", "MIME_TYPE:" + type);
            DebugLog.logDebug("ChatActivity", "size:" + size);
            DebugLog.logDebug("ChatActivity", "videoId:" + videoId);
        }

        if (!FileUtil.isVideoFormat(ext, type)) {
            // 视频格式不标准
            showErrorToast("视频格式不标准！");
            return ;
        }

        // 视频大小判断
        if (maxVideoBytes > 0 && size > maxVideoBytes) {
            showErrorToast("视频大小不能超过" + maxVideoMb + "M！");
            return ;
        }

        File thumb = createVideoThumb(this, videoId, resolver, filePath);
        IMMessageFile fileInfo = new IMMessageFile();
        fileInfo.setName(file.getName());
        fileInfo.setUrl(file.getPath());
        if (thumb != null) {
            fileInfo.setThumbnail(thumb.getPath());
        }

        IMMessage msg = createMessage(IMMessage.Type.VIDEO, JsonUtils.toJsonString(fileInfo), IMMessage.Status.CREATE);
        if (msg == null) {
            showErrorToast("视频发送失败！");
        }
    }

    /**
     * Needs mounted storage. The photo is written to a GUID-named file in the image cache dir, and
     * onActivityResult reads cameraFile when request 18 returns.
     */
    public void openCamera() {
        if (!CommonTools.isSdCardMounted()) {
            CommonTools.showToast(ChatActivity.this, "内存卡不存在！", 2);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFile = new File(getImageCacheDir(), StringUtils.generateGuid());
        Uri outUri = FileIntentUtils.getUriForFile(this, cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, 18);
    }

    /**
     * Up to 10 pictures; the paths return as "RESULT_DATA" on request 19.
     */
    public void openPhotoWall() {
        Intent intent = new Intent(this, PhotoWallActivity.class);
        intent.putExtra(PhotoWallActivity.EXTRA_MAX_COUNT, 10);
        startActivityForResult(intent, 19);
    }

    public boolean isConversationAvailable() {
        return conversationAvailable;
    }

    /**
     * Page 1 takes codes 0 to 19 (ee_1 to ee_20), page 2 the rest (ee_21 to ee_35 with 35 codes);
     * each page ends with the delete key. Page 1 needs at least 20 codes.
     */
    private View createExpressionPage(int page) {
        View gv = View.inflate(ChatActivity.this, R.layout.expression_gridview, null);
        GridView gridView = gv.findViewById(R.id.gridview);
        List<String> list = new ArrayList<>();
        if (page == 1) {
            list.addAll(expressionCodes.subList(0, 20));
        } else if (page == 2){
            list.addAll(expressionCodes.subList(20, expressionCodes.size()));
        }

        list.add("delete_expression");
        final ExpressionAdapter gridAdapter = new ExpressionAdapter(this, 1, list);
        gridView.setAdapter(gridAdapter);
        return gv;
    }

    /**
     * Ignored in voice mode. An emoji key inserts its smiley span at the cursor. The delete key
     * removes, before the cursor, the whole bracketed code from the last "[" when that text is a
     * smiley, or else one character; with the cursor at 0 nothing is removed.
     */
    public void handleEmojiClick(String emojiKey) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
        if (keyboardModeButton.getVisibility() == View.VISIBLE) {
            // 语音模式，停止处理文本输入
            return;
        }

        if (!"delete_expression".equals(emojiKey)) {
            Spannable spannable = SmileyUtils.toSmileySpannable(ChatActivity.this, SmileyUtils.getSmileyText(emojiKey));
            int start = inputEditText.getSelectionStart();
            inputEditText.getEditableText().replace(start, start, spannable);
        } else {
            if (!TextUtils.isEmpty(inputEditText.getText())) {
                int selectionStart = inputEditText.getSelectionStart();// 获取光标的位置
                if (selectionStart > 0) {
                    String body = inputEditText.getText().toString().substring(0, selectionStart);
                    int bracketIndex = body.lastIndexOf("[");
                    if (bracketIndex != -1) {
                        if (SmileyUtils.containsSmiley(body.substring(bracketIndex, selectionStart))) {
                            inputEditText.getEditableText().delete(bracketIndex, selectionStart);
                        } else {
                            inputEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                        }
                    } else {
                        inputEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                    }
                }
            }
        }
    }

   // ------------------------------------- 文件im操作 -----------------------------------
    public void playVideo(IMMessageFile fileInfo) {
        String filePath = fileInfo.getUrl();
        if (TextUtils.isEmpty(filePath)) {
            showErrorToast("不能识别的视频！");
            return ;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            showErrorToast("不能识别的视频！");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileIntentUtils.setIntentDataAndType(this, intent, "video/*", file);
        startActivity(intent);
    }

    /**
     * Lets other code put a message in pendingMessages so transfer callbacks can update it.
     */
    public void putPendingMessage(String msgId, IMMessage msg) {
        pendingMessages.put(msgId, msg);
    }

    /**
     * Starts a download into imFileRecvDir through the transfer manager, bound to the given
     * progress views; returns false only for an empty URL.
     */
    public boolean downloadFile(String msgId, IMMessageFile imFile, ProgressBar progressBar, TextView transUI) {
        String url = imFile.getUrl();
        if (TextUtils.isEmpty(url)) {
            CommonTools.showToast(ChatActivity.this,"下载地址异常！", 2);
            return false;
        } else {
            String dir = ImFilePaths.imFileRecvDir;
            transMgr.recvMessage(msgId, url, imFile.getName(), dir, progressBar, transUI);
            return true;
        }
    }

    /**
     * Adds the message to pendingMessages if missing, so later callbacks reach it, then lets the
     * transfer manager attach the views; returns the manager's result, or false for null.
     */
    public boolean refreshTransProgress(IMMessage message, ProgressBar progressBar, TextView transUI) {
        if (message == null) {
            return false;
        }

        String id = message.getId();
        if (!pendingMessages.containsKey(id)) {
            pendingMessages.put(id, message);
        }

        return transMgr.refreshTransUI(id, progressBar, transUI);
    }

    /**
     * Resets the progress views, stores INPROGRESS in the database and starts the transfer; when
     * the conversation is unavailable it only shows a toast and returns false.
     */
    public boolean sendFileMessage(IMMessage message, File file, ProgressBar progressBar, TextView transUI) {
        if (conversationAvailable) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            transUI.setText("0%");
            IMMessageUtils.updateMessageStatus(this, message.getId(), IMMessage.Status.INPROGRESS);
            transMgr.sendMessage(this, imClient, message, file, progressBar, transUI);
            return true;
        }

        CommonTools.showToast(this, "你已被移出群聊，不能发送消息！", 2);
        return false;
    }

    /**
     * Creates the LOCATION message when none is given; the file defaults to the POI thumbnail
     * path. When the conversation is unavailable only a toast is shown, though a newly created
     * message is already stored.
     */
    public void sendLocation(PoiInfo info, IMMessage message, File f) {
        if (info == null) {
            return;
        }

        if (message == null) {
            message = createMessage(IMMessage.Type.LOCATION, JsonUtils.toJsonString(info), null);
        }

        if (message == null) {
            CommonTools.showToast(ChatActivity.this,"发生未知问题，请联系管理员！", 2);
            return ;
        }

        String locationImgPath = info.getThumbnail();
        if (f == null && !TextUtils.isEmpty(locationImgPath)) {
            f = new File(locationImgPath);
        }

        if (conversationAvailable) {
            File[] files = {f};
            imClient.sendMediaMessage(this, message, files, message.getId(),null,null);
        } else {
            CommonTools.showToast(ChatActivity.this,"你已被移出群聊，不能发送消息！", 2);
        }
    }

    /**
     * Group chats only: appends "@" plus the mobile number and a space to the end of the text and
     * moves the cursor to the end.
     */
    public void insertAtUser(String mobile) {
        if (IMMessage.ChatType.GroupChat == chatType) {
            String content = inputEditText.getText().toString() + "@" + mobile + " ";
            inputEditText.setText(content);
            inputEditText.setSelection(inputEditText.getText().length());
        }
    }

    public void cancelTransfer(String msgId) {
        transMgr.cancelTransMsg(msgId);
    }

    @Override
    public void finishWithAnimation() {
        if (AudioPlayerHandler.getInstance().isPlaying()) {
            AudioPlayerHandler.getInstance().stop();
        }

        transMgr.setTransUIParam(false, true);
        transMgr.unRegister(this);
        super.finishWithAnimation();
    }

    @Override
    public void cancel(String msgId) {
        logDebug("cancel:" + msgId);
        IMMessage msg = pendingMessages.get(msgId);
        if (msg != null) {
            msg.setStatus(IMMessage.Status.FAIL);
            pendingMessages.remove(msgId);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void transing(String msgId, int percent) {

    }

    @Override
    public void succ(String msgId, String result, int type, Object info) {
        logDebug("succ:" + msgId + "------" + type);
        logDebug("result:" + result);
        IMMessage msg = pendingMessages.get(msgId);
        if (msg != null) {
            msg.setStatus(IMMessage.Status.SUCCESS);
            if (type == TransDataInfo.TYPE_RECV) {
                IMMessageFile fileMessage;
                try {
                    // A failed cast leaves fileMessage null and falls through to rebuilding from
                    // the message content.
                    fileMessage = (IMMessageFile) info;
                } catch (Exception e) {
                    fileMessage = null;
                    e.printStackTrace();
                }

                if (fileMessage == null) {
                    fileMessage = JsonUtils.fromJson(msg.getContent(), IMMessageFile.class);
                    fileMessage.setUrl(result);
                }

                msg.setContent(JsonUtils.toJsonString(fileMessage));
                DbOperations.insertReplace(msg);
            }

            pendingMessages.remove(msgId);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    private String getImageCacheDir() {
        // Built on first use and kept until onNewIntent switches the conversation.
        if (cacheDirPath == null) {
            cacheDirPath = ImFilePaths.imMsgImageDir + File.separator + currentConversationId;
            File file = new File(cacheDirPath);
            file.mkdirs();
        }

        return cacheDirPath;
    }

    /**
     * Uploads the video and thumbnail on a background thread with a progress dialog; a response
     * with state 1 marks the message SUCCESS, anything else FAIL, both in memory and in the
     * database, before the dialog closes.
     */
    public void uploadVideo(final IMMessage msg, final File videoFile, final File thumbFile) {
        showProgress("视频上报中...");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                NetPostMgr.ResponseInfo info = imClient.sendLocationMessage(msg, videoFile, thumbFile);
                if (info != null && info.getState() == 1) {
                    msg.setStatus(IMMessage.Status.SUCCESS);
                    IMMessageUtils.updateMessageStatus(ChatActivity.this, msg.getId(), IMMessage.Status.SUCCESS);
                } else {
                    msg.setStatus(IMMessage.Status.FAIL);
                    IMMessageUtils.updateMessageStatus(ChatActivity.this, msg.getId(), IMMessage.Status.FAIL);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismissProgressDialog();
                            messageAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads into this conversation's video directory under a GUID name. On failure it shows a
     * toast; on success the content points at the local file with linkDelete set, the message is
     * saved as SUCCESS and the video plays.
     */
    public void downloadVideo(final IMMessage msg, final IMMessageFile fileInfo) {
        String url = fileInfo.getUrl();
        if (TextUtils.isEmpty(url)) {
            return ;
        }

        showProgress("下载视频中...");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String downloadDir = ImFilePaths.imMsgVideoDir + File.separator + currentConversationId;
                String localFile = DownloadUtil.downloadUriToDir(Uri.parse(url), downloadDir, StringUtils.generateGuid());
                if (TextUtils.isEmpty(localFile) || !new File(localFile).exists()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showErrorToast("视频下载失败！");
                        }
                    });
                    return;
                }
                fileInfo.setUrl(localFile);
                fileInfo.setLinkDelete(true);
                String content = JsonUtils.toJsonString(fileInfo);
                msg.setContent(content);
                msg.setStatus(IMMessage.Status.SUCCESS);
                DbOperations.insertReplace(msg);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        messageAdapter.notifyDataSetChanged();
                        playVideo(fileInfo);
                    }
                });
            }
        });
    }

    /**
     * Builds "ee_1" to "ee_max"; for max 3 that is ee_1, ee_2, ee_3, and 0 gives an empty list.
     */
    public List<String> buildExpressionCodes(int max) {
        final List<String> res = new ArrayList<>();
        for (int x = 1; x <= max ; x++) {
            res.add("ee_" + x);
        }

        return res;
    }

    @Override
    public void onReceiveNotice(NotificationsInfo notificationsInfo) {
        // Only logs the notice content.
        DebugLog.logInfo("ChatActivity", "NotificationsInfo:" + notificationsInfo.getContent());
    }

    // -----------------------------------------------------------------------------------------
    //                                     接收抽象进行分发处理
    // -----------------------------------------------------------------------------------------
    @Override
    public void onGroupUpdated(IMUserGroup imUserGroup) {
        // For this conversation: appends the event message when isAddMsg is set, counts it in
        // loadedCount and refreshes the group title. Exceptions are printed and swallowed, as in
        // the other group handlers.
        try {
            logDebug("onReceiveRenameGroupMessage");
            if (currentConversationId != null && currentConversationId.equals(imUserGroup.getConversationId())) {
                if (imUserGroup.isAddMsg() && messages != null) {
                    messages.add(imUserGroup.getMessage());
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    loadedCount++;
                }

                String title = IMGroupHelper.getGroupTitleWithCount(ChatActivity.this, associatedId);
                if (!StringUtils.isEmpty(title)) {
                    topBar.setTitle(title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupInfoChanged(IMUserGroup imUserGroup) {
        // The event content holds the id of the message to replace; loadedCount is set to the list
        // size, since replaceMessage may either swap or append.
        try {
            logDebug("onReceiveWithdrawMsgMessage");
            if (currentConversationId != null && currentConversationId.equals(imUserGroup.getConversationId())) {
                if (imUserGroup.isAddMsg() && messages != null) {
                    replaceMessage(imUserGroup.getContent(), imUserGroup.getMessage());

                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    loadedCount = messages.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupMemberAdded(IMUserGroup imUserGroup) {
        // Matching this conversation shows a non-cancellable dialog whose button leaves the
        // screen.
        try {
            logDebug("onReceiveExitGroupMessage");
            if (currentConversationId != null && currentConversationId.equals(imUserGroup.getConversationId())) {
                CommonTools.showPromptDialog(this,"提示","你被群主移出了群","确定",false,new Runnable() {
                    @Override
                    public void run() {
                        finishWithAnimation();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupCreated(IMUserGroup imUserGroup) {
        // Adds the event message and refreshes the title; when the linked user's mobile equals the
        // current user's, the conversation becomes unavailable and the screen closes.
        try {
            logDebug("onReceiveRemoveGroupMemberMessage");
            if (currentConversationId != null && currentConversationId.equals(imUserGroup.getConversationId())) {
                if (imUserGroup.isAddMsg() && messages != null) {
                    messages.add(imUserGroup.getMessage());
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    loadedCount++;
                }

                String title = IMGroupHelper.getGroupTitleWithCount(ChatActivity.this, associatedId);
                if (!StringUtils.isEmpty(title)) {
                    topBar.setTitle(title);
                }

                if (conversationAvailable && imUserGroup.getLinkUser().getMobile().equals(myMobile)) {
                    conversationAvailable = false;

                    finishWithAnimation();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupDismissed(IMUserGroup imUserGroup) {
        // Adds the event message and refreshes the title; an unavailable conversation becomes
        // available again when the linked members contain the current user, compared with contains
        // and so with IMUser.equals.
        try {
            logDebug("onReceiveAddGroupMembersMessage");
            if (currentConversationId != null && currentConversationId.equals(imUserGroup.getConversationId())) {
                if (imUserGroup.isAddMsg() && messages != null) {
                    messages.add(imUserGroup.getMessage());
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    loadedCount++;
                }

                String title = IMGroupHelper.getGroupTitleWithCount(ChatActivity.this, associatedId);
                if (!StringUtils.isEmpty(title)) {
                    topBar.setTitle(title);
                }

                if (!conversationAvailable) {
                    IMUser user = ImUserHelper.getUserByMobile(myMobile);
                    if (imUserGroup.getLinkMembers().contains(user)) {
                        conversationAvailable = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveUnreadMessage(IMConversation conversation) {
        try {
            logDebug("onReceiveUnreadMessage");
            if (currentConversationId != null
                    && conversation != null
                    && currentConversationId.equals(conversation.getId())) {
                List<IMMessage> dataList = conversation.getMessages();

                if (resumed) {
                    IMMessageUtils.markMessagesRead(targetGuid, dataList);
                }

                if (dataList.isEmpty()) {
                    return ;
                }

                IMMessage first = dataList.get(0);
                IMMessage last = dataList.get(dataList.size()-1);
                if (loadedMessageIds.contains(first.getId()) || loadedMessageIds.contains(last.getId())) {
                    // 与离线消息处理重叠了，被离线消息处理过了，这里直接丢弃
                    return;
                }

                if (messages != null) {
                    messages.addAll(dataList);
                }

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }

                loadedCount += dataList.size();
            } else {
                logDebug("非本会话消息，不处理。");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveMessage(IMMessage msg) {
        try {
            logDebug("onReceiveMessage");
            if (currentConversationId != null
                && msg != null
                && currentConversationId.equals(msg.getConversationId())) {
                if (resumed) {
                    // 已读处理
                    if (msg.getDirect() == IMMessage.Direct.RECEIVE) {
                        IMMessageUtils.markMessageRead(targetGuid, msg);
                    }
                }

                if (messages != null) {
                    if (messageAdapter != null) {
                        messages.add(msg);
                        messageAdapter.notifyDataSetChanged();
                        messageListView.setSelection(messageListView.getCount() - 1);

                        loadedCount++;

                        if (isAtMessage(msg)) {
                            IMUser user = ImUserHelper.getUserByMobile(msg.getFromId());
                            if (user != null) {
                                unreadOffset = 1;
                                unreadBaseCount = loadedCount;

                                ImRemindInfo.insertRemindInfo(currentConversationId, msg.getId());

                                unreadRemindView.setText(user.getName() + "@了你");
                                unreadRemindView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else {
                logDebug("非本会话消息，不处理。");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReadReceipt(String fromGuid, String conversationId, HashSet<String> ids) {
        logDebug("onReceiveReadMessage");
        if (ids != null && !ids.isEmpty()) {
            if (chatType == IMMessage.ChatType.Chat && targetGuid != null && targetGuid.equals(fromGuid)) {
                List<IMMessage> temp = new ArrayList<>(messages);
                for (IMMessage msg : temp) {
                    if (ids.contains(msg.getId())) {
                        msg.setUnread_send(false);
                    }
                }

                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Example: a mention found with offset 3 at loadedCount 20, then 5 more messages, gives 3 + 20
     * - 5... that is 3 + (25 - 20) = 8, so a 25-row list selects row 17. When the offset exceeds
     * the rows held, that many newest rows are reloaded in place of the list, the selection
     * happens 300 ms later and loadedCount becomes the offset.
     */
    private void scrollToUnread() {
        unreadOffset += loadedCount - unreadBaseCount;

        if (unreadOffset > messages.size()) {
            List<IMMessage> temp = IMMessageUtils.getMessagesPage(currentConversationId, unreadOffset, 0);
            messages.clear();
            messages.addAll(temp);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.setSelection(temp.size()-unreadOffset);
                    loadedCount = unreadOffset;
                }
            }, 300);
        } else {
            messageListView.setSelection(messages.size()-unreadOffset);
        }

        unreadRemindView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code: 18 camera photo, 19 gallery pictures, 17 details screen, 20
        // location, 21 file, 22 video, 99 forward target, 24 member picked after typing "@".
        super.onActivityResult(requestCode, resultCode, data);
        logDebug("onActivityResult");

        if (requestCode == 18) {
            //拍照完成
            try {
                if (cameraFile != null && cameraFile.exists()) {
                    File tempFile = null;
                    // Very tall or wide images go through compressImageLuban, others through
                    // compressImage; the compressed copy is moved into the image cache dir and
                    // cameraFile is pointed at it.
                    if (ImageHelper.isExtremeAspectRatio(cameraFile.getPath())) {
                        tempFile = ImageHelper.compressImageLuban(this, cameraFile);
                    } else {
                        tempFile = ImageHelper.compressImage(this, cameraFile);
                    }

                    FileUtil.deleteFile(cameraFile);                      // 删除原始文件
                    File newFile = new File(getImageCacheDir(), StringUtils.generateGuid());
                    boolean res = FileUtil.copyFile(tempFile, newFile);
                    FileUtil.deleteFile(tempFile);       // 删除临时文件

                    cameraFile = newFile;
                    String tempPath = cameraFile.getPath();
                    if (DebugLog.enabled) {
                        DebugLog.logDebug("ChatActivity", "compress file:" + res + "-" + tempPath);
                    }

                    sendImageFile(cameraFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 19) {
            if (data != null) {
                try {
                    // Each picked path is compressed and sent as its own image message; the picked
                    // originals are left in place.
                    List<String> list = data.getStringArrayListExtra("RESULT_DATA");
                    if (list != null && !list.isEmpty()) {
                        for (String filePath : list) {
                            File tempFile = null;
                            if (ImageHelper.isExtremeAspectRatio(filePath)) {
                                tempFile = ImageHelper.compressImageLuban(this, new File(filePath));
                            } else {
                                tempFile = ImageHelper.compressImage(this, new File(filePath));
                            }

                            File newFile = new File(getImageCacheDir(), StringUtils.generateGuid());
                            boolean res = FileUtil.copyFile(tempFile, newFile);
                            FileUtil.deleteFile(tempFile);       // 删除临时文件

                            String tempPath = newFile.getPath();
                            if (DebugLog.enabled) {
                                DebugLog.logDebug("ChatActivity", "compress file:" + res + "-" + tempPath);
                            }

                            sendImageFile(newFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 17) {
            // 会话详情返回的结果
            if (data != null) {
                // 取消通知
                Integer notificationId = NotificationHelper.notificationIdMap.get(currentConversationId);
                if (notificationId != null) {
                    NotificationHelper.notificationIdMap.remove(currentConversationId);
                    NotificationHelper.cancelNotification(ChatActivity.this, notificationId);
                }

                // An exit request closes the screen and skips the clear and merge steps.
                boolean exit = data.getBooleanExtra("exit", false);
                if (exit) {
                    // 要求退出
                    finishWithAnimation();
                    return;
                }

                // Clearing empties the list and cancels file transfers before the detail list is
                // added.
                boolean clear = data.getBooleanExtra("clear", false);
                if (clear) {
                    messages.clear();
                    // 取消所有文件类型传输任务，然后清空
                    cancelFileTransfers();
                }

                // Messages returned by the details screen are appended and the title refreshed
                // when there are any.
                DataInfo di = data.getParcelableExtra("detail");
                List list = di.getList();

                messages.addAll(list);

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }

                if (list.size() > 0) {
                    String title = IMGroupHelper.getGroupTitleWithCount(ChatActivity.this, associatedId);
                    if (!StringUtils.isEmpty(title)) {
                        topBar.setTitle(title);
                    }
                }
            }
        } else if (requestCode == 20) {
            // 位置发送
            if (data != null) {
                PoiInfo info = (PoiInfo) data.getSerializableExtra("EXTRA_SELECTDATA");
                String imgPath = info.getThumbnail();
                File file = null;
                if (!TextUtils.isEmpty(imgPath)) {
                    file = new File(imgPath);
                }

                // 统一文件生成方式
                String path = ImFilePaths.imMsgLocationDir + File.separator + currentConversationId + File.separator + StringUtils.generateGuid();
                // The map snapshot is copied into this conversation's location directory, and the
                // POI thumbnail is pointed at the copy before sending. The picker's file is
                // deleted only when the copy worked; otherwise it is sent as it is.
                File newFile = new File(path);
                boolean res = FileUtil.copyFile(file, newFile);
                if (res) {
                    info.setThumbnail(path);
                    logDebug("地图截屏转存成功");
                    FileUtil.deleteFile(file);
                } else {
                    logDebug("地图截屏转存失败");
                    newFile = file;
                }

                sendLocation(info, null, newFile);
            }
        } else if (requestCode == 21) {
            // 选择文件
            if (data != null) {
                handleFileResult(data);
            }
        } else if (requestCode == 22) {
            // 拍摄 or 本地视频
            if (data != null) {
                handleVideoResult(data);
            }
        } else if (requestCode == 99) {
            // 转发消息给选中的用户
            if (data != null) {
                String strJson = data.getStringExtra("userinfo");
                IMUser toUser = JSON.parseObject(strJson, IMUser.class);
                // Forwards the pending message to the picked user with this chat's conversation
                // type.
                IMMessageOperateUtil.forwardPendingMessage(this, toUser.getMobile(), chatType.getConversationType());
            }
        } else if (requestCode == 24) {
            if (data != null) {
                String strJson = data.getStringExtra("userinfo");
                IMUser toUser = JSON.parseObject(strJson, IMUser.class);

                // Inserts the picked name right after the typed "@": "hi @" typed at index 3 gives
                // position 4, and the name "Ann" yields "hi @Ann ".
                String content = inputEditText.getText().toString();
                content = content.substring(0, atInsertPosition)
                        + toUser.getName()  + " "
                        + content.substring(atInsertPosition);

                inputEditText.setText(content);
                inputEditText.setSelection(inputEditText.getText().length());
            }
        }
    }

    /**
     * Collects the "name" field of each message whose view type is 2 or 3, skipping empty
     * contents; the paths come out in list order.
     */
    public List<String> collectImagePaths() {
        List<String> list = new ArrayList<>();
        if (messages != null) {
            for(IMMessage msg : messages) {
                int type = MessageViewFactory.getViewType(msg);
                if (2 == type || 3 == type) {
                    String content = msg.getContent();
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }

                    JSONObject json = JSON.parseObject(content);
                    String imgPath = json.getString("name");
                    list.add(imgPath);
                }
            }
        }

        return list;
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    // -----------------------------------------------------------------------------------------
    //                                     view button listen
    // -----------------------------------------------------------------------------------------
    protected void initView() {
        // Binds views, sets the audio mode to normal, gets the proximity sensor, wires the buttons
        // and text box, loads the mic frames and builds the two emoji pages. loadConversation
        // calls it only while messageListView is null.
        recordingContainer = findViewById(R.id.recording_container);
        micImage = findViewById(R.id.mic_image);
        recordingHint = findViewById(R.id.recording_hint);
        messageListView = findViewById(R.id.list);

        inputEditText = findViewById(R.id.et_sendmessage);
        keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
        inputBarLayout = findViewById(R.id.edittext_layout);
        voiceModeButton = findViewById(R.id.btn_set_mode_voice);
        sendButton = findViewById(R.id.btn_send);
        pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
        facePager = findViewById(R.id.vPager);
        faceContainer = findViewById(R.id.ll_face_container);
        buttonContainer = findViewById(R.id.ll_btn_container);
        emoticonsNormalButton = findViewById(R.id.iv_emoticons_normal);
        emoticonsCheckedButton = findViewById(R.id.iv_emoticons_checked);
        unreadRemindView = findViewById(R.id.tv_remind);

        moreButton = findViewById(R.id.btn_more);

        emoticonsNormalButton.setVisibility(View.VISIBLE);
        emoticonsCheckedButton.setVisibility(View.INVISIBLE);

        moreLayout = findViewById(R.id.more);

        View takePictureButton = findViewById(R.id.btn_take_picture);
        View pictureButton = findViewById(R.id.btn_picture);
        ImageView locationBtn = findViewById(R.id.btn_location);
        View videoButton = findViewById(R.id.btn_video);
        View fileButton = findViewById(R.id.btn_file);

        View voiceCallButton = findViewById(R.id.btn_voice_call);
        View videoCallButton = findViewById(R.id.btn_video_call);

        inputBarLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Starts in normal mode, matching the initial audioMode of 0.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        pressToSpeakButton.setOnTouchListener(new PressToSpeakSpeexListen());
        sendButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        locationBtn.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        fileButton.setOnClickListener(this);
        voiceCallButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = 0;
                // 加号（更多）上一次点击，有可能是键盘，先隐藏输入法之后再弹出菜单
                if (hideKeyboard2()) {
                    delay = 300;
                }

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleEmoticonPanel();
                    }
                }, delay);
            }
        });

        unreadRemindView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToUnread();
            }
        });

        voiceModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceInput();
            }
        });

        keyboardModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showKeyboardInput();
            }
        });

        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputBarLayout.setBackgroundResource(R.drawable.input_bar_bg_active);
                } else {
                    inputBarLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
                }
            }
        });

        inputEditText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideMoreAndScroll();
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //根据键盘编辑文本域来判断是否有字
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim())) {
                    moreButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }

                // A single character typed as "@" in a group opens the member picker on request
                // code 24 and stores the position after it; a failed substring is caught and
                // printed.
                if (count == 1) {
                    // @群成员选择
                    try {
                        String inputChars = s.toString().substring(start, start + 1);

                        if (IMMessage.ChatType.GroupChat == chatType && "@".equals(inputChars)) {
                            atInsertPosition = start + 1;

                            IMMessageOperateUtil.selectForwardTarget(ChatActivity.this, true,
                                    associatedId, 24);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Frame order follows the bucket index used by recordHandler message 1.
        recordAnimDrawables = new Drawable[]{getResources().getDrawable(R.drawable.record_animate_01), getResources().getDrawable(R.drawable.record_animate_02), getResources().getDrawable(R.drawable.record_animate_03), getResources().getDrawable(R.drawable.record_animate_04), getResources().getDrawable(R.drawable.record_animate_05), getResources().getDrawable(R.drawable.record_animate_06), getResources().getDrawable(R.drawable.record_animate_07), getResources().getDrawable(R.drawable.record_animate_08), getResources().getDrawable(R.drawable.record_animate_09), getResources().getDrawable(R.drawable.record_animate_10), getResources().getDrawable(R.drawable.record_animate_11), getResources().getDrawable(R.drawable.record_animate_12), getResources().getDrawable(R.drawable.record_animate_13), getResources().getDrawable(R.drawable.record_animate_14)};

        // 35 codes: page 1 gets 20, page 2 gets 15.
        this.expressionCodes = buildExpressionCodes(35);
        List<View> views = new ArrayList<>();
        View gv1 = createExpressionPage(1);
        View gv2 = createExpressionPage(2);
        views.add(gv1);
        views.add(gv2);
        facePager.setAdapter(new ViewListPagerAdapter(views));

        inputBarLayout.requestFocus();
    }

    @Override
    public void onSendResult(String msgId, boolean res) {
        logDebug("response_sendMessage");

        IMMessage.Status status = res ? IMMessage.Status.SUCCESS : IMMessage.Status.FAIL;

        IMMessage msg = pendingMessages.get(msgId);
        if (msg != null) {
            msg.setStatus(status);
        }

        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {  // 点击发送按钮(发文字和表情)
            String content = inputEditText.getText().toString();
            sendText(content);
        } else if (id == R.id.btn_take_picture) {
            openCamera();
        } else if (id == R.id.btn_picture) {
            String[] permissions =
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.requestPermissions(ChatActivity.this, permissions, "存储权限被禁止影响程序正常使用,是否申请", new Runnable() {
                @Override
                public void run() {
                    if (EasyPermissions.hasPermissions(ChatActivity.this, permissions)) {
                        openPhotoWall();
                    }
                }
            });
        } else if (id == R.id.btn_location) {
            Intent intent = new Intent(this, AMapSelectPoiActivity.class);
            startActivityForResult(intent, 20);
        } else if (id == R.id.iv_emoticons_normal) {  // 显示表情页
            long delay = 0;
            if (hideKeyboard2()) {
                // 键盘隐藏有延时
                delay = 300;
            }

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moreLayout.setVisibility(View.VISIBLE);
                    emoticonsNormalButton.setVisibility(View.INVISIBLE);
                    emoticonsCheckedButton.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.GONE);
                    faceContainer.setVisibility(View.VISIBLE);
                }
            }, delay);
        } else if (id == R.id.iv_emoticons_checked) {  // 隐藏表情页
            emoticonsNormalButton.setVisibility(View.VISIBLE);
            emoticonsCheckedButton.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
        } else if (id == R.id.btn_video) {
            showVideoMenu();
        } else if (id == R.id.btn_file) {
            String[] permissions =
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtil.requestPermissions(ChatActivity.this, permissions, "存储权限被禁止影响程序正常使用,是否申请", new Runnable() {
                @Override
                public void run() {
                    if (EasyPermissions.hasPermissions(ChatActivity.this, permissions)) {
                        Intent intent = new Intent(ChatActivity.this, FileExplorerActivity.class);
                        startActivityForResult(intent, 21);
                    }
                }
            });
        } else if (id == R.id.btn_voice_call) {
            CommonTools.showToast(this, "暂不支持此功能！", 2);
        } else if (id == R.id.btn_video_call) {
            CommonTools.showToast(this, "暂不支持此功能！", 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        myMobile = DbEditor.INSTANCE.getString("mobile", "");

        transMgr.setTransUIParam(true, false);
        transMgr.register(this);

        loadedMessageIds = new HashSet<>();

        maxVideoBytes = maxVideoMb * 1024 * 1024;

        loadConversation();
    }

    // -----------------------------------------------------------------------------------------
    //                                         生命周期
    // -----------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Clearing the static id makes later checks in this class against it fail.
        currentConversationId = null;
        transMgr.unRegister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        DebugLog.logInfo("ChatActivity", "onNewIntent");

        setIntent(intent);
        loadedCount = 0;
        hasMoreHistory = true;
        loadingHistory = false;

        pendingMessages.clear();
        cacheDirPath = null;

        transMgr.setTransUIParam(true, false);

        loadConversation();
    }

    @Override
    protected void onPause() {
        // The proximity listener is removed while paused and added again in onResume.
        super.onPause();
        transMgr.setTransUIParam(false, false);
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        transMgr.setTransUIParam(true, false);
        // Each resume also clears this conversation's notification and marks it read on a pool
        // thread.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        AsyncTask.execute(flushCacheTask);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized(sensorLock) {
            int mode;
            float range = event.values[0];
            if (range == proximitySensor.getMaximumRange()) {
                logDebug("正常模式");
                mode = AudioManager.MODE_NORMAL;
            } else {
                logDebug("听筒模式");
                mode = AudioManager.MODE_IN_CALL;
            }

            if (audioMode != mode) {
                if (AudioManager.MODE_NORMAL == mode) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                }

                VoicePlaySpeexClickListener.replayCurrent();
                logDebug("音频模式发送变化，重新播放当前音频");
            } else {
                logDebug("音频模式无变化");
            }

            audioMode = mode;
        }
    }
}
