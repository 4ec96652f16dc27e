/*
 * Records microphone audio to an AMR file and reports progress through the caller's Handler.
 * startRecording starts the recorder and a polling thread that loops while isRecording is true.
 * stopRecording clears that flag, which ends the loop, and then releases the recorder.
 */
package com.lorsavio.lib.im.utils.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    Handler handler;

    // 数据成员
    MediaRecorder recorder; // 录音组件
    long startTime; // 录音开始的时间
    long currentTime;// 录音当前时间

    boolean isRecording = false; // 是否录音状态的标志

    /**
     * handler gets, every 100 ms while recording, message what=1 with arg1 = volume level 0..13,
     * and once, at 50 seconds, message what=2 with arg1 = seconds left of the 60-second limit.
     */
    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts recording from the microphone (AMR narrow band) into filePath.
     */
    public void startRecording(String filePath) throws IOException {
        File file = new File(filePath);
        // Creates missing parent folders so the recorder can open the output path.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        recorder.prepare();
        recorder.start();
        isRecording = true;
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                // Lets the near-limit warning go out only once per recording.
                boolean sendMessage = true;
                try {
                    while (isRecording) {
                        VoiceRecorder.this.currentTime = System.currentTimeMillis();
                        int currentTime = (int) (VoiceRecorder.this.currentTime - startTime)/1000;
                        if (sendMessage && currentTime >= 50) {//时长超过50秒时，提示用户快发送成功了
                            sendMessage = false;
                            Message msg =new Message();
                            msg.arg1 =60-currentTime;
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                        Message message = new Message();
                        // getMaxAmplitude gives the peak since its previous call, from 0 to 32767,
                        // scaled here to 0 to 13; for example, 16384 * 13 / 32767 = 6.
                        message.arg1 = (recorder.getMaxAmplitude() * 13) / 32767;
                        message.what = 1;
                        handler.sendMessage(message);
                        SystemClock.sleep(100);// 从开始录音到结束录音中，将录音音量实时出传给自定义组件，来实时显示录音音量在屏幕上
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Ends the recording; returns its length in whole seconds.
     */
    public int stopRecording() {
        // Clearing the flag lets the polling thread leave its loop at its next check.
        isRecording = false;
        if (recorder != null) {
            try {
                // stop can throw, for example when nothing has been recorded yet; the exception is
                // caught so that release still runs.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        // Whole seconds by integer division; for example, 3700 ms gives 3.
        return (int) (System.currentTimeMillis() - startTime) / 1000;
    }

}
