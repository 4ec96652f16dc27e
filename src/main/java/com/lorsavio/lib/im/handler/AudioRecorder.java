package com.lorsavio.lib.im.handler;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.lorsavio.utils.DebugLog;

import java.io.File;

/**
 * 语音录制: records one voice message from the microphone into filePath with Android's MediaRecorder
 * (AMR narrow band, the usual format for short voice clips). Run it on a worker thread after
 * setRecording(true); setRecording(false) from any thread ends it. While recording it posts to
 * handler: what 1 every 100 ms with arg1 = the peak amplitude since the last reading (0..32767,
 * for the volume image), and once, at 50 seconds, what 2 with arg1 = the seconds left of the 60
 * allowed (the chat screen counts down from there and stops the recording at zero). When the
 * recording has stopped and the file is closed, callback is called on the worker thread with the
 * file path.
 */
public class AudioRecorder implements Runnable {

    private static final String TAG = "AudioRecorder";

    /**
     * Longest voice message, in seconds.
     */
    private static final int MAX_SECONDS = 60;

    /**
     * Seconds before the end at which the countdown starts.
     */
    private static final int COUNTDOWN_SECONDS = 10;

    private static final long AMPLITUDE_INTERVAL_MS = 100L;

    private final String filePath;
    private final Handler handler;
    private final RecordCallback callback;

    private volatile boolean recording;
    private volatile long startTime;
    private volatile long stopTime;
    private volatile boolean failed;

    public AudioRecorder(String filePath, Handler handler, RecordCallback callback) {
        this.filePath = filePath;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * True starts a new recording session (call it before running this on a thread); false asks a
     * running recording to stop, and fixes the length getRecordTime reports.
     */
    public void setRecording(boolean recording) {
        if (recording) {
            startTime = SystemClock.elapsedRealtime();
            stopTime = 0;
            failed = false;
        } else if (this.recording) {
            stopTime = SystemClock.elapsedRealtime();
        }
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Length of the recording in seconds: up to now while it runs, up to the stop request after.
     * 0 when nothing was recorded because the microphone could not be opened.
     */
    public float getRecordTime() {
        if (failed || startTime == 0) {
            return 0F;
        }
        long end = stopTime > 0 ? stopTime : SystemClock.elapsedRealtime();
        return Math.max(0L, end - startTime) / 1000F;
    }

    @Override
    public void run() {
        MediaRecorder recorder = null;
        boolean started = false;
        try {
            if (!recording) {
                // Stopped before this thread got to run: nothing to record.
                return;
            }
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            started = true;
            DebugLog.logInfo(TAG, "recording to " + filePath);

            boolean countdownSent = false;
            while (recording) {
                long elapsedMs = SystemClock.elapsedRealtime() - startTime;
                int elapsedSeconds = (int) (elapsedMs / 1000);
                if (!countdownSent && elapsedSeconds >= MAX_SECONDS - COUNTDOWN_SECONDS) {
                    countdownSent = true;
                    post(2, Math.max(0, MAX_SECONDS - elapsedSeconds));
                }
                post(1, recorder.getMaxAmplitude());
                SystemClock.sleep(AMPLITUDE_INTERVAL_MS);
            }
        } catch (Exception e) {
            // No microphone, no permission or a busy recorder: report a zero-length recording.
            failed = true;
            recording = false;
            DebugLog.logError(TAG, "录音失败:" + e.getMessage());
        } finally {
            if (recorder != null) {
                if (started) {
                    try {
                        recorder.stop();
                    } catch (RuntimeException e) {
                        // stop() throws when no audio data was written, e.g. right after start.
                        failed = true;
                        DebugLog.logError(TAG, "停止录音失败:" + e.getMessage());
                    }
                }
                recorder.release();
            }
            if (callback != null) {
                callback.callback(filePath);
            }
        }
    }

    private void post(int what, int arg1) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
