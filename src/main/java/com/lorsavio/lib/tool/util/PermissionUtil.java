/*
 * Wraps EasyPermissions requests in one lazily created static instance that holds the callbacks
 * and permissions of the latest request. The activity must forward EasyPermissions' granted and
 * denied results, and onActivityResult, to the matching static methods, which run the stored
 * callbacks. When a permission is permanently denied, a dialog offers the app settings screen,
 * opened with request code 7777; returning from it runs deniedCallback. Each new request
 * overwrites the previous callbacks, and reset clears them.
 */
package com.lorsavio.lib.tool.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one request's callbacks are held at a time; a second call to
 * requestPermissionsWithCallbacks replaces the first one's.
 */
public class PermissionUtil {

    private static PermissionUtil instance;
    private Runnable grantedCallback;
    private Runnable allGrantedCallback;
    private Runnable deniedCallback;
    private String[] permissions;

    /**
     * Clears the callbacks but keeps the instance, so later results find nothing to run.
     */
    public static void reset(){
        if(instance != null){
            instance.grantedCallback = null;
            instance.allGrantedCallback = null;
            instance.deniedCallback = null;
            instance.permissions = null;
        }
    }

    public static String getPermissionLabel(String permission){
        String label = "";

        // Permissions not listed here return "". For CAMERA plus an unlisted permission, the
        // dialog text becomes "拍照、" because the empty label still adds its separator.
        switch (permission){
            case Manifest.permission.CAMERA:
                label = "拍照";
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                label = "定位";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = "存储";
                break;
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                label = "悬浮窗";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                label = "手机识别码";
                break;
            case Manifest.permission.RECORD_AUDIO:
                label = "录音";
                break;
        }

        return label;
    }

    //单纯显示权限说明，只包括 备注说明和申请框
    public static void showPermissionRationale(final AbstractBasicActivity activity, String[] perms){
        // Shows the dialog only if some permission is missing. No system request is made here; the
        // dialog only offers the settings screen.
        if(!pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, perms)){
            StringBuilder sb = new StringBuilder();
            for(String perm : perms){
                sb.append(getPermissionLabel(perm));
                sb.append("、");
            }
            if(sb.length() > 0){
                // Removes the trailing "、" after the last label.
                sb.deleteCharAt(sb.length() - 1);
            }
            CommonTools.showConfirmCancelDialog(activity, "提示", "此功能需要"+sb.toString()+"权限，否则无法正常使用，是否打开设置", "确定", "取消", false, new Runnable() {
                @Override
                public void run() {
                    openAppSettings(activity);
                }
            }, null);
        }
    }

    //　只有当通过权限，或者申请权限后通过，才会被调用
    public static void requestPermissions(Activity activity, String[] perms , String description, Runnable grantedCallback){
        requestPermissionsWithCallbacks(activity,perms,description,grantedCallback,null,null);
    }

    public static void requestPermissionsWithCallbacks(final Activity activity, String[] perms , String description, Runnable grantedCallback, Runnable allGrantedCallback, Runnable deniedCallback){
        if(instance == null){
            instance = new PermissionUtil();
        }
        instance.grantedCallback = grantedCallback;
        instance.allGrantedCallback = allGrantedCallback == null?grantedCallback:allGrantedCallback;
        instance.deniedCallback = deniedCallback == null?grantedCallback:deniedCallback;
        instance.permissions = perms;

        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, perms)) {
            if(instance.grantedCallback != null){
                // Already granted: the callback runs at once and no system dialog is shown.
                instance.grantedCallback.run();
            }
        } else {
            // Request code 100 is fixed. The result handlers below ignore requestCode.
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(
                    activity,
                    description,
                    100,
                    perms);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Must match the code used in openAppSettings. Any return from settings runs
        // deniedCallback, whatever resultCode is and whether the permission was granted there.
        final int REQUEST_CODE_SETTING = 7777;
        if(requestCode == REQUEST_CODE_SETTING){
            if(instance == null){
                instance = new PermissionUtil();
            }
            if(instance.deniedCallback != null)
                instance.deniedCallback.run();
        }
    }

    public static void onPermissionsDenied(final Activity activity, int requestCode, @NonNull List<String> perms){
        if(instance == null){
            instance = new PermissionUtil();
        }
        // If any permission is permanently denied, a settings dialog is shown; otherwise
        // allGrantedCallback runs.
        if (pub.devrel.easypermissions.EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            StringBuilder sb = new StringBuilder();
            for(String perm : perms){
                // Each permission is checked on its own, so the dialog lists only the permanently
                // denied ones.
                List<String> pList = new ArrayList<>();
                pList.add(perm);
                if(pub.devrel.easypermissions.EasyPermissions.somePermissionPermanentlyDenied(activity, pList)){
                    sb.append(getPermissionLabel(perm));
                    sb.append("、");
                }
            }
            if(sb.length() > 0){
                sb.deleteCharAt(sb.length() - 1);
            }

            CommonTools.showConfirmCancelDialog(activity, "提示", "此功能需要"+sb.toString()+"权限，否则无法正常使用，是否打开设置", "确定", "取消", false, new Runnable() {
                @Override
                public void run() {
                    openAppSettings(activity);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Cancel runs deniedCallback at once. Confirm opens settings, and
                    // deniedCallback then runs later from onActivityResult.
                    if(instance.deniedCallback != null)
                        instance.deniedCallback.run();
                }
            });
        }else if(instance.allGrantedCallback != null){
            instance.allGrantedCallback.run();
        }
    }

    public static void onPermissionsGranted(int requestCode, @NonNull List<String> perms){
        try {
            if(instance == null){
                instance = new PermissionUtil();
            }
            // Fewer granted permissions than requested means nothing runs. After reset,
            // permissions is null, so this check is skipped.
            if(instance.permissions != null && perms.size() < instance.permissions.length){
                //有拒绝的权限，不回调
            }else{
                if(instance.grantedCallback != null){
                    instance.grantedCallback.run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openAppSettings(Activity activity) {
        final int REQUEST_CODE_SETTING = 7777;
        Intent intent =
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.getPackageName(), null));
        // Using startActivityForResult with 7777 lets onActivityResult detect the return from the
        // settings screen.
        activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
    }
}
