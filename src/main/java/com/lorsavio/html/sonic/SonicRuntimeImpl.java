/*
 * Adapts the Sonic engine's runtime hooks to Android, and the engine calls them itself. Logging
 * goes to the app debug log, responses become WebResourceResponse objects, cookies go through the
 * WebView CookieManager, and posted tasks run on their own new threads. The user agent and user
 * account are built from package info and the device id. isNetworkValid always answers true and
 * isSonicUrl treats every URL as a Sonic URL.
 */
package com.lorsavio.html.sonic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DeviceIdUtil;
import com.tencent.sonic.sdk.SonicRuntime;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SonicRuntimeImpl extends SonicRuntime {

    public SonicRuntimeImpl(Context context) {
        super(context);
    }

    @Override
    public void log(String tag, int level, String message){

        // The level argument is dropped, so every message is logged at info level.
        DebugLog.logInfo(tag,message);
    }

    @Override
    public void notifyError(SonicSessionClient client, String url, int errorCode){

    }

    @Override
    public void showToast(CharSequence text, int duration){

    }

    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers){
        WebResourceResponse response;
        // Response headers can only be attached from Lollipop on; on older versions the response
        // is built without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response = new WebResourceResponse(mimeType, encoding, data);
            response.setResponseHeaders(headers);
        } else {
            response = new WebResourceResponse(mimeType, encoding, data);
        }

        return response;
    }

    @Override
    public File getSonicCacheDir() {
        return super.getSonicCacheDir();
    }

    @Override
    public String getUserAgent() {
        // Builds a user agent such as "M1,Android 9,a.b.c,1.0" from device model, OS release,
        // package name and version name; fixed placeholder strings replace the package fields when
        // package info cannot be read.
        PackageInfo packageInfo = CommonTools.getPackageInfo(AbstractBasicApplication.app);
        String versionName;
        String packageName;
        if (packageInfo == null) {
            packageName = "unknown packageName";
            versionName = "unknown versionName";
        } else {
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
        }

        return Build.MODEL + "," + "Android" + " " + Build.VERSION.RELEASE + "," + packageName + "," + versionName;
    }

    @Override
    public void postTaskToThread(final Runnable task, final long delayMillis) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and drops the task, so an interrupted delay
                        // never runs it.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                task.run();
            }
        }, "SonicThread")).start();
    }

    @Override
    public String getHostDirectAddress(String url) {
        return null;
    }

    @Override
    public boolean isNetworkValid() {
        return true;
    }

    @Override
    public boolean isSonicUrl(String url) {
        return true;
    }

    @Override
    public boolean setCookie(String url, List<String> cookies) {
        // Returns false without touching cookies when the URL is empty or the list is null or
        // empty; otherwise each cookie string is set for that URL in list order and true is
        // returned.
        if (!TextUtils.isEmpty(url) && cookies != null && cookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            Iterator<String> iterator = cookies.iterator();

            while(iterator.hasNext()) {
                String cookie = iterator.next();
                cookieManager.setCookie(url, cookie);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        return cookie;
    }

    @Override
    public String getCurrentUserAccount() {
        // The account is the device id with a fixed prefix, e.g. id "abc" gives "android webview
        // deviceId-abc".
        return "android webview deviceId-" + DeviceIdUtil.getDeviceId(AbstractBasicApplication.app);
    }

}
