/*
 * Attendance sign-in and sign-out screen. onCreate reads stored attendance config (distance limit
 * and reference point, stay-time limit in minutes, personalization code), starts location, then
 * fetches server time before querying the current attendance state, which decides whether the next
 * action is sign-in or sign-out. Submitting checks photos, location, the personalization hook and
 * distance, then fetches server time again to measure how long the screen was open, and only then
 * posts the JSON fields plus photo files. checkStatus, guid, the start/end time pair and the
 * outOfRange and outWork flags are shared across these steps.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.registry.PersonalizationHandler;
import com.lorsavio.lib.common.registry.PersonalizationRegistry;
import com.lorsavio.lib.common.registry.RegistryCallback;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.handle.CommonRequest;
import com.lorsavio.lib.net.utils.FilePostCSVLog;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * 考勤上报界面
 */

public class KqsbActivity extends BaseActivity implements TopBarClickListener, RegistryCallback {

    /**
     * Target type for parsing the attendance query response; status 1 is treated as already signed
     * in, any other value as not yet signed in.
     */
    public static class KQbean {
        private String guid;
        private String signintime;
        private String signouttime;
        private int status;

        public String getGuid() {
            return guid;
        }

        public String getSignintime() {
            return signintime;
        }

        public String getSignouttime() {
            return signouttime;
        }

        public int getStatus() {
            return status;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public void setSignintime(String signintime) {
            this.signintime = signintime;
        }

        public void setSignouttime(String signouttime) {
            this.signouttime = signouttime;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    // 0 签到   1 签退
    private int checkStatus = 0;
    private LocateFrameView locateFrame;
    private RemarkView remarkView;
    private ImageOperateView imageOperateView;
    private LabelIconView confirmView;
    /**
     * For sign-out this is the record guid from the attendance query; each sign-in post replaces
     * it with a newly generated one.
     */
    private String guid;
    /**
     * Filled by the locate listener; it stays null until the first fix arrives, and submitCheck
     * refuses to submit while it is null.
     */
    private LocationInfo location;
    private String title;

    /**
     * Stay-time limit in minutes; zero or less turns the stay-time check off.
     */
    private int verifyDuration;
    /**
     * Device uptime baseline, used when either server time could not be fetched.
     */
    private long startElapsed;
    /**
     * Server "currTime" in milliseconds from the initial load; zero means it was not obtained.
     */
    private long startServerTime;
    private long endServerTime;
    /**
     * Distance limit in meters from checkLat/checkLng; only a positive value enables the
     * company-distance check.
     */
    private int maxDistance;
    private double checkLat;
    private double checkLng;
    // 判断是否是外勤
    private boolean outWork = true;

    /**
     * Optional hook from the config code; when null, every personalization step is skipped.
     */
    private PersonalizationHandler personalization;
    /**
     * Consulted only when maxDistance is not positive; it decides the out-work flag relative to a
     * stored start-visit point.
     */
    private int personalMaxDistance;

    /**
     * Sent as signin_flag or signout_flag, 1 when the user confirmed submitting beyond
     * maxDistance.
     */
    private boolean outOfRange;

    /**
     * 查询考勤
     */
    private void queryAttendance(final boolean showRefreshBtn) {
        // showRefreshBtn is true when the refresh button triggered the query: an error then shows
        // a toast instead of a dialog, and personalization is not attached again.
        NetResultParser parser = new NetResultParser(this);
        parser.setAfterRunnable(new Runnable() {
            @Override
            public void run() {
                if (showRefreshBtn) {
                    KqsbActivity.this.showErrorToast("未能正确获取考勤信息，请重新尝试");
                } else {
                    AbstractBasicActivity.showMessageDialog(
                            KqsbActivity.this,
                            "提示信息",
                            "未能正确获取考勤信息，暂时不能签到。",
                            true
                    );
                }
            }
        });
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String netResultVO) {
                applyAttendanceState(netResultVO);
                if (!showRefreshBtn) {
                    loadPersonalization();
                }
            }
        });
        parser.setTimeoutCallback(new TimeoutCallback() {
            @Override
            public void doWhenTimeout() {
            }
        });
        String tag = newTag();
        CommonRequest.INSTANCE.query_atten(parser, tag);
    }

    private void fetchServerTime(NetResultParser parser) {
        CommonRequest.INSTANCE.getServerTime(parser, 6);
    }

