/*
 * Runs an app self-upgrade screen: it shows the current and new version with release notes, then
 * on confirm downloads the APK on a background thread into the app's external files directory,
 * reporting percent progress through a main-thread handler. When the download ends the file goes
 * to the system package installer, first sending the user to grant install permission on Android
 * 8.0 and later. The prompt text doubles as a retry or reinstall button, and onResume offers the
 * install again after the user comes back from the installer. Back is disabled, so the cancel
 * button is the way out.
 */
package com.lorsavio.lib.net.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.bean.UpgradeInfo;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.utils.CheckAppUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

import okhttp3.ResponseBody;

public class UpgradeAlertActivity extends BaseActivity {
    /**
     * Read from the "param" extra; when true, cancel finishes only this screen, and when false
     * cancel finishes every activity and a missing APK in installApk ends the process.
     */
    private boolean forceMode;

    private File apkFile;
    private UpgradeInfo upgradeInfo;
    /**
     * Checked after each 1 KB chunk in downloadApk and reset to false at the start of every
     * download.
     */
    private boolean cancelDownload = false;
    /**
     * Optional; when supplied it alone maps the file value to the download URL, bypassing the
     * configured and default URLs.
     */
    private IParseUrl urlParser;

    private TextView promptView;
    private TextView confirmView;
    private TextView cancelView;
    private ImageView waitingView;
    private ProgressBar progressBar;

    private OfflineCachingService cachingService;
    /**
     * Set once the first download attempt returns, successful or not; until then taps on the
     * prompt do nothing, which keeps a second download from starting mid-way.
     */
    private boolean downloadFinished;
    /**
     * Set when the installer is launched, so onResume offers the install again each time the user
     * returns to this screen.
     */
    private boolean installLaunched;



