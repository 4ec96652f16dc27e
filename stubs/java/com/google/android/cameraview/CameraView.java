// Stand-in for Google's CameraView (com.google.android.cameraview, never published; a device): drives the camera through android.hardware.Camera, without a preview picture.
package com.google.android.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the device camera of the chosen facing (0 back, 1 front) with android.hardware.Camera,
 * sets the flash mode, and hands the JPEG bytes of takePicture to the callbacks. The camera's
 * preview picture is not shown.
 */
public class CameraView extends FrameLayout {

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private static final int FACING_BACK = 0;
    private static final int FLASH_OFF = 0;
    private static final int FLASH_ON = 1;
    private static final int FLASH_TORCH = 2;
    private static final int FLASH_AUTO = 3;
    private static final int FLASH_RED_EYE = 4;

    private final List<Callback> callbacks = new ArrayList<>();
    private Camera camera;
    private int facing = FACING_BACK;
    private int flash = FLASH_AUTO;
    private boolean zoomByDistance = true;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Whether a pinch changes the zoom; kept (no preview to pinch on here).
     */
    public void setZoomByDistance(boolean zoomByDistance) {
        this.zoomByDistance = zoomByDistance;
    }

    /**
     * Chooses the back (0) or front (1) camera; an open camera is reopened.
     */
    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (camera != null) {
            stop();
            start();
        }
    }

    /**
     * 0 off, 1 on, 2 torch, 3 auto, 4 red-eye; applied when the camera supports it.
     */
    public void setFlash(int flash) {
        this.flash = flash;
        applyFlash();
    }

    /**
     * Opens the camera of the chosen facing and starts it.
     *
     * @throws RuntimeException when the device has no such camera or it cannot be opened
     */
    public void start() {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (facing == FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new RuntimeException("no camera with facing " + facing);
        }
        camera = Camera.open(cameraId);
        applyFlash();
        camera.startPreview();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    /**
     * @throws IllegalStateException when the camera is not open
     */
    public void takePicture() {
        if (camera == null) {
            throw new IllegalStateException("Camera is not ready. Call start() before takePicture().");
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        String mode;
        switch (flash) {
            case FLASH_ON:
                mode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case FLASH_TORCH:
                mode = Camera.Parameters.FLASH_MODE_TORCH;
                break;
            case FLASH_AUTO:
                mode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case FLASH_RED_EYE:
                mode = Camera.Parameters.FLASH_MODE_RED_EYE;
                break;
            case FLASH_OFF:
            default:
                mode = Camera.Parameters.FLASH_MODE_OFF;
                break;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