    private void loadPersonalization() {
        if (personalization != null) {
            personalization.attach(this);
            Fragment fragment = personalization.getFragment();
            if (fragment != null) {
                String idName = personalization.getLayoutIdName();
                // An empty name falls back to the default container; otherwise the id is resolved
                // by name in this package.
                int idValue = TextUtils.isEmpty(idName)
                        ? R.id.personalizationLayout
                        : getResources().getIdentifier(idName, "id", getPackageName());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(idValue, fragment);
                // Runs from a network callback, so state loss is allowed to avoid an exception if
                // the activity state was already saved.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.kqsb_topbar);
        locateFrame = (LocateFrameView) findViewById(R.id.locateview);
        remarkView = (RemarkView) findViewById(R.id.panel_remark);
        confirmView = (LabelIconView) findViewById(R.id.visipic_confirm);
        imageOperateView = (ImageOperateView) findViewById(R.id.kqsb_image);
        imageOperateView.setDescribeInfo("考勤图片");
        imageOperateView.setData(1000);
        // At most five attendance photos.
        imageOperateView.setMaxImgCount(5);
        imageOperateView.setCameraType(2);

        if (TextUtils.isEmpty(title)) {
            topBar.setTitle("考勤打卡");
        } else {
            topBar.setTitle(title);
        }

        topBar.setRightVisible(false);
        topBar.setTopBarClickListener(this);

        // Debounced so a double tap does not start two submissions.
        confirmView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submitCheck();
            }
        });

