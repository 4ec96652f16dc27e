/*
 * Answers HTML file-input requests from a WebView and returns file Uris to the page. The user can
 * pick photos from an in-app photo wall, take one with the camera or choose a document.
 * onShowFileChooser stores the WebView callback and picks a mode from the accept types. chooseFile
 * then registers a result listener on the NativeWebView and either shows a menu or starts the file
 * explorer. Results come back through onActivityResult2, which routes them by request code to
 * handleMultiResult or handleFileResult, and both end in deliverResult or deliverResults. tempDir
 * is set by chooseFile and must be in place before camera or photo wall results are processed.
 */
package com.lorsavio.lib.component.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.view.DefaultWebChromeClient;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.FileExplorerActivity;
import com.lorsavio.lib.component.pickimg.ImageCaptureMgr;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.List;

public class FileChooserWebChromeClient extends DefaultWebChromeClient {
    /**
     * Callback for the pending request. deliverResult and deliverResults report to it in
     * preference to uriCallback.
     */
    private ValueCallback<Uri[]> uriArrayCallback;
    private ValueCallback<Uri> uriCallback;
    private Activity activity;
    /**
     * App-specific external directory used as the camera output and for rescaled photo wall
     * images. It is set again on every chooseFile call.
     */
    private File tempDir;
    private NativeWebView nativeWebView;

    public FileChooserWebChromeClient(Activity activity, NativeWebView nativeWebView) {
        super(activity);
        this.activity = activity;
        this.nativeWebView = nativeWebView;
    }

