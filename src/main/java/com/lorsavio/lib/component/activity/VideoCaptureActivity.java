/*
 * Drives a camera preview and a MediaRecorder from the activity lifecycle. onCreate builds the
 * views and registers for surface events; onResume asks for camera and microphone once, then every
 * path that needs the camera goes through openCamera, which waits until both the permissions and a
 * valid surface exist. startRecording hands the unlocked camera to the recorder, and a main-thread
 * ticker shows the elapsed time until stopAndReturn or cancelAndFinish ends it. onPause and
 * surfaceDestroyed drop any recording in progress and release the camera, which the next resume or
 * surface creation reopens.
 */
package com.lorsavio.lib.component.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.video.VideoFileCreator;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Records a video with the back camera and the microphone (MediaRecorder), at most
 * MAX_DURATION_MS long. Stopping returns RESULT_OK with the file's Uri (file://path) as the
 * intent data; cancelling, or leaving while recording, deletes the file and returns
 * RESULT_CANCELED.
 */
public class VideoCaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "VideoCaptureActivity";
    /**
     * 60 * 1000 ms is 60 seconds; the recorder enforces it through setMaxDuration, and its info
     * callback then ends the recording as a normal stop.
     */
    private static final int MAX_DURATION_MS = 60 * 1000;
    /**
     * Recordings shorter than this are refused: the recorder may not have written a frame yet.
     */
    private static final int MIN_DURATION_MS = 1000;

    /**
     * Checked together: if either is still missing after the request, the screen closes with
     * RESULT_CANCELED.
     */
    private final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private TextView recordButton;
    private TextView timeView;

    /**
     * Non-null only between a successful Camera.open and releaseCamera, so openCamera uses it to
     * avoid opening twice.
     */
    private Camera camera;
    /**
     * Computed once per open and used both for the preview and as the recorder's orientation hint.
     */
    private int cameraRotation;
    private MediaRecorder recorder;
    /**
     * Set when a recording starts and cleared by deleteOutput, so a null here means there is no
     * file to return.
     */
    private File outputFile;
    /**
     * True only after recorder.start succeeded; the record button, the ticker and the info
     * callback all branch on it.
     */
    private boolean recording;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect the shown time or the
     * minimum-length check.
     */
    private long recordStartTime;
    private boolean permissionGranted;
    /**
     * Stops onResume from starting a second request while the first is still open.
     */
    private boolean permissionRequesting;

    /**
     * Main-looper handler, so the ticker and posted stops touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // Once recording is false the ticker does not post itself again; stopRecorder also
            // removes any pending run.
            if (recording) {
                long elapsed = SystemClock.elapsedRealtime() - recordStartTime;
                timeView.setText(formatTime(elapsed));
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildContentView creates surfaceView, so it must run before getHolder is called on it.
        setContentView(buildContentView());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    private int dp(float value) {
        // Truncates to whole pixels; for example 72 dp at density 2.75 is 198 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Full-screen preview; recording time at the top; record/stop in the middle and cancel on
     * the left of the bottom bar.
     */
    private View buildContentView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        timeView = new TextView(this);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timeView.setText(formatTime(0));
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        timeParams.topMargin = dp(24);
        root.addView(timeView, timeParams);

        recordButton = new TextView(this);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setTextColor(Color.WHITE);
        recordButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        recordButton.setBackgroundColor(0xFFE53935);
        recordButton.setText("录制");
        FrameLayout.LayoutParams recordParams = new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        recordParams.bottomMargin = dp(32);
        root.addView(recordButton, recordParams);
        recordButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // One button toggles: the recording flag decides whether a tap stops or starts.
                if (recording) {
                    stopAndReturn();
                } else {
                    startRecording();
                }
            }
        });

        TextView cancelButton = new TextView(this);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setText("取消");
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.BOTTOM | Gravity.START);
        cancelParams.bottomMargin = dp(32);
        cancelParams.leftMargin = dp(24);
        root.addView(cancelButton, cancelParams);
        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                cancelAndFinish();
            }
        });
        return root;
    }

    private static String formatTime(long millis) {
        // Drops the milliseconds and does not cap minutes; for example 75500 ms gives 75 s and
        // "01:15". Locale.US keeps ASCII digits.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first grant, each later resume just reopens the camera that onPause released.
        if (permissionGranted) {
            openCamera();
            return;
        }
        if (permissionRequesting) {
            return;
        }
        permissionRequesting = true;
        PermissionUtil.requestPermissions(this, permissions, "相机、录音权限被禁止后无法录制视频,是否继续申请权限", new Runnable() {
            @Override
            public void run() {
                permissionRequesting = false;
                // The result is re-read from the system here rather than assumed from how the
                // request ended.
                if (EasyPermissions.hasPermissions(VideoCaptureActivity.this, permissions)) {
                    permissionGranted = true;
                    openCamera();
                } else {
                    CommonTools.showErrorToast(VideoCaptureActivity.this, "缺少相机、录音权限");
                    cancelAndFinish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // A recording cut off by leaving the screen is dropped.
        if (recording) {
            // The recorder is stopped before releaseCamera, since it still holds the camera; the
            // partial file is deleted and the controls reset to idle.
            stopRecorder();
            deleteOutput();
            recordButton.setText("录制");
            timeView.setText(formatTime(0));
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    // ---------------------------------------------------------------- camera

    /**
     * Opens the back camera and starts its preview once the permissions are granted and the
     * preview surface exists; does nothing if it is already open.
     */
    private void openCamera() {
        // Before surfaceCreated the surface is missing or invalid, so opening is deferred and
        // surfaceCreated calls back here.
        if (camera != null || !permissionGranted || surfaceHolder == null || surfaceHolder.getSurface() == null
                || !surfaceHolder.getSurface().isValid()) {
            return;
        }
        try {
            int cameraId = findBackCamera();
            camera = Camera.open(cameraId);
            cameraRotation = computeRotation(cameraId);
            camera.setDisplayOrientation(cameraRotation);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            DebugLog.logException(TAG, "camera cannot be opened", e);
            // Clears a half-opened camera so the next call can try again from scratch.
            releaseCamera();
            CommonTools.showErrorToast(this, "相机打开失败");
        }
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With no back-facing camera, camera 0 is used.
        return 0;
    }

    /**
     * How far the camera image must turn to stand upright on the screen as it is held now.
     */
    private int computeRotation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // Adding 360 keeps the result non-negative; for a sensor orientation of 90, ROTATION_0
        // gives 90, ROTATION_90 gives 0 and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
                // the preview was not running
            }
            camera.release();
            camera = null;
        }
    }

    // ---------------------------------------------------------------- recording

    private void startRecording() {
        // Tries to open the camera again in case it was not ready; if it still fails, recording
        // does not start.
        openCamera();
        if (camera == null) {
            CommonTools.showErrorToast(this, "相机未就绪");
            return;
        }
        // Each recording gets a new file path from VideoFileCreator.
        outputFile = new File(new VideoFileCreator("").newVideoPath());
        try {
            // MediaRecorder needs the camera unlocked before setCamera, and its setters must run
            // in this order: sources, then profile, then output, with prepare before start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(pickProfile());
            // Uses the same rotation as the preview, so the saved video plays in the orientation
            // that was shown.
            recorder.setOrientationHint(cameraRotation);
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        // Posted to the main handler, and the recording flag is checked again so a
                        // recording that already stopped is not stopped twice.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (recording) {
                                    stopAndReturn();
                                }
                            }
                        });
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            DebugLog.logException(TAG, "recording cannot start", e);
            // releaseRecorder also locks the camera again, so the preview keeps running and the
            // user can retry.
            releaseRecorder();
            deleteOutput();
            CommonTools.showErrorToast(this, "视频录制失败");
            return;
        }
        // Set only after start succeeded, so a failed start leaves the button in its start state.
        recording = true;
        recordStartTime = SystemClock.elapsedRealtime();
        recordButton.setText("停止");
        handler.post(timeTicker);
    }

    /**
     * Tries 480P, then 720P, then HIGH, and takes the first the back camera supports; QUALITY_LOW
     * is the fallback.
     */
    private CamcorderProfile pickProfile() {
        int cameraId = findBackCamera();
        int[] qualities = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_HIGH};
        for (int quality : qualities) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                return CamcorderProfile.get(cameraId, quality);
            }
        }
        return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
    }

    /**
     * Stops the recorder; false when it had nothing usable (stop failed).
     */
    private boolean stopRecorder() {
        // Cleared first so the ticker and any pending stop post see that recording has ended.
        recording = false;
        handler.removeCallbacks(timeTicker);
        boolean ok = true;
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
                // example right after start; that recording is then treated as unusable.
                recorder.stop();
            } catch (RuntimeException e) {
                ok = false;
                DebugLog.logException(TAG, "recording stopped without data", e);
            }
        }
        releaseRecorder();
        return ok;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // After release the recorder gives the camera back; lock lets this activity use it for
            // the preview and release it later.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
                // the camera was not unlocked
            }
        }
    }

    private void deleteOutput() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
        // Nulled even when the file was missing, so later checks see no output.
        outputFile = null;
    }

    /**
     * Ends the recording and returns its file; too short or failed, it is dropped and recording
     * can start again.
     */
    private void stopAndReturn() {
        // Measured before stopping; for example a stop after 800 ms is under MIN_DURATION_MS, so
        // the file is dropped and the toast is shown.
        long elapsed = SystemClock.elapsedRealtime() - recordStartTime;
        boolean ok = stopRecorder();
        recordButton.setText("录制");
        timeView.setText(formatTime(0));
        if (!ok || elapsed < MIN_DURATION_MS || outputFile == null || !outputFile.exists()) {
            deleteOutput();
            CommonTools.showErrorToast(this, "录制时间太短");
            return;
        }
        Intent data = new Intent();
        data.setData(Uri.fromFile(outputFile));
        setResult(RESULT_OK, data);
        releaseCamera();
        finishWithAnimation();
    }

    private void cancelAndFinish() {
        if (recording) {
            stopRecorder();
        }
        // Also deletes a file left over from a recording that already stopped; deleteOutput does
        // nothing when outputFile is null.
        deleteOutput();
        releaseCamera();
        setResult(RESULT_CANCELED);
        finishWithAnimation();
    }

    // ---------------------------------------------------------------- SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera once the surface exists; openCamera still returns early until the
        // permissions are granted.
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without the surface the preview cannot go on, so a running recording is stopped and its
        // file deleted.
        if (recording) {
            stopRecorder();
            deleteOutput();
        }
        releaseCamera();
    }
}
