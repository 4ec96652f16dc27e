package com.lorsavio.lib.im.utils.audio;

import android.media.MediaRecorder;
import android.os.Handler;

public class VoiceRecorder {
    Handler handler;

    // 数据成员
    MediaRecorder recorder; // 录音组件
    long startTime; // 录音开始的时间
    long currentTime;// 录音当前时间

    boolean isRecording = false; // 是否录音状态的标志

}