    private void chooseFile(int type) {
        // getExternalFilesDir returns null when external storage is unavailable, and the request
        // is then answered at once with a null result.
        tempDir = activity.getExternalFilesDir("image_common_tempdir");
        if (tempDir == null) {
            deliverResult(null);
            return;
        }

        // Sends the activity results of the pickers started below into onActivityResult2.
        nativeWebView.setOnActivityResultListener(new AbstractBasicActivity.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                onActivityResult2(requestCode, resultCode, data);
            }
        });

        // Type 1 offers the photo wall or the camera, and type 2 goes straight to the file
        // explorer. Any other value offers all three.
        if (type == 1) {
            //弹出选择多媒体的菜单
            ImageCaptureMgr.showImagePickMenuWithDismiss(activity, new Runnable() {
                @Override
                public void run() {
                    openPhotoWall();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            }, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing the menu reports null to the page, which ends the request.
                    deliverResult(null);
                }
            });
        } else if (type == 2) {
            openFileExplorer();
        } else {
            //其他 弹菜单
            ImageCaptureMgr.showUploadMethodMenu(activity,
                    new Runnable() {
                        @Override
                        public void run() {
                            openPhotoWall();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            openCamera();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            openFileExplorer();
                        }
                    },
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            deliverResult(null);
                        }
                    });
        }

    }

    /**
     * Wraps a single Uri in a one-element array for the array callback. A null Uri stays null,
     * which the page sees as a cancel.
     */
    private void deliverResult(Uri uri) {
        if (uriArrayCallback != null) {
            Uri[] uris = null;
            if (uri != null) {
                uris = new Uri[]{uri};
            }
            uriArrayCallback.onReceiveValue(uris);
        } else if (uriCallback != null) {
            uriCallback.onReceiveValue(uri);
        }
    }

    /**
     * The single-Uri callback gets only the first Uri, and a null or empty array yields null.
     */
    private void deliverResults(Uri[] uris) {
        if (uriArrayCallback != null) {
            uriArrayCallback.onReceiveValue(uris);
        } else if (uriCallback != null) {
            Uri realUri = null;
            if (uris != null && uris.length > 0) {
                realUri = uris[0];
            }
            uriCallback.onReceiveValue(realUri);
        }
    }

    //============================ 摄像 图片选择 文件选择 一致性处理
    //拍照上传、相册选择、或者文件上传 最后 都是藏在 uri
    private void onActivityResult2(int requestCode, int resultCode, Intent intent) {
        //照片墙的结果
        if (requestCode == 1937) {
            // Photo wall and camera both return a list of paths under RESULT_DATA, so they share
            // one handler. The request code tells that handler whether to rescale.
            handleMultiResult(requestCode, intent);
        }
        //拍照上传的结果
        else if (requestCode == 1936) {
            handleMultiResult(requestCode, intent);
        }
        else if (requestCode == 1938) {
            // Only the file explorer result is checked against RESULT_OK here.
            handleFileResult(resultCode, intent);
        }
    }

    private void handleFileResult(int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK && intent != null) {
            try {
                //选择的文件的路径
                String filePath = intent.getStringExtra("RESULT_SELECTFILEPATH");
                if (TextUtils.isEmpty(filePath)) {
                    //选取失败
                    deliverResult(null);
                    return;
                }
                File file = new File(filePath);
                if (!file.exists()) {
                    deliverResult(null);
                    //提示
                    CommonTools.showErrorToast(activity, "选择的文件不存在！");
                    return;
                }
                long length = file.length();
                // The limit is 10485760 bytes, 10 × 1024 × 1024, matching the 10M in the message.
                // A file of exactly that size passes.
                if (length > 10485760L) {
                    deliverResult(null);
                    //提示
                    CommonTools.showErrorToast(activity, "文件大小不能超过10M！");
                    return;
                }
                //选择的文件有效
                Uri uri = Uri.fromFile(file);
                deliverResult(uri);
            } catch (Exception e) {
                e.printStackTrace();
                deliverResult(null);
            }
        } else {
            //选取失败
            deliverResult(null);
        }
    }

    private void handleMultiResult(final int requestCode, Intent intent) {
        if (intent == null) {
            deliverResult(null);
            return;
        }
        List<String> pickImgList = intent.getStringArrayListExtra("RESULT_DATA");
        // A missing or empty path list is treated as a cancel.
        if (pickImgList == null || pickImgList.isEmpty()) {
            deliverResult(null);
            return;
        }
        Uri[] rtnArray = new Uri[pickImgList.size()];
        int idx = 0;
        // A failure on any path stops the loop and reports null, so the page gets either all the
        // files or none.
        for (String filePath : pickImgList) {
            File file = null;
            if (requestCode == 1937) {
                // 相册选择的图片先缩放后另存到临时目录
                Bitmap bigBitmap = ImageHelper.decodeSampledFile(filePath, 720, 720);
                if (bigBitmap == null) {
                    deliverResult(null);
                    return;
                }
                String fileName = StringUtils.generateGuid();
                filePath = tempDir.getPath() + File.separator + fileName + ".jpg";
                file = new File(filePath);
                ImageHelper.saveBitmapToFile(bigBitmap, file, 100);
            } else {
                // Camera paths are used as they are.
                file = new File(filePath);
            }
            if (!file.exists()) {
                deliverResult(null);
                return;
            }
            Uri uri = Uri.fromFile(file);
            rtnArray[idx] = uri;
            idx++;
        }
        deliverResults(rtnArray);
    }

    private void openFileExplorer() {
        //打开 文件选择
        Intent intent = new Intent(activity, FileExplorerActivity.class);
        activity.startActivityForResult(intent, 1938);
    }

    private void openPhotoWall() {
        Intent intent = new Intent(activity, PhotoWallActivity.class);
        // Caps the photo wall selection at 10 images.
        intent.putExtra(PhotoWallActivity.EXTRA_MAX_COUNT, 10); //最多只可选10张
        activity.startActivityForResult(intent, 1937);
    }

    private void openCamera() {
        Intent intent = new Intent(activity,CommonTakeImgActivity.class);
        // The camera writes into tempDir, which chooseFile must have set before this runs. At most
        // one photo is requested.
        intent.putExtra("output",tempDir.getPath());//设置图片的输出的路径
        intent.putExtra("EXTRA_ISOPENFRONT", false);
        intent.putExtra("EXTRA_MAXCOUNT", 1);
        intent.putExtra("EXTRA_CAMERATYPE", 1);
        intent.putExtra("IS_NEED_WATER", false);
        activity.startActivityForResult(intent, 1936);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only the array callback is stored. Returning true below means this client now owns the
        // request, so every path must answer the callback, with null to cancel.
        this.uriArrayCallback = filePathCallback;

        //Enables HTML5-Feature file upload (Input type="file" requests)
        if (fileChooserParams == null) {
            chooseFile(0);
        }
        // 5.0+才有这个方法
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (String s : acceptTypes) {
                    builder.append(s);
                    builder.append(",");
                }
                builder.deleteCharAt(builder.length() - 1);
                String acceptTypesStr = builder.toString();
                DebugLog.logInfo("FileChooserWebChromeClient","acceptTypesStr:"+acceptTypesStr);
                if ("image/*".equals(acceptTypesStr)) {
                    chooseFile(1);
                } else if (".doc,.docx,.xls,.xlsx,.pdf,.txt".equals(acceptTypesStr)) {
                    chooseFile(2);
                }else{
                    chooseFile(0);
                }

            } else {
                chooseFile(0);
            }

        } else {
            chooseFile(0);
        }

        return true;
    }
}
