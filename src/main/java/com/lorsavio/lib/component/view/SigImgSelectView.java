/*
 * Turns an inherited image view into a tappable avatar picker. If enabled, a tap requests camera
 * and storage permissions; once both are granted it opens the parent class's image source menu.
 * Picked bitmaps arrive through onBitmapReady, are shown, and are forwarded to an optional
 * BitmapCallback. The constructor fixes the save folder before init, so the local cache and
 * showAvatar write into the same directory.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.callback.BitmapCallback;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class SigImgSelectView extends AbstractImgOperateView {
    private BitmapCallback listener;

    public SigImgSelectView(Context context) {
        this(context, null);
    }

    /**
     * When false, taps do nothing, although the click listener stays registered.
     */
    private boolean clickable = true;

    public SigImgSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getExternalFilesDir returns null when shared storage is unavailable, so the code falls
        // back to a subfolder of the same name in the app's internal files directory.
        File saveDir = context.getExternalFilesDir("im_head");
        if (saveDir != null) {
            this.setSavePath(saveDir.getPath());
        } else {
            this.setSavePath(context.getFilesDir().getPath() + File.separator + "im_head");
        }

        // This must run after setSavePath, because init passes savePath to setLocalCache.
        this.init();
    }

    private void requestPermissions() {
        try {
            String[] perms = new String[]{
                    "android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};
            // The cast needs the view's context to be an Activity. Any other context throws
            // ClassCastException, which the catch below turns into an error toast.
            PermissionUtil.requestPermissions((Activity) this.context, perms,
                    "权限拒绝后部分功能不能正常使用,是否继续申请?",
                    new Runnable() {
                        @Override
                        public void run() {
                            // The callback checks both permissions again: hasPermissions is true
                            // only when all of them are granted. Otherwise the user sees an error
                            // toast instead of the menu.
                            boolean canCamera = EasyPermissions.hasPermissions(
                                    SigImgSelectView.this.context, perms);
                            if (canCamera) {
                                showImageSourceMenu();
                            } else {
                                CommonTools.showErrorToast(SigImgSelectView.this.context,
                                        "权限拒绝后部分功能不能正常使用！");
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            CommonTools.showErrorToast(this.context, "系统异常");
        }
    }

    private void init() {
        this.setLocalCache(true, this.savePath);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SigImgSelectView.this.clickable) {
                    SigImgSelectView.this.requestPermissions();
                }

            }
        });
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A null bitmap keeps the current image but is still passed on, so a listener must handle
        // null.
        if (bitmap != null) {
            this.setImageBitmap(bitmap);
        }

        if (this.listener != null) {
            this.listener.onBitmapReady(bitmap);
        }

    }

    /**
     * Shows bitmap as the avatar now stored at url: it goes into the memory cache and the local
     * avatar folder under url, so later loads of url find it without downloading. A null url or
     * bitmap only shows what is given.
     */
    public void showAvatar(String url, Bitmap bitmap) {
        setTag(url);
        if (bitmap != null) {
            this.setImageBitmap(bitmap);
        }
        if (url != null && bitmap != null) {
            putImageToCache(url, bitmap);
            ImageHelper.saveBitmapToFile(bitmap, new File(this.savePath, StringUtils.toFileName(url)), 100);
        }
    }

    public void setIconFile(File file) {
        // This only stores the file; the shown image is not changed here.
        this.imageFile = file;
    }

    public void setListener(BitmapCallback listener) {
        this.listener = listener;
    }

    public void setOnClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
