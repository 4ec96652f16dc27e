/*
 * Lets the user choose the server the app talks to: the default address from the raw config, a
 * fixed preset host, or a typed local IP, each with an optional port. The screen also sets a
 * microservice address and whether HTML resources come from the "正式" (production) or test source.
 * saveConfig writes these settings to DbEditor and the application, and the keep button closes the
 * screen only when saving succeeds. The login page opens this screen through
 * openAfterRepeatedTaps, whose static counter needs eight taps, each less than 1.5 s after the
 * previous one.
 */
package com.lorsavio.lib.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SingleRadioView;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StatusBarUtil;

/**
 * 登录地址配置界面
 */
public class UrlConfigActivity extends BaseActivity {

    private EditText localIpInput;
    private EditText portInput;
    private RadioGroup serverTypeGroup;
    private EditText microserviceUrlInput;
    private SingleRadioView htmlResSelector;

    /**
     * Returns false without saving only when the local option is chosen with a blank IP; in every
     * other case it saves and returns true.
     */
    private boolean saveConfig() {
        // The address starts as the config default, which is kept when the default option or no
        // option is checked.
        String httpurl = RawJsonLoader.getString(this, R.raw.config, "prop_baseurl_key", "");
        int checkedId = serverTypeGroup.getCheckedRadioButtonId();
        String portStr = portInput.getText().toString();
        final boolean hasInputPort = !TextUtils.isEmpty(portStr);
        if (checkedId == R.id.default_fw) {
            // 默认服务使用配置文件中的地址
        } else if (checkedId == R.id.fuwu_47) {
            localIpInput.setVisibility(View.GONE);
            // The preset host uses the typed port or falls back to 8010, e.g. port "9000" gives
            // ":9000".
            httpurl = "http://203.0.113.47" + (hasInputPort ? (":" + portStr) : ":8010");
        } else if (checkedId == R.id.local_fuwu) {
            if (TextUtils.isEmpty(localIpInput.getText().toString().trim())) {
                CommonTools.showInfoToast(UrlConfigActivity.this, "请输入IP地址");
                return false;
            }
            httpurl = "http://" + localIpInput.getText().toString() + (hasInputPort ? (":" + portStr) : ":80");
        }
        DbEditor.INSTANCE.put("httpurl_action", httpurl);

        String microserviceUrl = null;
        // An empty microservice field falls back to the main address, so the microservice key then
        // mirrors httpurl_action.
        String microAction = microserviceUrlInput.getText().toString().trim();
        if(!TextUtils.isEmpty(microAction)){
            microserviceUrl = "http://" + microAction;
        }
        if(TextUtils.isEmpty(microserviceUrl)){
            microserviceUrl = httpurl;
        }

        DbEditor.INSTANCE.put("httpurl_microservice_action",  microserviceUrl);

        String downloadAddr = htmlResSelector.getSelectId();
        // Any selection other than "正式" turns test HTML resources on.
        if("正式".equals(downloadAddr)){
            DbEditor.INSTANCE.put("is_htmlres_test", false);
            BaseApplication.setIsTestHtmlRes(false);
        }else {
            DbEditor.INSTANCE.put("is_htmlres_test", true);
            BaseApplication.setIsTestHtmlRes(true);
        }
        DbEditor.INSTANCE.commit();

        CommonTools.showInfoToast(UrlConfigActivity.this, "保存成功");
        return true;
    }


    /**
     * Static, so the tap sequence carries across login screen instances in the same process.
     */
    private static int tapCount = 0;
    private static long lastTapTime = 0;

    public static void openAfterRepeatedTaps(Context context) {
        long currTime = SystemClock.elapsedRealtime();
        // No previous tap, or a gap of 1500 ms or more, restarts the count at 1. For example, taps
        // at 0, 1000 and 2000 ms count 1, 2 and 3, and a tap at 4000 ms resets the count to 1.
        if (lastTapTime == 0) {
            tapCount = 1;
        } else if (currTime - lastTapTime < 1500) { // 1500-时间间隔，连续点击 根据需要调整
            tapCount++;
        } else {
            tapCount = 1;
        }
        lastTapTime = currTime;

        // On the eighth counted tap both statics reset to 0, so the next sequence starts fresh.
        if (tapCount >= 8) { // 连续点击的次数，根据需要调整
            tapCount = 0;
            lastTapTime = 0;
            Intent intent = new Intent(context, UrlConfigActivity.class);
            context.startActivity(intent);
        }
    }

    private void initViews() {
        TextView keepButton = (TextView) findViewById(R.id.keep);
        TextView unRegButton = (TextView) findViewById(R.id.unReg);
        localIpInput = (EditText) findViewById(R.id.local_ip);
        portInput = (EditText) findViewById(R.id.port);
        serverTypeGroup = (RadioGroup) findViewById(R.id.radiogroup);
        microserviceUrlInput = findViewById(R.id.local_url_microservice);
        htmlResSelector = (SingleRadioView) findViewById(R.id.htmlres_download);
        htmlResSelector.setTextSize(14.0f);
        htmlResSelector.setRadioHeight(-1);
        htmlResSelector.setRadioWidth(70);
        htmlResSelector.setLabel("html下载地址");
        // Options are comma-separated labels, with "正式" selected by default; saveConfig compares
        // the selected id against that label.
        htmlResSelector.setData("正式,测试");
        htmlResSelector.setSelectedValue("正式");

        serverTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The IP field is shown only while the local option is checked.
                if(checkedId==R.id.local_fuwu){
                    localIpInput.setVisibility(View.VISIBLE);
                }else{
                    localIpInput.setVisibility(View.GONE);
                }
            }
        });

        keepButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (saveConfig()) {
                    finishWithAnimation();
                }
            }
        });

        unRegButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // After RegUtils confirms the logout, the login activity is started again.
                RegUtils.confirmLogout(UrlConfigActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        AppIntents.startLoginActivity(UrlConfigActivity.this, true, null);
                    }
                });
            }
        });
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setTransparentStatusBar(this, findViewById(R.id.url_layout));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_config_activity);
        initViews();
    }

}