        // This button is shown only after a sign request times out; it re-queries the state in
        // refresh mode.
        locateFrame.setContentBtnOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                queryAttendance(true);
            }
        });
    }

    /**
     * Unparseable or null input leaves the previous state and views untouched.
     */
    private void applyAttendanceState(String str) {
        KQbean bean = null;
        try {
            bean = JSON.parseObject(str, KQbean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bean == null) {
            return;
        }

        guid = bean.getGuid();
        checkStatus = bean.getStatus();
        // Once a valid state arrives, the refresh button is no longer needed.
        locateFrame.setContentBtnVisible(false);
        // Already signed in, so the button offers sign-out and the sign-in time is shown beneath
        // the label.
        if (checkStatus == 1) {
            confirmView.setContent("确认签退");
            String content = "(签到时间 " + bean.getSignintime() + ")";
            locateFrame.setLabel("未签退");
            locateFrame.setContent(content);
        } else {
            confirmView.setContent("确认签到");
            locateFrame.setLabel("未签到");
            locateFrame.setContent(null);
            locateFrame.setLabelColorId(R.color.kq_text_red);
        }

        // 设置考勤状态
        DbEditor.INSTANCE.putPromptly("checkType", checkStatus);
    }

    /**
     * Progress is kept open and errors stay silent so the attendance query can follow under the
     * same dialog; if the time fetch fails, startServerTime stays 0 and the stay-time check later
     * uses uptime.
     */
    private void prepareServerTime() {
        showProgress("界面加载中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setKeepProgress(true);
        parser.setShowErrorMessage(false);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String netResultVO) {
                JSONObject jsonObject = JSON.parseObject(netResultVO);
                startServerTime = jsonObject.getLongValue("currTime");
            }
        });
        parser.setCompleteRunnable(new Runnable() {

            @Override
            public void run() {
                // The uptime baseline is recorded here, together with the start of the attendance
                // query.
                startElapsed = SystemClock.elapsedRealtime();
                queryAttendance(false);
            }
        });
        fetchServerTime(parser);
    }

    /**
     * Checks run in order: photos, location, personalization, then distance; any failing check
     * stops without uploading.
     */
    private void submitCheck() {
        final List<File> files = imageOperateView.getAllFileList1();
        int size = files.size();
        if (size <= 0) {
            AbstractBasicActivity.showMessageDialog(this, "提示", checkStatus == 1 ? "请拍摄签退照片" : "请拍摄签到照片", false);
            return;
        }
        // A location must exist, be non-empty and carry a detailed address.
        if (location == null || location.isEmptyLocate() || !location.isHasDetailAddr()) {
            AbstractBasicActivity.showMessageDialog(
                    this,
                    "提示",
                    "定位失败,请检测是否关闭定位权限！",
                    false
            );
            return;
        }
        if (personalization != null) {
            if (!personalization.canSubmit()) {
                return;
            }
        }

        // E.g. maxDistance 500 and a measured 620 m sets outOfRange and asks for confirmation; the
        // upload runs only if the user confirms.
        if (maxDistance > 0) {
            double distance = GeoDistanceUtil.distanceOf(checkLat, checkLng, location.getDoubleLat(), location.getDoubleLng());
            if (distance > maxDistance) {
                outOfRange = true;
                AbstractBasicActivity.showConfirmDialog(
                        this,
                        null,
                        "与公司距离超过" + maxDistance + "米,本次上报将视为异常,是否继续上报？",
                        new Runnable() {
                            @Override
                            public void run() {
                                uploadImages(files);
                            }
                        }
                );
            } else {
                outOfRange = false;
                uploadImages(files);
            }
        } else {
            // outWork is recomputed only when both stored start coordinates are above zero (their
            // default is 0); otherwise it keeps its current value, initially true.
            if (personalMaxDistance > 0) {
                outOfRange = false;
                double startLat = DbEditor.INSTANCE.getDouble("pathplan_startvisit_lat", 0);
                double startLng = DbEditor.INSTANCE.getDouble("pathplan_startvisit_lng", 0);
                if (startLat > 0 && startLng > 0) {
                    double distance = GeoDistanceUtil.distanceOf(startLat, startLng, location.getDoubleLat(), location.getDoubleLng());
                    outWork = distance > personalMaxDistance;
                }
                uploadImages(files);
            } else {
                outOfRange = false;
                uploadImages(files);
            }
        }
    }

    // 获取服务器时间，校验界面停留时长后上报
    private void uploadImages(final List<File> files) {
        showProgress("上报中...");
        // Reset so a failed fetch cannot reuse the time from an earlier attempt and forces the
        // uptime fallback.
        endServerTime = 0;
        NetResultParser parser = new NetResultParser(this);
        parser.setKeepProgress(true);
        parser.setShowErrorMessage(false);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String netResultVO) {
                JSONObject jsonObject = JSON.parseObject(netResultVO);
                endServerTime = jsonObject.getLongValue("currTime");
            }
        });
        parser.setCompleteRunnable(new Runnable() {

            @Override
            public void run() {
                if (verifyDuration > 0) {
                    long start = 0;
                    long end = 0;
                    // If either server time is missing, both ends come from uptime so the two
                    // values share one clock.
                    if (startServerTime <= 0 || endServerTime <= 0) {
                        start = startElapsed;
                        end = SystemClock.elapsedRealtime();
                    } else {
                        start = startServerTime;
                        end = endServerTime;
                    }
                    // E.g. verifyDuration 3 gives a limit of 180000 ms; a start at 10:00:00 and an
                    // end at 10:04:00 differ by 240000 ms, so the user must redo the submission.
                    if ((end - start) > 60 * 1000 * verifyDuration) {
                        KqsbActivity.this.showErrorToast("界面停留时间过长，请重新定位和拍照！");
                        // The baseline restarts now, the location is re-fetched and the photos are
                        // cleared, and the kept progress dialog is closed by hand.
                        startServerTime = endServerTime;
                        startElapsed = SystemClock.elapsedRealtime();
                        locateFrame.startLocate();
                        imageOperateView.resetList();
                        dismissProgressDialog();
                    } else {
                        postAttendance(files);
                    }
                } else {
                    postAttendance(files);
                }
            }
        });
        fetchServerTime(parser);
    }

    // 上传考勤
    private void postAttendance(final List<File> files) {
        // Builds a comma-joined list of base names, e.g. a.jpg and b.jpg give "a,b", and logs each
        // file as "ready".
        StringBuilder tempSb = new StringBuilder();
        if (files != null && !files.isEmpty()) {
            for (File f : files) {
                if (f != null) {
                    String temp = f.getName();
                    tempSb.append(FileUtil.getNameWithoutExtension(temp));
                    tempSb.append(",");
                    FilePostCSVLog.INSTANCE.create(f.getName(), "ready");
                }
            }
            if (tempSb.length() > 0) {
                tempSb.deleteCharAt(tempSb.length() - 1);
            }
        }

        JSONObject object = new JSONObject();
        // The server end time is preferred; the device clock is used only when it was not fetched.
        long currentTime = endServerTime > 0 ? endServerTime : System.currentTimeMillis();
        String createDtStr = DateUtil.formatDateTimeMillis(currentTime);
        if (checkStatus == 1) {
            object.put("signoutRemark", remarkView.getContent());
            object.put("signout_flag", outOfRange ? 1 : 0);
        } else {
            // Each sign-in gets a fresh guid, while sign-out reuses the one from the attendance
            // query.
            guid = StringUtils.generateGuid();
            object.put("signinRemark", remarkView.getContent());
            object.put("signin_flag", outOfRange ? 1 : 0);
        }
        object.put("guid", guid);
        object.put("signTime", createDtStr);
        object.put("signAddress", location.getAddress());
        object.put("signLon", location.getLng());
        object.put("signLat", location.getLat());
        object.put("signImg", tempSb.toString());
        object.put("signLocType", location.getType());
        object.put("province", location.getProvince());
        object.put("city", location.getCity());
        object.put("county", location.getDistrict());
        object.put("street", location.getStreet());
        object.put("isOutwork",outWork ? 1 : 0);
        if (personalization != null) {
            // Runs after the base fields are set, so the hook can add to or overwrite them.
            personalization.fillSignParams(object);
        }

        String data = JSON.toJSONString(object);
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String netResultVO) {
                if (checkStatus == 1) {
                    AbstractBasicActivity.showMessageDialogWithCallback(
                            KqsbActivity.this,
                            "提示",
                            "签退成功",
                            true,
                            null
                    );

                } else {
                    AbstractBasicActivity.showMessageDialogWithCallback(
                            KqsbActivity.this,
                            "提示",
                            "签到成功",
                            true,
                            null
                    );
                }
            }
        });
        parser.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String resultCode, String errorInfo) {
                boolean failPromptNormal = true;
                if (personalization != null) {
                    // A true result from the hook means it dealt with the failure, which
                    // suppresses the default dialog.
                    failPromptNormal = !personalization.handleSignFail(resultCode, errorInfo);
                }
                if (failPromptNormal) {
                    AbstractBasicActivity.showMessageDialog(KqsbActivity.this, "提示", errorInfo, false);
                }
            }
        });
        parser.setTimeoutCallback(new TimeoutCallback() {
            @Override
            public void doWhenTimeout() {
                // After a timeout the outcome is unknown, so the refresh button is shown to
                // re-query the state.
                locateFrame.setContent("(考勤状态可能不正确,");
                locateFrame.setContentBtnVisible(true);
                AbstractBasicActivity.showMessageDialogWithCallback(
                        KqsbActivity.this,
                        "提示",
                        "由于网络原因，考勤状态可能不正确，请点击按钮刷新考勤状态",
                        false, null);
            }
        });
        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        // The endpoint follows checkStatus; the photos go in the same post as the JSON.
        if (checkStatus == 1) {
            param.setCode("atten_sign_out");
        } else {
            param.setCode("atten_sign_in");
        }
        param.setJson(data);
        param.setFiles(files);
        param.setFeatureCode("mobi2");
        NetWorkMgr.INSTANCE.post(param, parser, true);
    }

    @Override
    public void rightBtnClick() {
    }

    @Override
    public void leftBtnClick() {
        // Pending requests for this screen are cancelled before it closes.
        HashSet<Object> tag = getTags();
        OkHttpMgr.getInstance().cancelTag(tag);
        finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results go to the photo view first, then to the personalization hook.
        imageOperateView.handleCameraResult(requestCode, resultCode, data);
        if (personalization != null) {
            personalization.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kqsb);
        title = getIntent().getStringExtra("EXTRA_TITLE");

        // Without stored config every limit stays 0 and personalization stays null, which disables
        // the distance and stay-time checks.
        JSONObject jsonObject = DbEditor.INSTANCE.getJson("attendance_cfginfo");
        if (jsonObject != null) {
            maxDistance = jsonObject.getIntValue("check_maxdistance");
            checkLat = jsonObject.getDoubleValue("check_lat");
            checkLng = jsonObject.getDoubleValue("check_lng");
            String pCode = jsonObject.getString("check_personalization");
            if (pCode != null) {
                personalization = PersonalizationRegistry.create(pCode);
            }
            verifyDuration = jsonObject.getIntValue("check_verifyduration");
            personalMaxDistance = jsonObject.getIntValue("check_maxdistance_personal");
        }

        initViews();
        // The server-time fetch begins before location starts; the listener is set before
        // startLocate so the first fix reaches the location field.
        prepareServerTime();
        locateFrame.setmListener(new LocateFrameView.AfterLocateListener() {

            @Override
            public void onLocated(LocationInfo info) {
                location = info;
            }
        });
        locateFrame.startLocate();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
