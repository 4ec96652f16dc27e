/*
 * Runs a camera screen that captures one photo or several, turns each shot into a JPEG file and
 * returns the file paths to the caller. onCreate reads the intent extras and image settings,
 * detects the cameras, prepares storage and wires the views; onResume asks for permissions and
 * then starts the camera. A capture tap calls takePicture, and cameraCallback decodes the bytes,
 * can check them for darkness on a pool thread, then savePicture rotates, flips, watermarks and
 * writes the file and appends it to imageFiles. cameraReady gates capture and is false while a
 * shot is being processed; the orientation listener is off during that time, so lastOrientation
 * keeps the angle from the moment of the tap. Single mode shows the result with a retake option,
 * multi mode shows a thumbnail strip, and confirm returns RESULT_OK with the paths.
 */
package com.lorsavio.lib.component.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.cameraview.CameraView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class CommonTakeImgActivity extends BaseActivity {

    /**
     * While true, startCamera delays the start by 100 ms. It is set back to true before the viewer
     * opens, so the next start is delayed too.
     */
    private boolean firstStart = true;
    /**
     * Gate for capture. It is set true when the camera opens and false while a picture is taken
     * and processed, and each outcome of onPictureTaken sets it true again.
     */
    private boolean cameraReady = false;
    // 1: single shot, 2: multiple shots
    private int cameraType = 1;
    /**
     * Stops onResume from sending another permission request while one is pending. The request
     * callback sets it true again.
     */
    private boolean needPermissionCheck = true;

    /**
     * Files saved in this session, in capture order. The adapter holds this same list, so every
     * change must be followed by refreshImageList.
     */
    private List<File> imageFiles = new ArrayList<>();
    /**
     * 最大照片数，如果为0则不作限制
     */
    private int maxCount;
    private boolean needWatermark = true;
    private boolean checkBlack = false;

    /**
     * Decode target from the image settings, passed as both width and height to
     * decodeSampledBytes.
     */
    private int imageSide;
    /**
     * JPEG quality passed to saveBitmapToFile.
     */
    private int imageQuality;

    /**
     * Comes from the "output" extra, or falls back to an "output" folder under the app's external
     * files dir. initStorage creates it if missing.
     */
    private String outputDir;
    /**
     * When empty, the watermark is built from the last known location instead.
     */
    private String watermarkText;

    /**
     * Always 0, 90, 180 or 270, as written by the orientation listener.
     */
    private int lastOrientation = 0;//手机陀螺仪切换后的角度

    private CameraView cameraView;
    private RecyclerView imageListView;
    private LinearLayout flashPanel;
    private ImageView turnFacingButton;
    private ImageView captureButton;
    private ImageView singleImageView;
    private TextView flashLabel;//设置前摄像头时不允许开启闪光灯
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView totalCountText;
    /**
     * Created on the first refreshImageList call and reused after that.
     */
    private com.zhy.adapter.recyclerview.CommonAdapter imageAdapter;

    /**
     * True while a single-shot result is shown in place of the camera view.
     */
    private boolean showingPreview;
    /**
     * Sensor mounting angle read in detectCameras. If several cameras share a facing, the last one
     * read wins.
     */
    private int frontOrientation;
    private int backOrientation;
    private boolean useFrontCamera;
    /**
     * Taken from the EXTRA_ISOPENFRONT extra. It is honoured only when hasFrontCamera is true.
     */
    private boolean openFrontRequested;
    private boolean hasFrontCamera;

    private IOrientationEventListener orientationListener;
    /**
     * Index into both FLASH_MODES and FLASH_LABELS, so the two arrays must keep the same length
     * and order. Starts at 0.
     */
    private int flashIndex;
    // off, on, auto
    private final static int[] FLASH_MODES = {
            0,
            1,
            3,
    };
    /**
     * Shown labels that match FLASH_MODES entry for entry.
     */
    private final static String[] FLASH_LABELS = {
            "关闭", "开启", "自动"
    };
    private BitmapLruCacheMgr bitmapCache;
    /**
     * Checked again with EasyPermissions after the request finishes, before the camera starts.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Camera events: opening makes capture possible and enables orientation tracking, and closing
     * undoes both.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            cameraReady = true;
            cameraView.setVisibility(View.VISIBLE);
            enableOrientationListener();
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            cameraReady = false;
            disableOrientationListener();
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            try {
                final Bitmap temp = ImageHelper.decodeSampledBytes(data, imageSide,imageSide);
                // On a failed decode nothing is saved, so orientation tracking and capture come
                // back at once.
                if (temp == null) {
                    enableOrientationListener();
                    CommonTools.showErrorToastWithLog(CommonTakeImgActivity.this, "图片保存失败:1", "CommonTakeImgActivity");
                    cameraReady = true;
                }else if (checkBlack) {
                    // check the picture for darkness off the UI thread
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final boolean check = ImageHelper.isMostlyDark(temp);
                                // The result goes back to the UI thread because saving updates
                                // views and the shared image list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A mostly dark image is dropped without saving and
                                            // the user is asked to retake it.
                                            if (check){
                                                enableOrientationListener();
                                                showErrorToast("图片不清晰，请重新拍照");
                                            }else{
                                                savePicture(temp);
                                            }
                                            cameraReady = true;
                                        }catch(Exception ex) {
                                            ex.printStackTrace();
                                            cameraReady = true;
                                        }
                                    }
                                });
                            }catch(Exception ex) {
                                ex.printStackTrace();
                                cameraReady = true;
                            }
                        }
                    });
                } else {
                    savePicture(temp);
                    cameraReady = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                cameraReady = true;
            }
        }
    };

    /**
     * Depends on detectCameras having run, because it reads hasFrontCamera to pick the facing and
     * to hide the switch button.
     */
    private void initViews() {
        flashPanel = (LinearLayout) findViewById(R.id.panel_turnflash);
        flashLabel = (TextView) findViewById(R.id.content_flash);
        turnFacingButton = (ImageView) findViewById(R.id.btn_turnfacing);
        captureButton = (ImageView) findViewById(R.id.btn_capture);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        totalCountText = (TextView) findViewById(R.id.content_totalcount);
        singleImageView = (ImageView) findViewById(R.id.image_single);
        cameraView = (CameraView) findViewById(R.id.camera);
        imageListView = (RecyclerView) findViewById(R.id.image_list);

        cameraView.setZoomByDistance(false);

        // The front camera is used only when it was both requested and found. Otherwise the view
        // keeps its default facing.
        if (openFrontRequested && hasFrontCamera) {
            // front facing
            cameraView.setFacing(1);
            useFrontCamera = true;
        } else {
            useFrontCamera = false;
        }
        if(!hasFrontCamera) {
            turnFacingButton.setVisibility(View.GONE);
            if(openFrontRequested) {
                CommonTools.showErrorToast(this, "未找到前置摄像头，请尝试翻转手机摄像头为前置");
            }
        }
        try {
            // Applies the starting flash mode, which is index 0 (off by the FLASH_MODES comment).
            cameraView.setFlash(FLASH_MODES[flashIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cameraView.addCallback(cameraCallback);
        // Only the multi-shot mode (type 2) shows the running count.
        if (cameraType == 2) {
            totalCountText.setVisibility(View.VISIBLE);
        }
        imageListView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imageListView.setLayoutManager(manager);

        flashPanel.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                toggleFlash();
            }
        });
        turnFacingButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                toggleFacing();
            }
        });
        captureButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Checked both now and after the 300 ms delay, because a shot or camera close can
                // change cameraReady in between.
                if (!cameraReady)
                    return;
                captureButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraReady) {
                            // For example, with maxCount 3 and three files saved, 3 >= 3 shows the
                            // limit toast and no picture is taken. A maxCount of 0 skips the
                            // check.
                            if(maxCount > 0 && imageFiles.size() >= maxCount) {
                                CommonTools.showErrorToast(CommonTakeImgActivity.this, "图片数量不能超过"+maxCount+"张");
                                return;
                            }
                            // Cleared before takePicture so a second tap is ignored. Disabling the
                            // listener fixes lastOrientation for savePicture.
                            cameraReady = false;
                            disableOrientationListener();
                            try {
                                cameraView.takePicture();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                DebugLog.logException("CommonTakeImgActivity", "takePicture error:" + ex.toString(), ex);
                                CommonTools.showErrorToast(CommonTakeImgActivity.this, "拍照异常:" + ex.toString());
                                // A failed takePicture fires no callback, so capture has to be
                                // re-enabled here.
                                cameraReady = true;
                            }
                        }
                    }
                }, 300);
            }
        });
        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // In preview the button means retake: showPreview(null) deletes the saved shot and
                // brings the camera back. Otherwise every saved file is deleted and the screen
                // closes.
                if (showingPreview) {
                    enableOrientationListener();
                    showPreview(null);
                } else {
                    cancelAndFinish();
                }
            }
        });
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (imageFiles.isEmpty()) {
                    CommonTools.showErrorToast(CommonTakeImgActivity.this, "请拍照！");
                } else {
                    Intent data = new Intent();
                    ArrayList<String> imageFilePaths = new ArrayList<>();
                    for (File _file : imageFiles) {
                        String path = _file.getPath();
                        imageFilePaths.add(path);
                    }
                    // Paths are returned under "RESULT_DATA" in capture order.
                    data.putStringArrayListExtra("RESULT_DATA", imageFilePaths);
                    setResult(RESULT_OK, data);
                    finishWithAnimation();
                }
            }
        });
    }

    private void startCamera() {
        // The first start is posted 100 ms later. If start throws on either path, the error is
        // logged and the screen closes.
        if (firstStart) {
            firstStart = false;
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraView.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonTools.showErrorToast(CommonTakeImgActivity.this, "相机开启失败，请重新拍照！");
                        DebugLog.logError("CommonTakeImgActivity", "mCameraView start error:" + e.toString());
                        finishWithAnimation();
                    }
                }
            }, 100);
        } else {
            try {
                cameraView.start();
            } catch (Exception e) {
                e.printStackTrace();
                CommonTools.showErrorToast(CommonTakeImgActivity.this, "相机开启失败，请重新拍照！");
                DebugLog.logError("CommonTakeImgActivity", "mCameraView start error:" + e.toString());
                finishWithAnimation();
            }
        }
    }

    /**
     * Builds the adapter over imageFiles on the first call and only notifies it after that. Then
     * it updates the count text and scrolls to the newest thumbnail.
     */
    private void refreshImageList() {
        if (imageAdapter == null) {
            imageAdapter = new com.zhy.adapter.recyclerview.CommonAdapter<File>(CommonTakeImgActivity.this, R.layout.adapter_camera_imagelist, imageFiles) {
                @Override
                protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, File file, final int position) {
                    ImageView imageView = (ImageView) holder.getView(R.id.panel_imageview);
                    ImageView deleteView = (ImageView) holder.getView(R.id.panel_deleteicon);
                    imageView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Set so that the camera start after returning from the viewer is
                            // delayed again.
                            firstStart = true;
                            // Deletions made in the viewer come back through onActivityResult.
                            ZoomableImgShowActivity.startViewer(CommonTakeImgActivity.this, imageFiles, position, true);
                        }
                    });
                    deleteView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            deleteImage(position);
                        }
                    });
                    String imagePath = imageFiles.get(position).getPath();
                    // Thumbnails come from the shared cache by file path. On a miss the full file
                    // is decoded and cached.
                    Bitmap bitmap = bitmapCache.getBitmap(imagePath);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeFile(imagePath);
                        bitmapCache.putBitmap(imagePath, bitmap);
                    }
                    imageView.setImageBitmap(bitmap);
                }
            };
            imageListView.setAdapter(imageAdapter);
        } else {
            imageAdapter.notifyDataSetChanged();
        }
        int size = imageFiles.size();
        totalCountText.setText("已拍"+size+"张");
        if(size > 0) {
            imageListView.scrollToPosition(size-1);
        }
    }

    private void toggleFacing() {
        useFrontCamera = !useFrontCamera;
        // Falls back to the back camera when no front camera exists, so toggling has no effect
        // then.
        if (useFrontCamera && !hasFrontCamera) {
            useFrontCamera = false;
        }
        if(useFrontCamera) {
            // The front camera gets flash index 0 and the flash panel is hidden. The panel shows
            // again on switching back.
            flashIndex = 0;
            flashPanel.setVisibility(View.GONE);
            flashLabel.setText(FLASH_LABELS[flashIndex]);
            // front facing
            cameraView.setFacing(1);
        }else{
            flashPanel.setVisibility(View.VISIBLE);
            // back facing
            cameraView.setFacing(0);
        }
    }

    private void toggleFlash() {
        // Cycles 0, 1, 2, 0 over the three modes.
        flashIndex = (flashIndex + 1) % FLASH_MODES.length;
        flashLabel.setText(FLASH_LABELS[flashIndex]);
        try {
            cameraView.setFlash(FLASH_MODES[flashIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-null bitmap shows it in place of the camera, and null returns to the camera. Nothing
     * happens when the state would not change.
     */
    private void showPreview(Bitmap bitmap) {
        boolean flag = bitmap != null;
        if(showingPreview == flag)
            return;
        showingPreview = flag;
        if (flag) {
            cancelButton.setText("重拍");
            flashPanel.setVisibility(View.GONE);
            turnFacingButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            singleImageView.setImageBitmap(bitmap);
            singleImageView.setVisibility(View.VISIBLE);
            cameraView.setVisibility(View.GONE);
        } else {
            // Leaving the preview deletes every saved file. In single mode that is the one shot,
            // so a retake starts from an empty list.
            clearTempFiles();
            cancelButton.setText("取消");
            flashPanel.setVisibility(View.VISIBLE);
            if(hasFrontCamera) {
                turnFacingButton.setVisibility(View.VISIBLE);
            }
            captureButton.setVisibility(View.VISIBLE);
            singleImageView.setImageBitmap(null);
            singleImageView.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    private void cancelAndFinish() {
        clearTempFiles();
        finishWithAnimation();
    }

    /**
     * Walks every camera, records each sensor angle and whether any camera faces front. Any
     * exception is treated as a camera-access problem and closes the screen.
     */
    private void detectCameras() {
        try {
            int facing = -1;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for(int i = 0; i < Camera.getNumberOfCameras(); ++i){
                Camera.getCameraInfo(i, cameraInfo);
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    frontOrientation = cameraInfo.orientation;
                    logDebug("cameraInfo.facing:CAMERA_FACING_FRONT");
                    logDebug("cameraInfo.orientation:"+frontOrientation);
                    facing = i;
                }
                else {
                    backOrientation = cameraInfo.orientation;
                    logDebug("cameraInfo.facing:CAMERA_FACING_BACK");
                    logDebug("cameraInfo.orientation:"+backOrientation);
                }
            }
            if(facing >= 0) {
                hasFrontCamera = true;
            }else{
                hasFrontCamera = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logException(simpleClassName, "请求拍照时异常:" + ex.toString(), ex);
            CommonTools.showErrorToast(this, "请求拍照时异常，"+"请检查是否允许相机权限！");
            finishWithAnimation();
        }
    }

    /**
     * Deletes each saved file from storage and then empties the list.
     */
    private void clearTempFiles() {
        for (File file : imageFiles) {
            FileUtil.deleteFile(file);
        }
        imageFiles.clear();
    }

    /**
     * The list entry is removed and its file deleted. An out-of-range position leaves the
     * list unchanged but still refreshes it.
     */
    private void deleteImage(int position) {
        try {
            // The position is checked against the current list, because a bound position can be
            // stale after earlier removals.
            if (position >= 0 && position < imageFiles.size()) {
                FileUtil.deleteFile(imageFiles.remove(position));
            }
            refreshImageList();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Drops every entry whose path appears in the returned list, matching by exact path string.
     * Matched paths are also removed from the passed-in list.
     */
    private void removeDeletedImages(ArrayList<String> deletedImgs){
        List<File> imgToDelete = new ArrayList<>();
        for(File file : imageFiles){
            if(file!=null) {
                String path = file.getPath();
                if (deletedImgs.contains(path)) {
                    imgToDelete.add(file);
                    deletedImgs.remove(path);
                }
            }
        }
        // Removal waits until after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        imageFiles.removeAll(imgToDelete);
        refreshImageList();
    }

    private void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    private void enableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Turns a decoded shot into a saved file: rotate, flip for the front camera, add a watermark,
     * then write under a GUID name. Only a successful write adds the file to the list.
     */
    private void savePicture(Bitmap tempBitmap) {
        logDebug("onPictureTaken frontOrientation:" + frontOrientation);
        logDebug("onPictureTaken backOrientation:" + backOrientation);
        logDebug("onPictureTaken lastOrientation:" + lastOrientation);
        // The front camera subtracts the device angle and the back camera adds it. For example,
        // back sensor 90 and device 90 rotate by 180, while front sensor 270 and device 90 rotate
        // by 180.
        Bitmap bitmap = ImageHelper.rotateBitmap(tempBitmap, useFrontCamera ? frontOrientation - lastOrientation : backOrientation + lastOrientation);
        if (useFrontCamera) {
            // Front images are mirrored horizontally after the rotation.
            bitmap = ImageHelper.flipHorizontal(bitmap);
        }
        // Checked after both rotate and flip, so a null from either step stops the save here.
        if (bitmap == null) {
            enableOrientationListener();
            CommonTools.showErrorToastWithLog(CommonTakeImgActivity.this, "图片保存失败:2", "CommonTakeImgActivity");
            return;
        }
        if (needWatermark) {
            String address;
            // Explicit watermark text wins. Otherwise the text is built from LocateManager's last
            // location.
            if (TextUtils.isEmpty(watermarkText)) {
                address = ImageHelper.buildLocationWithDetail(null, LocateManager.INSTANCE.getLastLocation());
            } else {
                address = ImageHelper.buildLocationWithAddress(null, watermarkText);
            }
            // An empty address skips the watermark, and the image is saved without it.
            if (!TextUtils.isEmpty(address)) {
                bitmap = ImageHelper.addWatermark(bitmap, address, Color.RED);
            }
        }
        String imgName = StringUtils.generateGuid() + ".jpg";
        String path = outputDir + File.separator + imgName;
        File file = new File(path);
        if (!ImageHelper.saveBitmapToFile(bitmap, file, imageQuality)) {
            enableOrientationListener();
            CommonTools.showErrorToastWithLog(this, "图片保存失败:3", "CommonTakeImgActivity");
            return;
        }
        imageFiles.add(file);
        // The processed bitmap is cached under its file path, so the thumbnail or preview needs no
        // fresh decode.
        bitmapCache.putBitmap(path, bitmap);
        // Single mode shows the preview and leaves orientation tracking off until retake. Multi
        // mode resumes tracking and refreshes the strip.
        if (cameraType == 1) {
            showPreview(bitmap);
        } else {
            enableOrientationListener();
            refreshImageList();
        }
    }

    @Override
    public boolean isLifeCycleMgrEnabled() {
        return false;
    }

    private void initStorage() {
        bitmapCache = BitmapLruCacheMgr.getInstance();
        File dir = getExternalFilesDir("image_common_tempdir");
        // Without external storage nothing can be saved, so the screen closes at once.
        if (dir == null) {
            CommonTools.showErrorToast(this, "SD卡不可用，请检查SD卡！");
            cancelAndFinish();
            return;
        }
        outputDir = getIntent().getStringExtra("output");
        if (TextUtils.isEmpty(outputDir))
            outputDir = dir.getPath() + File.separator + "output";
        File outputDirFile = new File(outputDir);
        if (!outputDirFile.exists())
            outputDirFile.mkdirs();
    }

    @Override
    public void finishWithAnimation() {
        disableOrientationListener();
        super.finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 8888 with non-null data is handled. Its "RESULT_DATA" paths are
        // removed from the list.
        if (requestCode == 8888 && data != null) {
            removeDeletedImages(data.getStringArrayListExtra("RESULT_DATA"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_takeimg_layout);
        // Mode, front request, limit, watermark flag and text all come from intent extras, with
        // defaults 1, false, 0, true and null.
        cameraType = getIntent().getIntExtra("EXTRA_CAMERATYPE", 1);
        openFrontRequested = getIntent().getBooleanExtra("EXTRA_ISOPENFRONT", false);
        maxCount = getIntent().getIntExtra("EXTRA_MAXCOUNT", 0);
        needWatermark = getIntent().getBooleanExtra("IS_NEED_WATER", true);
        watermarkText = getIntent().getStringExtra("EXTRA_WATERMARK_TEXT_LOCATE");

        // Decode size, JPEG quality and the darkness check come from the shared image properties.
        JSONObject settings = ImageHelper.getImageProperties();
        imageSide = settings.getIntValue("image_side");
        imageQuality = settings.getIntValue("image_quality");
        checkBlack = settings.getBooleanValue("image_checkblack");

        // Must come before initViews, which reads hasFrontCamera. initStorage sets up the cache
        // and folder before any picture is saved.
        detectCameras();
        initStorage();
        orientationListener = new IOrientationEventListener(this);
        initViews();
    }

    @Override
    protected void onPause() {
        // Releases the camera whenever the screen leaves the foreground.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera starts only from the permission callback, and only if both permissions are
        // granted. Otherwise the screen closes.
        if (needPermissionCheck) {
            needPermissionCheck = false;
            PermissionUtil.requestPermissions(CommonTakeImgActivity.this, permissions, "拍照、存储权限被禁止后无法正常使用拍照功能,是否继续申请权限", new Runnable() {
                @Override
                public void run() {
                    if (EasyPermissions.hasPermissions(CommonTakeImgActivity.this, permissions))
                        startCamera();
                    else {
                        CommonTools.showErrorToast(CommonTakeImgActivity.this,"缺少拍照、存储权限");
                        finishWithAnimation();
                    }
                    needPermissionCheck = true;
                }
            });
        }
    }

    private class IOrientationEventListener extends OrientationEventListener {
        private IOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int i) {
            // -1 is OrientationEventListener's unknown-orientation value, so lastOrientation keeps
            // its last good angle.
            if (-1 == i) {
                return;
            }
            // round to the nearest multiple of 90 degrees
            int k = ((i + 45) / 90 * 90) % 360;
            if (lastOrientation != k) {
                lastOrientation = k;
            }
        }
    }

    @Override
    public boolean isRunDurationEnabled() {
        return false;
    }
}
