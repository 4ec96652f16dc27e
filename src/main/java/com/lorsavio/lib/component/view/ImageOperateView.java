/*
 * Implements a form field that shows images in a grid, adds them from the camera or a photo wall,
 * and loads existing ones from files, URLs or image servers. fileList holds the image files and
 * imgPathList holds their paths in the same order, plus a trailing null placeholder for the add
 * button while canUpdate is true. Capture uses viewId as the request code, and the host passes
 * results to handleCameraResult, which does its file work in a background task and posts list
 * changes back. Load methods clear both lists, fill them on a thread pool, then post refreshGrid
 * and an imgCount update. initData or setData must run first.
 */
package com.lorsavio.lib.component.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.common.FormComponent;
import com.lorsavio.lib.component.pickimg.ImageCaptureMgr;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.lib.tool.util.RunnableTask;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageOperateView extends LinearLayout implements FormComponent {
    /**
     * Root for the local-save folders chosen by createLocalSaveDir: the app's SD package path plus
     * photos/.
     */
    public static final String PHOTO_DIR = BaseApplication.getSdPackagePath() + "photos/";
    private TextView alertText;
    private View requiredContainer;
    private View requiredMark;
    private TextView describeText;
    private ExpandGridView gridView;
    /**
     * When true and noDeleteLocal is false, captured images are also written under localSavePath.
     */
    private boolean saveLocal = false;
    private boolean canUpdate = true;
    /**
     * Folder for the noDeleteLocal copy, set by setLocalSaveDir or setNoDeleteLocalSaveParam.
     */
    private String localSaveDir = "";
    /**
     * Takes precedence over saveLocal in saveLocalBitmap and copyToLocalDir; removeImage cleans up
     * copies only in localSavePath, never in localSaveDir.
     */
    private boolean noDeleteLocal = false;
    /**
     * Default folder for local copies; createLocalSaveDir may replace it.
     */
    private String localSavePath = BaseApplication.getSdPackagePath() + "photos/localSave/";
    /**
     * Package-private so CloudFileLoader can append to it; index i here matches index i in
     * imgPathList.
     */
    List<File> fileList = new ArrayList<>();
    /**
     * Paths rendered by GridAdapter; with canUpdate the last entry is a null add-button
     * placeholder, so the image entries line up with fileList.
     */
    private List<String> imgPathList = new ArrayList<>();
    private GridAdapter gridAdapter;
    /**
     * Per-view capture folder set in initData; it is null when external storage is unavailable,
     * which blocks camera capture and loadLocalImages.
     */
    private File imageTempDir;
    /**
     * Count used by the max-image checks; loads and deletions recompute it from fileList, each
     * captured image increments it and removeImage decrements it.
     */
    int imgCount = 0;
    private AbstractBasicActivity activity;
    private boolean autoTakeImg; //是否自动拍照打开Activity
    /**
     * Cleared the first time onLayout auto-launches the camera, so later layouts do not launch it
     * again.
     */
    private boolean autoTakePending = true;
    private String submitKey;
    /**
     * Request code for the capture, photo wall and viewer activities; null until initData runs.
     */
    private Integer viewId;
    /**
     * Set by gotoPhotoWall and cleared by takeImage; it tells handleCameraResult where the
     * returned paths came from.
     */
    private boolean pickFromWall;
    private boolean useFrontCamera; //是否使用前置摄像头拍照
    /**
     * Prefix for downloading missing files in loadFiles and loadFileMap; the file name is appended
     * directly.
     */
    private String downloadUrl;
    /**
     * Zero or negative means use maxPicsLimit, and the first check that sees this overwrites the
     * field with it.
     */
    private int maxImgCount = 0;
    /**
     * Keyed by file name without extension; deleteImageFile removes entries by that key.
     */
    private Map<String, File> fileMap = new HashMap<>();
    private BitmapLruCacheMgr bitmapCache;
    /**
     * Passed to the capture activity as EXTRA_CAMERATYPE.
     */
    private int cameraType = 1;
    private boolean drawWatermark = true;
    /**
     * Fallback for maxImgCount, read from DbEditor key max_pics_limit in initView.
     */
    private int maxPicsLimit = 10;
    /**
     * Chooses how loadServerImages builds its URLs; setBaseDownloadUrl turns it off.
     */
    private boolean imgServerDefault = true;
    private int addImageResId = R.drawable.imageicon_add;
    private String baseDownloadUrl;
    /**
     * When set, getTempDir returns this folder instead of the app temp folder.
     */
    private String downloadSavePath;
    /**
     * Output target of the system camera intent when ProjectUtil.isPassing is true;
     * handleCameraResult reads it back.
     */
    private File cameraOutputFile;
    /**
     * Makes setContentFromJson read images from imageTempDir instead of downloading them.
     */
    private boolean showLocal;

    public ImageOperateView(Context context) {
        this(context, null);
    }

    public ImageOperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hosting context must be an AbstractBasicActivity; any other context fails this cast.
        activity = (AbstractBasicActivity) context;
        bitmapCache = BitmapLruCacheMgr.getInstance();
        initView();
    }

    /**
     * 添加图片到显示列表
     *
     * @param file
     */
    final void addFileToList(File file) {
        // Called from loader threads. It decodes the full image and caches it under the same path
        // string GridAdapter looks up. Only imgPathList is updated here, so callers add the file
        // to fileList themselves.
        String absolutePath = file.getPath();
        Bitmap bmp = BitmapFactory.decodeFile(absolutePath);
        if (canUpdate) {
            // Inserts before the trailing null placeholder: with paths [a, null], b goes to index
            // 1, giving [a, b, null].
            imgPathList.add(imgPathList.size() - 1, absolutePath);
        } else {
            imgPathList.add(imgPathList.size(), absolutePath);
        }
        bitmapCache.putBitmap(absolutePath, bmp);
    }

    /**
     * index is a grid position; because the placeholder is last, the same index addresses fileList
     * and imgPathList.
     */
    private void removeImage(int index) {
        File delete = null;
        try {
            // An out-of-range index leaves fileList and imgCount untouched; otherwise the file and
            // its local copy are deleted before the list entry is removed.
            if (index >= 0 && index < fileList.size()) {
                delete = fileList.get(index);
                deleteImageFile(delete, true);
                fileList.remove(index);
                imgCount--;
            }
            if (index >= 0 && index < imgPathList.size()) imgPathList.remove(index);
            refreshGrid();
            // The listener is called only when a file was actually removed, with a one-element
            // list.
            if (this.onDeleteListener != null && delete != null) {
                ArrayList<File> delFiles = new ArrayList<>();
                delFiles.add(delete);
                this.onDeleteListener.onDelete(delFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a file from disk, from fileMap (keyed by the name without extension) and from the
     * bitmap cache. With doDeleteLocalSave it also deletes name.jpg in localSavePath; for example,
     * /t/123.jpg drops key 123 and localSavePath/123.jpg.
     */
    private void deleteImageFile(File file, boolean doDeleteLocalSave) {
        if (file == null) return;
        String fileName = FileUtil.getNameWithoutExtension(file.getName());
        fileMap.remove(fileName);
        FileUtil.deleteFile(file);
        String absolutePath = file.getAbsolutePath();
        bitmapCache.remove(absolutePath);
        if (doDeleteLocalSave) {
            String deleteFilePath = this.localSavePath + File.separator + fileName + ".jpg";
            File deleteFile = new File(deleteFilePath);
            FileUtil.deleteFile(deleteFile);
        }
    }

    /**
     * Joins base names with commas, so [a.jpg, b.jpg] gives a,b; null or empty input gives an
     * empty string.
     */
    public static String joinFileNames(List<File> files) {
        if (files == null || files.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            if (file != null) {
                sb.append(FileUtil.getNameWithoutExtension(file.getName()));
                sb.append(",");
            }
        }
        // Drops the comma appended after the last name.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        LayoutInflater.from(activity)
                .inflate(R.layout.imageoperateview_layout, this);
        alertText = (TextView) findViewById(R.id.struc_alert);
        requiredContainer = findViewById(R.id.requireLayout);
        requiredMark = findViewById(R.id.isRequired);
        describeText = (TextView) findViewById(R.id.struc_describe);
        gridView = (ExpandGridView) findViewById(R.id.gridview);
        // 10 is the default passed to DbEditor when no limit is stored.
        maxPicsLimit  = DbEditor.INSTANCE.getInt("max_pics_limit", 10);
    }

    /**
     * Folder for downloaded images: downloadSavePath if set, otherwise image_common_tempdir under
     * the external app files dir, or under the internal files dir when external storage is
     * unavailable. The folder is created if missing. Unlike imageTempDir it has no viewId
     * subfolder, so views without downloadSavePath share it.
     */
    final String getTempDir() {
        if (downloadSavePath != null) {
            return downloadSavePath;
        }
        File dir = AbstractBasicApplication.app.getExternalFilesDir("image_common_tempdir");
        if (dir == null) {
            File filesDir = AbstractBasicApplication.app.getFilesDir();
            dir = new File(filesDir, "image_common_tempdir");
        }
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Checks that name, once canonicalised, resolves to a path under dir. For example, dir /d with
     * 1.jpg passes, while ../1.jpg resolves to /1.jpg and fails. An I/O error counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes an image into imageTempDir under a new timestamp name and returns the file, or
     * returns null after a toast when imageTempDir is null. With compress it encodes bitmap as
     * JPEG at quality 100. Otherwise it copies defaultFile byte for byte, and bitmap only seeds
     * the cache.
     */
    private File compressToTempFile(Bitmap bitmap, File defaultFile, boolean compress) throws IOException {
        if (this.imageTempDir == null) {
            CommonTools.showErrorToast(this.activity, "SD卡不可用，请检查SD卡！");
            return null;
        }

        String nowTime = StringUtils.generateTimestampName();
        if (!imageTempDir.exists()) {
            imageTempDir.mkdirs();
        }

        String destFilePath = imageTempDir.getAbsolutePath() + "/" + nowTime + ".jpg";
        File destFile = new File(destFilePath);
        // Opening the stream creates or truncates destFile before either branch runs; in the copy
        // branch nothing is written through it.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));

        boolean compressSucc;
        if (compress) {
            compressSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } else {
            compressSucc = FileUtil.copyFile(defaultFile, destFile);
        }
        // The success flag is only logged; destFile is returned either way.
        DebugLog.logInfo("ImageOperateView", "afterCamera compress succ "+compressSucc+",quality 100,dest size "+destFile.length());

        // Cached under destFilePath so the grid can find the image by its path without decoding it
        // again.
        bitmapCache.putBitmap(destFilePath, bitmap);
        bos.close();
        return destFile;
    }

    /**
     * Writes bmp as JPEG at quality 100 into localSaveDir when noDeleteLocal is set, else into
     * localSavePath when saveLocal is set, else does nothing. A failed encode is only logged.
     */
    private void saveLocalBitmap(Bitmap bmp, String fileName) throws FileNotFoundException, IOException {
        String localPath;
        BufferedOutputStream bos;
        boolean result;
        if (this.noDeleteLocal) {
            localPath = this.localSaveDir + File.separator + fileName;
            File localFile = new File(localPath);
            bos = new BufferedOutputStream(new FileOutputStream(localFile));
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            if (result) {
                DebugLog.logInfo("ImageOperateView", "本地存储图片(不删除)成功：" + localPath);
            } else {
                DebugLog.logInfo("ImageOperateView", "本地存储图片(不删除)失败：" + localPath);
            }
            bos.close();
        } else if (this.saveLocal) {
            localPath = this.localSavePath + File.separator + fileName;
            File localFile = new File(localPath);
            bos = new BufferedOutputStream(new FileOutputStream(localFile));
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            if (result) {
                DebugLog.logInfo("ImageOperateView", "本地存储图片成功：" + localPath);
            } else {
                DebugLog.logInfo("ImageOperateView", "本地存储图片失败：" + localPath);
            }
            bos.close();
        }
    }

    /**
     * Chooses the target folder the same way as saveLocalBitmap, but copies the file unchanged
     * under its own name.
     */
    private void copyToLocalDir(File sourceFile) {
        String fileName = sourceFile.getName();
        if (this.noDeleteLocal) {
            String localPath = this.localSaveDir + File.separator + fileName;
            File localFile = new File(localPath);
            FileUtil.copyFile(sourceFile, localFile);
        } else if (this.saveLocal) {
            String localPath = this.localSavePath + File.separator + fileName;
            File localFile = new File(localPath);
            FileUtil.copyFile(sourceFile, localFile);
        }
    }

    /**
     * Receives the files removed by removeImage or by a delete result in handleCameraResult.
     */
    public interface OnDeleteListener {
        void onDelete(List<File> files);
    }

    private OnDeleteListener onDeleteListener;

    public void setOnDeleteListener(OnDeleteListener lis) {
        this.onDeleteListener = lis;
    }

    private OnGotoActionListener gotoActionListener;

    /**
     * Launches the photo wall with the number of remaining slots: maxImgCount 10 and imgCount 3
     * pass 7. The result comes back with viewId as the request code, through either the listener
     * or startActivityForResult.
     */
    private void gotoPhotoWall() {
        // Set before launch so handleCameraResult treats the returned paths as picked images.
        this.pickFromWall = true;
        Intent intent = new Intent(this.activity, PhotoWallActivity.class);
        if (this.maxImgCount <= 0) {
            maxImgCount = maxPicsLimit;
        }
        int canTakeNum = 0;
        if (maxImgCount > 0) {
            canTakeNum = maxImgCount - imgCount;
        }
        intent.putExtra(PhotoWallActivity.EXTRA_MAX_COUNT, canTakeNum);
        if (gotoActionListener != null) {
            gotoActionListener.gotoAction(intent, viewId);
        } else {
            activity.startActivityForResult(intent, viewId);
        }
    }

    /**
     * Starts a capture activity unless the view is read-only or has no temp folder.
     */
    private void takeImage() {
        if (!this.canUpdate) {
            return;
        }
        if (this.imageTempDir == null) {
            CommonTools.showErrorToast(this.activity, "SD卡不可用，请检查SD卡！");
            return;
        }

        this.pickFromWall = false;
        final Intent intent;
        boolean hasWaterTag = DbEditor.INSTANCE.getBoolean("water_mark_open", true);
        String outPath = this.imageTempDir.getPath();
        DebugLog.logInfo("ImageOperateView", "图片输出路径:" + outPath);
        // Under isPassing the system camera writes to a fresh timestamped file shared through a
        // content URI; otherwise CommonTakeImgActivity receives the folder path in the output
        // extra.
        if (ProjectUtil.isPassing()) {
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraOutputFile = new File(imageTempDir, StringUtils.generateTimestampName() + ".jpg");
            Uri fileUri = FileIntentUtils.getUriForFile(activity, cameraOutputFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            intent = new Intent(this.activity, CommonTakeImgActivity.class);
            intent.putExtra("output", outPath);
        }
        intent.putExtra("EXTRA_ISOPENFRONT", useFrontCamera);
        intent.putExtra("EXTRA_CAMERATYPE", this.cameraType);
        // The watermark is requested only when both the global water_mark_open setting and
        // drawWatermark are true.
        intent.putExtra("IS_NEED_WATER", hasWaterTag && this.drawWatermark);
        int canTakeNum = 0;
        // Same remaining-count rule as gotoPhotoWall: a non-positive maxImgCount becomes
        // maxPicsLimit before the subtraction.
        if (maxImgCount <= 0) {
            maxImgCount = maxPicsLimit;
        }
        if (maxImgCount > 0) {
            canTakeNum = maxImgCount - imgCount;
        }
        intent.putExtra("EXTRA_MAXCOUNT", canTakeNum);
        try {
            if (gotoActionListener != null) {
                gotoActionListener.gotoAction(intent, viewId);
            } else {
                activity.startActivityForResult(intent, viewId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("ImageOperateView", "takeImage startActivityForResult error:" + viewId);
        }
    }

    /**
     * Entry point for the results of the capture, photo wall and viewer activities; results for
     * other request codes and non-OK results are ignored. File work runs inside a RunnableTask,
     * and every list change is posted to the view's thread with View.post.
     */
    public void handleCameraResult(final int requestCode,
                                   final int resultCode, final Intent data) {
        DebugLog.logInfo("ImageOperateView", "afterCamera start");
        if (requestCode != viewId.intValue())
            return;
        if (resultCode == Activity.RESULT_OK) {
            new RunnableTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isDelePic = false;
                        if (data != null) {
                            // A RESULT_ISDELETE flag switches to the deletion branch, where
                            // RESULT_DATA lists the paths to drop.
                            isDelePic = data.getBooleanExtra("RESULT_ISDELETE", false);
                        }
                        if (!isDelePic) {
                            List<String> tmpList = new ArrayList<>();
                            boolean passing = ProjectUtil.isPassing();
                            // System-camera captures come from cameraOutputFile; photo wall picks
                            // and CommonTakeImgActivity results arrive as RESULT_DATA.
                            if (passing && !pickFromWall) {
                                if (cameraOutputFile != null && cameraOutputFile.exists()) {
                                    tmpList.add(cameraOutputFile.getAbsolutePath());
                                }
                            } else {
                                if (data != null) {
                                    // This local list shadows the field and holds only the
                                    // returned paths.
                                    ArrayList<String> imgPathList = data.getStringArrayListExtra("RESULT_DATA");
                                    if (imgPathList != null) {
                                        tmpList.addAll(imgPathList);
                                    }
                                }
                            }
                            // Returns without posting refreshGrid when nothing came back.
                            if (tmpList.isEmpty()) return;
                            for (String path : tmpList) {
                                DebugLog.logInfo("ImageOperateView", "图片解析路径:" + path);
                                File file;
                                // Picked image: the fixed file is decoded at a requested 720x720
                                // to check that it is readable. The temp copy is the full fixed
                                // file, while saveLocalBitmap stores the decoded bitmap.
                                if (pickFromWall) {
                                    File sourceFile = new File(path);
                                    File watermarkedFile = ImageHelper.fixImageFile(activity, sourceFile);
                                    Bitmap bitmap = ImageHelper.decodeSampledFile(watermarkedFile.getAbsolutePath(), 720, 720);
                                    if (bitmap == null) {
                                        CommonTools.showToast(activity, "解析图片异常！", 2);
                                        continue;
                                    } else {
                                        file = compressToTempFile(bitmap, watermarkedFile, false);
                                        if (file == null || !file.exists()) {
                                            DebugLog.logInfo("ImageOperateView", "图片丢失");
                                            CommonTools.showErrorToast(activity, "图片丢失:" + path);
                                            continue;
                                        } else {
                                            saveLocalBitmap(bitmap, file.getName());
                                        }
                                    }
                                } else {
                                    // System camera: when enabled, a red location watermark is
                                    // drawn into the fixed file in place. The file is then copied
                                    // into imageTempDir under a new timestamp name, and the
                                    // original capture is deleted.
                                    if (passing) {
                                        File sourceFile = new File(path);
                                        File watermarkedFile = ImageHelper.fixImageFile(activity, sourceFile);
                                        boolean hasWaterTag = DbEditor.INSTANCE.getBoolean("water_mark_open", true);
                                        if (hasWaterTag && drawWatermark) {
                                            // The progress dialog is shown and dismissed on the UI
                                            // thread, and the finally block dismisses it even if
                                            // watermarking throws.
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    activity.showProgressDialog("加载数据中...", false);
                                                }
                                            });
                                            try {
                                            String title = ImageHelper.buildLocationWithDetail(null, LocateManager.INSTANCE.getLastLocation());
                                            // No watermark is drawn when no location text is
                                            // available.
                                            if (!TextUtils.isEmpty(title)) {
                                                Bitmap bitmap = ImageHelper.addWatermark(BitmapFactory.decodeFile(watermarkedFile.getAbsolutePath()), title, Color.RED);
                                                ImageHelper.saveBitmapToFile(bitmap, watermarkedFile, 100);
                                                bitmap.recycle();
                                            }
                                            } finally {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    activity.dismissProgressDialog();
                                                }
                                            });
                                            }
                                        }
                                        file = compressToTempFile(null,watermarkedFile,false);
                                        //删除源文件
                                        FileUtil.deleteFile(sourceFile);
                                    } else {
                                        // CommonTakeImgActivity results are used where they are,
                                        // without copying.
                                        file = new File(path);
                                    }
                                    if (!file.exists()) {
                                        DebugLog.logInfo("ImageOperateView", "图片丢失");
                                        CommonTools.showErrorToast(activity, "图片丢失:" + path);
                                        continue;
                                    } else {
                                        // Only files that exist are kept, and each one is copied
                                        // to the local save folder.
                                        copyToLocalDir(file);
                                    }
                                }
                                // One addition is posted per file, so this method changes the
                                // lists only on the view's thread, and the placeholder stays last.
                                final File addFile = file;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileList.add(addFile);
                                        if (canUpdate) {
                                            imgPathList.add(imgPathList.size() - 1, addFile.getPath());
                                        } else {
                                            imgPathList.add(imgPathList.size(), addFile.getPath());
                                        }
                                        imgCount++;
                                    }
                                });
                            }
                        } else {
                            // Removes the returned paths from imgPathList and the matching files
                            // from fileList. A matched path is taken out of the returned list, so
                            // it matches at most one file. The listener receives the matches,
                            // possibly none.
                            post(new Runnable() {
                            @Override
                            public void run() {
                            // 判断返回内容删除文件
                            ArrayList<String> delimgPathList = data.getStringArrayListExtra("RESULT_DATA");
                            List<File> delFiles = new ArrayList<>();
                            if (delimgPathList != null) {
                                imgPathList.removeAll(delimgPathList);
                                for (File file : fileList) {
                                    if (file != null) {
                                        String filePath = file.getPath();
                                        if (delimgPathList.contains(filePath)) {
                                            delFiles.add(file);
                                            delimgPathList.remove(filePath);
                                        }
                                    }
                                }
                            }
                            if (onDeleteListener != null) {
                                onDeleteListener.onDelete(delFiles);
                            }
                            fileList.removeAll(delFiles);
                            imgCount = fileList.size();
                            }
                            });
                        }
                        // Posted after the per-file additions, so it runs once they have been
                        // applied.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                refreshGrid();
                            }
                        });
                    } catch (Exception e) {
                        // An exception skips the remaining paths and the final refresh; additions
                        // already posted still apply.
                        DebugLog.logInfo("ImageOperateView", "Exception:" + e.toString());

                        e.printStackTrace();
                    }
                }
            }).execute();
        }
    }

    /**
     * Empties both lists and restores the placeholder for editable views; imgCount is left as it
     * was.
     */
    public void resetList() {
        imgPathList.clear();
        fileList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        refreshGrid();
    }

    /**
     * True when fileList is empty; the placeholder does not count.
     */
    public boolean hasNoImages() {
        List<File> fileList1 = getAllFileList1();
        return fileList1 == null || fileList1.size() == 0;
    }

    /**
     * Created without a Looper argument, so it uses the Looper of the thread that constructs the
     * view; the background loaders post their final refresh through it.
     */
    final Handler mainHandler = new Handler();

    /**
     * Copies the saved list, placeholder included, keeping only null entries and paths whose files
     * still exist. fileList is rebuilt from those files, and imgCount follows it.
     */
    public void restoreState(final CommonSavedState state) {
        imgPathList.clear();
        fileList.clear();
        // This is the list saveState stored, and any null in it is where the placeholder sat.
        List<String> savedList = (List<String>) state.getValue("imgReferenceList");
        imgPathList = new ArrayList<>();
        for (final String reference : savedList) {
            if (reference != null) {
                File file = new File(reference);
                if (file.exists()) {
                    fileList.add(file);
                    imgPathList.add(reference);
                }
            } else {
                imgPathList.add(null);
            }
        }
        imgCount = fileList.size();
        refreshGrid();
    }

    /**
     * Stores imgPathList itself, null placeholder included, under imgReferenceList, the key
     * restoreState reads.
     */
    public void saveState(final CommonSavedState state) {
        state.putValue("imgReferenceList", imgPathList);
    }

    /**
     * Sets the request code, resets both lists with a fresh placeholder and picks imageTempDir.
     * For example, viewId 5 with dirName forms gives image_common_tempdir/forms/5 under the
     * external app files dir, and a null dirName gives image_common_tempdir/5.
     */
    public void initData(int viewId, String dirName) {
        DebugLog.logInfo("ImageOperateView", "setData");
        this.viewId = viewId;
        this.fileList.clear();
        this.imgPathList.clear();
        if (this.canUpdate) {
            imgPathList.add(null);
        }

        // Without external storage imageTempDir is set to null, which disables capture and
        // loadLocalImages.
        File externalFilesDir = this.activity.getExternalFilesDir("image_common_tempdir");
        if (externalFilesDir == null) {
            this.imageTempDir = null;
            CommonTools.showErrorToast(activity, "SD卡不可用，请检查SD卡！");
        } else {
            if (dirName == null) {
                this.imageTempDir = new File(
                        externalFilesDir.getPath() + File.separator + viewId);
            } else {
                this.imageTempDir = new File(
                        externalFilesDir.getPath() + File.separator + dirName + File.separator + viewId);
            }

            if (!this.imageTempDir.exists()) {
                this.imageTempDir.mkdirs();
            }
        }
        this.refreshGrid();
    }

    /**
     * An empty desc hides the label row, and color 0 keeps the current color. When not required,
     * the mark is INVISIBLE, so it keeps its space.
     */
    public void setDescribe(String desc, boolean required, int describeColor) {
        if (StringUtils.isEmpty(desc)) {
            requiredContainer.setVisibility(GONE);
            describeText.setVisibility(GONE);
        } else {
            if (describeColor != 0) {
                describeText.setTextColor(describeColor);
            }
            requiredContainer.setVisibility(VISIBLE);
            describeText.setVisibility(VISIBLE);
            describeText.setText(desc);
            if (required) {
                requiredMark.setVisibility(VISIBLE);
            } else {
                requiredMark.setVisibility(INVISIBLE);
            }
        }
    }

    public void setNeedLocateInfo(boolean needLocateInfo) {

    }

    public void setNeedTimeInfo(boolean needTimeInfo) {

    }

    /**
     * Creates the adapter on the first call; later calls only notify it, since it reads
     * imgPathList directly.
     */
    public void refreshGrid() {
        if (this.gridAdapter == null) {
            this.gridAdapter = new GridAdapter(this.activity);
            this.gridView.setAdapter(this.gridAdapter);
        } else {
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns saveLocal on or off and picks localSavePath: (root) maps to showImages on the SD card,
     * other names map to PHOTO_DIR plus the name, and an empty name keeps the current path. The
     * folder is created if missing and returned.
     */
    public File createLocalSaveDir(boolean doSave, String dirName) {
        saveLocal = doSave;
        if (!StringUtils.isEmpty(dirName)) {
            if (dirName.equals("(root)")) {
                localSavePath = CommonTools.getSdCardPath() + "/showImages/";
            } else {
                localSavePath = PHOTO_DIR + dirName;
            }
        }
        File dir = new File(localSavePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void hideRequired() {
        requiredMark.setVisibility(GONE);
    }

    /**
     * Shows the given files, downloading any missing ones by name from downloadUrl into
     * getTempDir. Null or empty input returns at once, before the lists are cleared, so the
     * current images stay.
     */
    public void loadFiles(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tempDir = getTempDir();
                    for (File file : files) {
                        if (file == null) {
                            continue;
                        }
                        if (!file.exists()) {
                            // Example: a missing file 7.jpg is fetched from downloadUrl followed
                            // by 7.jpg and saved as 7.jpg in tempDir.
                            String fileName = file.getName();
                            String fileUrl = downloadUrl + fileName;
                            String downloadFilePath = DownloadUtil.downloadUriToDir(Uri.parse(fileUrl), tempDir, fileName);
                            // A failed download keeps the original missing file, which the exists
                            // check below then drops.
                            if (downloadFilePath != null) {
                                file = new File(downloadFilePath);
                            }
                        }
                        if (file.exists()) {
                            fileList.add(file);
                            addFileToList(file);
                        }
                    }

                } catch (Exception e) {
                    fileList.clear();
                    imgPathList.clear();
                    if (canUpdate) {
                        imgPathList.add(null);
                    }
                    e.printStackTrace();
                }
                // After the grid refresh, imgCount is set on the handler thread from whatever
                // fileList holds.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    @Override
    public void setContentFromJson(JSONObject jsonData, String key) {
        if (jsonData == null) return;
        String images = jsonData.getString(key);
        if (showLocal) {
            loadLocalImages(images);
        } else {
            loadServerImages(images);
        }
    }

    /**
     * Downloads comm-form images: key abc is requested as commform/, then the tenant id, then
     * /abc, with thumbnail=false, from the show-image endpoint, and saved as abc.jpg in
     * getTempDir.
     */
    public void loadCloudImages(final String images) {
        if (StringUtils.isEmpty(images)) {
            return;
        }
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String tempDir = getTempDir();
                String[] split = images.split(",");
                String url = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), "data-service/comm-form/show-image?key=");
                String commFormKeyPrefix = "commform/" + BaseApplication.getTenantId() + "/";
                for (String key : split) {
                    // Keys whose file name would land outside tempDir are skipped.
                    if (!isInsideDir(tempDir, key + ".jpg")) continue;
                    String finalKey = commFormKeyPrefix + key;
                    String fileUrl = url + finalKey + "&thumbnail=false";
                    String downloadFilePath = DownloadUtil.downloadUrlToDir(fileUrl, tempDir, key + ".jpg");
                    if (downloadFilePath != null) {
                        File file = new File(downloadFilePath);
                        if (file.exists()) {
                            fileList.add(file);
                            addFileToList(file);
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    /**
     * Works like loadFiles, but over the map's values in its iteration order. The map becomes
     * fileMap itself, so later deletions remove entries from the caller's map.
     */
    public void loadFileMap(final Map<String, File> files) {
        if (files == null) {
            return;
        }
        fileMap = files;
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tempDir = getTempDir();
                    for (File file : files.values()) {
                        if (file == null) {
                            continue;
                        }
                        if (!file.exists()) {
                            String fileName = file.getName();
                            String fileUrl = downloadUrl + fileName;
                            String downloadFilePath = DownloadUtil.downloadUriToDir(Uri.parse(fileUrl), tempDir, fileName);
                            if (downloadFilePath != null) {
                                file = new File(downloadFilePath);
                            }
                        }
                        if (file.exists()) {
                            fileList.add(file);
                            addFileToList(file);
                        }
                    }
                } catch (Exception e) {
                    fileList.clear();
                    imgPathList.clear();
                    if (canUpdate) {
                        imgPathList.add(null);
                    }
                    e.printStackTrace();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    /**
     * Shows key.jpg files already in imageTempDir without downloading. It needs initData to have
     * set imageTempDir, and missing files are skipped without notice.
     */
    public void loadLocalImages(final String images) {
        if (StringUtils.isEmpty(images)) return;
        if (this.imageTempDir == null) return;
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String[] split = images.split(",");
                for (String key : split) {
                    if (!isInsideDir(imageTempDir.getPath(), key + ".jpg")) continue;
                    String filePath = imageTempDir.getPath() + "/" + key + ".jpg";
                    File file = new File(filePath);
                    if (file.exists()) {
                        fileList.add(file);
                        addFileToList(file);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    /**
     * With imgServerDefault each URL comes from buildThumbnailUrl with the stored tenantId.
     * Otherwise it is baseDownloadUrl plus key.jpg, or getImageUrl(key) when baseDownloadUrl is
     * empty. Files are saved as key.jpg in getTempDir.
     */
    public void loadServerImages(final String images) {
        if (StringUtils.isEmpty(images)) {
            return;
        }
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String tempDir = getTempDir();
                String[] split = images.split(",");
                if (imgServerDefault) {
                    String url = ImageHelper.getImageBaseUrl();
                    String appkey = DbEditor.INSTANCE.getString("tenantId", "");
                    for (String key : split) {
                        if (!isInsideDir(tempDir, key + ".jpg")) continue;
                        String fileUrl = ImageHelper.buildThumbnailUrl(url, key, appkey, false);
                        String downloadFilePath = DownloadUtil.downloadUrlToDir(fileUrl, tempDir, key + ".jpg");
                        if (downloadFilePath != null) {
                            File file = new File(downloadFilePath);
                            if (file.exists()) {
                                fileList.add(file);
                                addFileToList(file);
                            }
                        }
                    }
                } else {
                    for (String key : split) {
                        if (!isInsideDir(tempDir, key + ".jpg")) continue;
                        String fileUrl = TextUtils.isEmpty(baseDownloadUrl) ? ImageHelper.getImageUrl(key) : StringUtils.joinUrl(baseDownloadUrl, key + ".jpg");
                        String downloadFilePath = DownloadUtil.downloadUrlToDir(fileUrl, tempDir, key + ".jpg");
                        if (downloadFilePath != null) {
                            File file = new File(downloadFilePath);
                            if (file.exists()) {
                                fileList.add(file);
                                addFileToList(file);
                            }
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    /**
     * Shows the pick menu: the first runnable opens the photo wall and the second opens the
     * camera.
     */
    public void checkCameraPermission() {
        try {
            ImageCaptureMgr.showImagePickMenu(this.activity, new Runnable() {

                @Override
                public void run() {
                    gotoPhotoWall();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    takeImage();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array; getAllFileList1 returns the live list.
     */
    public File[] getAllFileList() {
        return fileList.toArray(new File[0]);
    }

    /**
     * The live list, so changes made through it change the view's state.
     */
    public List<File> getAllFileList1() {
        return fileList;
    }

    public String getAllFileNameList() {
        return joinFileNames(fileList);
    }

    /**
     * Returns base names without extension, or null rather than an empty list when there are no
     * files.
     */
    public ArrayList<String> getFileNameList() {
        ArrayList<String> fileNameList = new ArrayList<>();
        File[] files = getAllFileList();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file != null) {
                    fileNameList.add(FileUtil.getNameWithoutExtension(file.getName()));
                }
            }
            return fileNameList;
        }
        return null;
    }

    @Override
    public String getSubmitKey() {
        return this.submitKey;
    }

    /**
     * Unboxes viewId, so it needs initData or setData to have run.
     */
    public int getViewId() {
        return viewId;
    }

    public void loadSingleUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final List<String> paths = new ArrayList<>();
        paths.add(path);
        loadUrls(paths);
    }

    /**
     * Downloads each non-empty URL into getTempDir. Names are generated as timestamps rather than
     * taken from the URL, and failed downloads are skipped.
     */
    public void loadUrls(final List<String> paths) {
        if (paths == null || paths.isEmpty()) return;
        fileList.clear();
        imgPathList.clear();
        if (canUpdate) {
            imgPathList.add(null);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String tempDir = getTempDir();
                for (String url : paths) {
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    String name = StringUtils.generateTimestampName() + ".jpg";
                    String downloadFilePath = DownloadUtil.downloadUrlToDir(url, tempDir, name);
                    if (downloadFilePath != null) {
                        File file = new File(downloadFilePath);
                        if (file.exists()) {
                            fileList.add(file);
                            addFileToList(file);
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        imgCount = fileList.size();
                    }
                });
            }
        });
    }

    /**
     * Auto-capture fires on the first layout after viewId is set; autoTakePending is cleared
     * first, so it fires only once.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!this.autoTakeImg)
            return;
        if (this.autoTakePending && viewId != null) {
            this.autoTakePending = false;
            takeImage();
        }
    }

    public void setAddImageResId(int addImageResId) {
        this.addImageResId = addImageResId;
    }

    public void setAutoTakeimg(boolean autoTakeimg) {
        this.autoTakeImg = autoTakeimg;
    }

    /**
     * An empty value is ignored; otherwise loadServerImages switches to baseDownloadUrl.
     */
    public void setBaseDownloadUrl(String baseDownloadUrl) {
        if (TextUtils.isEmpty(baseDownloadUrl)) return;
        this.imgServerDefault = false;
        this.baseDownloadUrl = baseDownloadUrl;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * When true, the add button offers a choice of camera or photo wall; otherwise it goes
     * straight to the camera.
     */
    private boolean canSelectImg = false;

    public void setCanSelectImg(boolean canSelectImg) {
        this.canSelectImg = canSelectImg;
    }

    /**
     * Keeps the placeholder rule: becoming editable appends a null, and becoming read-only drops
     * the last entry, so [a, null] becomes [a].
     */
    public void setCanUpdate(boolean canUpdate) {
        if (this.canUpdate == canUpdate)
            return;
        this.canUpdate = canUpdate;
        if (canUpdate) {
            this.imgPathList.add(null);
        } else {
            if (!imgPathList.isEmpty()) {
                imgPathList.remove(imgPathList.size() - 1);
            }
        }
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    public void setData(int viewId) {
        initData(viewId, null);
    }

    public void setDescribeInfo(String s) {
        if (StringUtils.isEmpty(s)) {
            requiredContainer.setVisibility(GONE);
            describeText.setVisibility(GONE);
        } else {
            requiredContainer.setVisibility(VISIBLE);
            describeText.setVisibility(VISIBLE);
            describeText.setText(s);
        }
    }

    /**
     * A color of 0 leaves the current color unchanged.
     */
    public void setDescribeInfoColor(int color) {
        if (color != 0) {
            this.describeText.setTextColor(color);
        }
    }

    /**
     * Prefix for missing-file downloads in loadFiles and loadFileMap; file names are appended
     * directly, with no separator added.
     */
    public void setDownloadPath(String s) {
        downloadUrl = s;
    }

    /**
     * Redirects getTempDir to this folder and creates it if missing.
     */
    public void setDownloadSavePath(String downloadSavePath) {
        this.downloadSavePath = downloadSavePath;
        File file = new File(this.downloadSavePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void setDrawWatermark(boolean drawWatermark) {
        this.drawWatermark = drawWatermark;
    }

    public void setGotoActionListener(final OnGotoActionListener gotoActionListener) {
        this.gotoActionListener = gotoActionListener;
    }

    public void setImgServerDefault(boolean imgServerDefault) {
        this.imgServerDefault = imgServerDefault;
    }

    public void setLabel(String label) {
        setDescribeInfo(label);
    }

    /**
     * A non-null path enables the noDeleteLocal copy into it; null turns that copy off.
     */
    public void setLocalSaveDir(String path) {
        if (path == null) {
            noDeleteLocal = false;
            localSaveDir = null;
        } else {
            noDeleteLocal = true;
            localSaveDir = path;
            File dir = new File(localSaveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public void setMaxImgCount(int maxCount) {
        // A value of 0 or less makes the limit checks fall back to maxPicsLimit.
        this.maxImgCount = maxCount;
    }

    /**
     * A non-empty id points the noDeleteLocal copy at wqgj/ plus the id on the SD card. An empty
     * id turns the copy off but keeps the old folder value.
     */
    public void setNoDeleteLocalSaveParam(String fileId) {

        if (!StringUtils.isEmpty(fileId)) {
            noDeleteLocal = true;
            localSaveDir = CommonTools.getSdCardPath() + "/wqgj/" + fileId;
            File dir = new File(localSaveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            noDeleteLocal = false;
        }
    }

    public void setReadOnly(boolean readonly) {
        this.setCanUpdate(!readonly);
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredMark.setVisibility(VISIBLE);
        } else {
            requiredMark.setVisibility(INVISIBLE);
        }
    }

    public void setShowLocal(boolean showLocal) {
        this.showLocal = showLocal;
    }

    public void setSubmitKey(String submitKey) {
        this.submitKey = submitKey;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    /**
     * Lets the host launch the capture, photo wall and viewer intents itself, with viewId as the
     * request code.
     */
    public interface OnGotoActionListener {
        void gotoAction(Intent intent, Integer viewId);
    }

    /**
     * Renders imgPathList; the count includes the placeholder, which becomes the add button.
     */
    private class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imgPathList.size();
        }

        @Override
        public Object getItem(int position) {
            return imgPathList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their holder, and circular display is set only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.imageoperateview_item,
                        null);
                holder = new ViewHolder();
                holder.imgView = (CommonImageView) convertView
                        .findViewById(R.id.img);
                holder.deleteIcon = (ImageView) convertView
                        .findViewById(R.id.btn_delete);
                holder.imgView.setCircularImage(true);
                holder.imgView.setCircularMode(2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the last cell can be the add button, and only while canUpdate; read-only lists
            // have no placeholder, so their last cell is an image.
            if (position == imgPathList.size() - 1) {
                if (canUpdate) {
                    holder.deleteIcon.setVisibility(GONE);
                    convertAddView(holder, convertView, position);
                } else {
                    convertImageView(holder, convertView, position);
                }
            } else {
                convertImageView(holder, convertView, position);
            }
            return convertView;
        }

        private void convertAddView(ViewHolder holder, View convertView, final int position) {
            holder.imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imgView.setImageResource(addImageResId);
            holder.imgView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Limit check: with maxImgCount 10 and imgCount 10, 11 exceeds 10, so a toast
                    // appears and nothing is launched.
                    if (maxImgCount <= 0) {
                        maxImgCount = maxPicsLimit;
                    }
                    if (maxImgCount > 0) {
                        if (imgCount + 1 > maxImgCount) {
                            CommonTools.showToast(activity, "最多拍摄" + maxImgCount + "张照片", 2);
                            return;
                        }
                    }
                    CommonTools.hideSoftInput(activity);

                    if (canSelectImg) {
                        checkCameraPermission();
                    } else {
                        takeImage();
                    }
                }
            });
        }

        private void convertImageView(ViewHolder holder, View convertView, final int position) {
            if (canUpdate) {
                holder.deleteIcon.setVisibility(VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            // The position is captured at bind time. Deletion asks for confirmation, then
            // removeImage refreshes the grid, so the rows rebind with their new positions.
            holder.deleteIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AbstractBasicActivity.showConfirmDialog(activity, "确认删除图片?", null, new Runnable() {
                        @Override
                        public void run() {
                            removeImage(position);
                        }
                    });
                }
            });
            holder.imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imgView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Nulls are dropped so the viewer gets only images; because the placeholder is
                    // last, position still indexes this list.
                    List<String> imgPathList1 = new ArrayList<>();
                    for (String imgPath : imgPathList) {
                        if (imgPath != null) {
                            imgPathList1.add(imgPath);
                        }
                    }
                    int itemPos = position;
                    if (canUpdate) {
                        itemPos = position;
                    }
                    Intent intent = ZoomableImgShowActivity.createIntent(activity, imgPathList1, itemPos, canUpdate);

                    // An editable view opens the viewer for a result under viewId, where the
                    // RESULT_ISDELETE branch of handleCameraResult applies; read-only views just
                    // start it.
                    if (canUpdate) {
                        if (gotoActionListener == null) {
                            activity.startActivityForResult(intent, viewId);
                        } else {
                            gotoActionListener.gotoAction(intent, viewId);
                        }
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });
            // 缩略图
            try {
                if (position < imgPathList.size()) {
                    String imagePath = imgPathList.get(position);
                    Bitmap bitmap = bitmapCache.getBitmap(imagePath);
                    // On a cache miss the image is decoded from fileList at the same position,
                    // which relies on both lists being aligned, and is cached under its absolute
                    // path.
                    if (bitmap == null) {
                        if (canUpdate) {
                            imagePath = fileList.get(position).getAbsolutePath();
                        } else {
                            imagePath = fileList.get(position).getAbsolutePath();
                        }
                        bitmap = ImageHelper.decodeSampledFile(imagePath, 720, 720);
                        bitmapCache.putBitmap(imagePath, bitmap);
                    }
                    holder.imgView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                // An error here leaves the cell's current image in place.
                e.printStackTrace();
            }

        }

        /**
         * Holds a row's image and delete views between recycles.
         */
        private class ViewHolder {
            private CommonImageView imgView;
            private ImageView deleteIcon;
        }
    }
}