    private void exitUpgrade(){
        if(forceMode) {
            try {
                this.finish();
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            activityManager.finishAllActivity();
        }
    }

    /**
     * On 8.0 and later installing needs the user's per-app permission for unknown sources; without
     * it the settings prompt is shown instead. With no file, a non-forceMode screen terminates the
     * whole process.
     */
    private void installApk(){
        try{
            if(apkFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean canRequestPackageInstall = this.getPackageManager().canRequestPackageInstalls();
                    if (canRequestPackageInstall) {
                        launchInstaller();
                    } else {
                        requestInstallPermission();
                    }
                }else{
                    launchInstaller();
                }
            }else if(!forceMode) {
                System.exit(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void onConfirmClicked(){
        beginUpgrade(false);
    }

    /**
     * Returns the saved file, or null when there is no external files directory, the body is null,
     * any exception occurs or the download was cancelled. URL choice: urlParser if given, else the
     * packaged prop_upgrade_url, else a URL joined from the base URL, "upgrade" and the file value
     * with ".apk" appended.
     */
    private File downloadApk(String url) {
        this.cancelDownload = false;
        File apkDir = getExternalFilesDir("upgrade");
        if(apkDir == null) return null;
        File f = new File(apkDir,"upgrade.apk");
        // Any earlier upgrade.apk is removed first so an older file is never taken for this
        // download.
        FileUtil.deleteFile(f);
        try {
            String downloadUrl;
            if(urlParser != null) {
                downloadUrl = urlParser.parseUrl(url);
            }else {
                downloadUrl = RawJsonLoader.getString(this, "prop_upgrade_url", "");
                if (TextUtils.isEmpty(downloadUrl)) {
                    downloadUrl = StringUtils.joinUrl(BaseApplication.getBaseUrl(), "upgrade", url + ".apk");
                }
            }
            ResponseBody backBody = OkHttpMgr.getTimeoutInstance(20L,300L).getBody(downloadUrl, null);
            if(backBody == null) {
                return null;
            }
            long contentLength = backBody.contentLength();
            //获取apk内容的输入流
            try (InputStream is = backBody.byteStream();
                 //将输入流写入文件
                 FileOutputStream fos = new FileOutputStream(f)) {
            int pro = 0;
            int len;
            byte[] bs = new byte[1024];
            do {
                len = is.read(bs);
                if (len <= 0) break;
                pro += len;
                // Percent is sent only when the server gave a length, as OkHttp reports -1 when it
                // is unknown; the float division matters, e.g. 512000 of 2048000 bytes gives 25
                // rather than 0.
                if (contentLength > 0) {
                    Message msg = Message.obtain();
                    msg.arg1 = (int) ((float) pro / contentLength * 100);
                    progressHandler.sendMessage(msg);
                }
                fos.write(bs, 0, len);
            } while (!this.cancelDownload);
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // A cancelled transfer reports null even though some bytes were written.
        if(cancelDownload) return null;
        return f;
    }

    private void startDownload() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // apkFile and downloadFinished are written on the pool thread and read on the main
                // thread only after the post below.
                apkFile = downloadApk(upgradeInfo.getAndroid_file());
                downloadFinished = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failure leaves the prompt as a retry button; success goes straight to
                        // installing.
                        if(apkFile == null || !apkFile.exists()) {
                            promptView.setText("下载程序失败，点击重新下载");
                        }else {
                            promptView.setText("下载完成，点击安装");
                            installApk();
                        }
                    }
                });
            }
        });
    }

    /**
     * Both handlers run on the main looper, so progress and completion updates can touch views
     * directly.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler progressHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                int progress = msg.arg1;
                progressBar.setProgress(progress);
            }
        }
    };

    /**
     * The url parser travels as a Serializable extra, so an implementation must hold only
     * serializable state for the launch to succeed.
     */
    public static void start(Context context, boolean isForceMode, UpgradeInfo upgradeInfo, IParseUrl urlParser) {
        Intent i = new Intent(context, UpgradeAlertActivity.class);
        i.putExtra("param", isForceMode);
        i.putExtra("EXTRA_DATA", upgradeInfo);
        i.putExtra("EXTRA_VALUE", urlParser);
        context.startActivity(i);
    }

    private void initViews() {
        TextView currVersionView = (TextView) findViewById(R.id.currVersionView);
        TextView newVersionView = (TextView) findViewById(R.id.newVersionView);
        EditText remarkView = (EditText) findViewById(R.id.remarkView);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        waitingView = (ImageView) findViewById(R.id.waitingView);
        promptView = (TextView) findViewById(R.id.promptView);
        confirmView = (TextView) findViewById(R.id.confirmView);
        cancelView = (TextView) findViewById(R.id.cancelView);

        // Without upgrade info the version and remark views keep their layout defaults.
        if(upgradeInfo != null) {
            currVersionView.setText("当前版本：v" + BaseApplication.getVersionName());
            newVersionView.setText("最新版本：v" + upgradeInfo.getAndroid_version_app());
            remarkView.setText(upgradeInfo.getAndroid_remark());
        }

        confirmView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onConfirmClicked();
            }
        });

        cancelView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                exitUpgrade();
            }
        });

        promptView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // With no file, a retry is started only after an attempt has finished; with a file
                // present the tap reinstalls.
                if(apkFile == null || !apkFile.exists()) {
                    if(downloadFinished) {
                        startDownloadFlow();
                    }
                }else {
                    installApk();
                }
            }
        });
    }

    /**
     * Sets the stored ignoreVersion_apkUp value to 0, then hands the APK to the system installer
     * through an ACTION_VIEW intent typed as a package archive.
     */
    private void launchInstaller() {
        if (apkFile == null || !apkFile.exists()) {
            showErrorToast("文件不存在，请重新下载安装");
            return;
        }
        installLaunched = true;
        DbEditor.INSTANCE.put("ignoreVersion_apkUp", 0);
        DbEditor.INSTANCE.commit();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileIntentUtils.setIntentDataAndType(this, intent, "application/vnd.android.package-archive", apkFile);
        startActivity(intent);
    }

    /**
     * Hides the buttons and the spinner, shows the progress bar and records the upgrade time
     * before starting the download.
     */
    private void startDownloadFlow() {
        confirmView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        waitingView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        promptView.setVisibility(View.VISIBLE);
        promptView.setText("请耐心等待升级完成");
        CheckAppUtil.saveUpgradeTime();
        startDownload();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestInstallPermission() {
        CommonTools.showDefaultPromptDialog(this, null, "需要安装外部来源应用权限，请去设置中开启权限", false, new Runnable() {
            @Override
            public void run() {
                openUnknownSourcesSettings();
            }
        });
    }

    /**
     * Switches to the waiting state; with false, as passed by the confirm button, it goes straight
     * to the download flow.
     */
    private void beginUpgrade(boolean hasSubmittedFlag) {
        confirmView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);

        promptView.setVisibility(View.VISIBLE);
        promptView.setText("正在上传数据...");
        ((AnimationDrawable)waitingView.getDrawable()).start();
        CheckAppUtil.updateOfflineDataCount();
        try {
            if(hasSubmittedFlag) {
                Intent cachintIntent = new Intent(this, OfflineCachingService.class);
                cachintIntent.putExtra("type", 1);
                this.startService(cachintIntent);
                bindService(cachintIntent, cachingConnection, Context.BIND_AUTO_CREATE);
            }else {
                startDownloadFlow();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openUnknownSourcesSettings() {
        Uri packageUri = Uri.parse("package:"+getPackageName());
        // 10086 is the request code onActivityResult matches to re-check the permission.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri), 10086);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings: the installer launches if permission is now granted, otherwise
        // the permission prompt is shown again.
        if(requestCode == 10086) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                launchInstaller();
            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestInstallPermission();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_alert);

        forceMode = getIntent().getBooleanExtra("param", false);
        upgradeInfo = (UpgradeInfo)getIntent().getSerializableExtra("EXTRA_DATA");
        urlParser = (IParseUrl) getIntent().getSerializableExtra("EXTRA_VALUE");

        initViews();
    }

    /**
     * Overridden with no body, so the base implementation is skipped for this screen.
     */
    @Override
    protected void setStatusBarColor() {

    }

    @Override
    public void onDestroy(){
        DebugLog.logInfo("UpgradeAlertActivity", "UpgradeAlertActivity onDestroy");
        try {
            if(this.cachingService != null) {
                this.cachingService.setStatusListener(null);
            }
            // unbindService throws when nothing was bound, as on the direct download path; the
            // catch absorbs that.
            this.unbindService(cachingConnection);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the user must use cancel or finish the upgrade.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After coming back from the installer, for instance when the user backed out of it, the
        // install is offered again as long as the file still exists.
        if(installLaunched) {
            if(apkFile != null && apkFile.exists()) {
                installApk();
            }
        }
    }

    private OfflineCachingService.CachingDataStatusListener cachingListener = new OfflineCachingService.CachingDataStatusListener() {
        @Override
        public void onComplete(boolean b) {
            // Once the caching service reports completion the download starts, whatever the
            // success flag says.
            startDownloadFlow();
        }

        @Override
        public void beforeCachingDataSubmit() {

        }

        @Override
        public void onDataStatusChanged(String s, String s1) {

        }

        @Override
        public void onException() {

        }
    };


    private ServiceConnection cachingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DebugLog.logInfo("UpgradeAlertActivity", "onServiceConnected");
            OfflineCachingService.MyBinder binder =(OfflineCachingService.MyBinder) service;
            // Keeps the service so onDestroy can detach the listener before unbinding.
            cachingService = binder.getService();
            cachingService.setStatusListener(cachingListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.logInfo("UpgradeAlertActivity", "onServiceDisconnected");
            cachingService = null;
        }
    };

    /**
     * Serializable so an implementation can ride in the launch intent; it receives the
     * getAndroid_file value from UpgradeInfo.
     */
    public interface IParseUrl extends Serializable {
        String parseUrl(String version);
    }
}
