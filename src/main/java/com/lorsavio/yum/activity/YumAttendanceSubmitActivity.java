/*
 * Attendance clock-in and clock-out screen. onCreate reads the sign number, attendance type and
 * time from a JSON intent extra, loads a stored distance limit, sets up the form and starts
 * locating, then asks the server for today's records to prefill the store. For SHOP attendance,
 * the chosen store and the located position feed refreshDistance, which fills the offset and
 * status fields and sets the deviationDistance that submit checks against limitDistance. submit
 * validates its inputs and then posts a JSON payload along with the photo files, and a successful
 * response closes the screen. The activity's lifecycle callbacks are forwarded to the map view.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

public class YumAttendanceSubmitActivity extends BaseActivity {

    //签到编号
    private String signNum;

    //考勤类型：COMPANY-公司考勤；SHOP-门店考勤
    private String kqType;
    /**
     * Shown in the time field only when it is not empty.
     */
    private String kqTime;

    private FormTextView verifyView;
    private FormTextView timeView;
    private FormSelectView storeView;
    private LocateFrameView locateView;
    private FormTextView offsetView;
    private FormTextView statusView;
    private ImageOperateView imageView;
    private RemarkView remarkView;


    /**
     * Last located coordinates as strings, set by the locate listener and read by refreshDistance;
     * they stay null until the first non-null fix.
     */
    private String lat;
    private String lng;

    //允许的偏移范围（>0时有效）
    private int limitDistance = 0;

    //偏移距离（米）
    private double deviationDistance = 0;

    //目标门店
    private YumStoreInfo storeInfo;

    //为true时提交的clock_type为0，否则为1
    private boolean clockIn = true;

    /**
     * Queries today's records, using today's date as both start_time and end_time. The success
     * callback takes store guid and name from records whose clock_type is "0". Only while the
     * store field is on screen and a name was found does it lock that field, resolve storeInfo by
     * guid and recompute the distance.
     */
    private void loadAttendanceData(){
        showProgress("加载界面中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {

            @Override
            public void doWhenSucc(String s) {

                String storeGuid = null;
                String storeName = null;

                // When several records have clock_type "0", each one overwrites the last, so the
                // final one in the list wins.
                for (JSONObject jsonObject : JsonUtils.parseObjectList(s)) {
                    if ("0".equals(jsonObject.getString("clock_type"))) {
                        storeGuid = jsonObject.getString("store_guid");
                        storeName = jsonObject.getString("store_name");
                    }
                }

                if (storeView.isShown()) {
                    if (!TextUtils.isEmpty(storeName)) {
                        storeView.setContent(storeName);
                        storeView.setReadOnly(true);

                        storeInfo = YumStoreInfo.getStoreWithGuid(storeGuid);

                        refreshDistance();
                    }
                }
            }
        });
        // Uses network time rather than the device clock to pick the day.
        String todayDate = DateUtil.formatMillis(TimeUtil.getNetTimeMillis(),"yyyy-MM-dd");
        String url = "pssing-biz/attendance/get-kq-data?user_id=" + BaseApplication.getCurrentUserId() + "&tenant_id=" + BaseApplication.getTenantId()
                + "&start_time=" + todayDate + "&end_time=" + todayDate;
        NetWorkMgr.INSTANCE.execCloudInterface(url,true,netResultParser);
    }


    /**
     * A default of 0 means no key was stored, and submit and refreshDistance then skip the limit
     * comparison.
     */
    private void loadDistanceLimit() {
        this.limitDistance = DbEditor.INSTANCE.getInt("kq_position_limit", 0);
    }

    private void initViews(Bundle bundle) {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        verifyView = (FormTextView) findViewById(R.id.panel_attendance_verify);
        timeView = (FormTextView) findViewById(R.id.panel_attendance_time);
        storeView = (FormSelectView) findViewById(R.id.panel_attendance_store);
        locateView = (LocateFrameView) findViewById(R.id.panel_locate);
        offsetView = (FormTextView) findViewById(R.id.panel_offset_distance);
        statusView = (FormTextView) findViewById(R.id.panel_data_status);
        imageView = (ImageOperateView) findViewById(R.id.panel_image);
        remarkView = (RemarkView) findViewById(R.id.panel_remark);
        LinearLayout submitButton = (LabelIconView) findViewById(R.id.panel_submit);
        
        //--- 初始化 ---
        verifyView.setLabel("考勤校验：");
        verifyView.setDividerViewVisible(false);

        timeView.setLabel("考勤时间：");
        timeView.setDividerViewVisible(false);

        storeView.setLabel("考勤门店：");
        storeView.setRequired(true);
        storeView.setDividerViewVisible(false);
        // 999 is the request code that onActivityResult checks for the picker result, so the two
        // must match.
        storeView.bindSelectClick(this, "yum_store_info", "guid", "name", null, 999, "选择门店", true);

        offsetView.setLabel("偏移距离：");
        offsetView.setDividerViewVisible(false);

        statusView.setLabel("数据状态：");
        statusView.setDividerViewVisible(false);

        imageView.setLabel("考勤照片");
        // 1000 is the same number onActivityResult routes to handleCameraResult.
        imageView.setData(1000);
        imageView.setDrawWatermark(true);
        imageView.setMaxImgCount(5);
        imageView.setRequired(true);

        remarkView.setLabel("备注");
        remarkView.setHint("请输入备注信息");
        remarkView.setMaxCount(150);


        topBar.setTitle(TextUtils.isEmpty(title) ? "考勤打卡" : title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        // Coordinates are kept only for a non-null fix, but SHOP attendance recomputes the
        // distance either way, so a null fix reuses the previous coordinates.
        locateView.setmListener(new LocateFrameView.AfterLocateListener() {
            @Override
            public void onLocated(LocationInfo locationInfo) {
                if(locationInfo!=null) {
                    lat = locationInfo.getLat();
                    lng = locationInfo.getLng();
                }
                if (isShopType())
                    refreshDistance();
            }
        });

        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });

        // The saved bundle goes to the map before locating; onSaveInstanceState writes into it
        // through mapSaveState.
        locateView.mapCreate(bundle);

        locateView.setCanClickMapJump(false);
        locateView.startLocate();
    }

    private boolean isShopType(){
        return "SHOP".equals(kqType);
    }

    /**
     * Checks run in order: location, then store and distance (SHOP only), then photos; the first
     * failure shows a message and nothing is posted.
     */
    private void submit() {

        if (locateView.needsLocate()) {
            showErrorToast("请先定位！");
            return;
        }

        if (isShopType()) {
            if (this.storeInfo == null) {
                showErrorToast("请选择门店！");
                return;
            }

            // For example, with a limit of 500 and a deviation of 620 the dialog appears and the
            // punch is refused; a limit of 0 skips this check.
            if (limitDistance > 0) {
                if (deviationDistance > limitDistance) {
                    AbstractBasicActivity.showMessageDialog(YumAttendanceSubmitActivity.this, "提示",
                            "拜访距离小于" + limitDistance + "m才能打卡!", false);
                    return;
                }
            }
        }

        if(imageView.hasNoImages()){
            showErrorToast("请拍照！");
            return;
        }

        showProgress("提交数据中...");
        JSONObject data = new JSONObject();
        // sign_date comes from TimeUtil's current time string, while loadAttendanceData picks its
        // day from network time.
        String time = TimeUtil.getCurrentTimeString();
        data.put("sign_date", time);
        data.put("sign_num", this.signNum);
        // true gives 0 and false gives 1, following the clockIn field.
        data.put("clock_type", clockIn ? 0 : 1);
        // The sent coordinates come from the locate view's getters, not from the lat and lng
        // fields.
        data.put("sign_lon", locateView.getmLng());
        data.put("sign_lat", locateView.getmLat());
        data.put("clock_picture", imageView.getAllFileNameList());
        data.put("address", locateView.getmAddr());
        data.put("remarks", remarkView.getContent());
        data.put("province", locateView.getProvince());
        data.put("city", locateView.getCity());
        data.put("county", locateView.getDistrict());
        // This is the value refreshDistance last stored, and stays 0 when no store was resolved or
        // the type is not SHOP.
        data.put("deviation_num", deviationDistance);
        if (this.storeInfo != null){
            data.put("store_guid", this.storeInfo.getGuid());
            data.put("store_name", this.storeInfo.getName());
        }
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                // A null response leaves the screen open.
                if (s == null) {
                    return;
                }

                finishWithAnimation();
            }
        });
        // account_id is read from local storage and is sent empty when the key is absent.
        String url = "pssing-biz/attendance/emp_check_submit?user_id=" + BaseApplication.getCurrentUserId() + "&tenant_id=" + BaseApplication.getTenantId()
                + "&account_id=" + DbEditor.INSTANCE.getString("yum_accounting_centerid","");
        NetWorkMgr.INSTANCE.execCloudInterface(url, data, imageView.getAllFileList1(), NetPostMgr.NetWorkParam.FILETYPE_NORMAL,netResultParser);
    }

    /**
     * SHOP shows the store field. COMPANY and any other type, including a null type, hide the
     * offset and status rows. The store field's visibility is otherwise left as the layout defines
     * it.
     */
    private void updateViewByType(){
        if("SHOP".equals(kqType)){//门店考勤
            verifyView.setContent("门店考勤");
            storeView.setVisibility(View.VISIBLE);
        } else if("COMPANY".equals(kqType)){//公司考勤
            verifyView.setContent("公司考勤");
            offsetView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        } else {//自由考勤
            verifyView.setContent("自由考勤");
            offsetView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(kqTime)){
            timeView.setContent(kqTime);
        }
    }

    /**
     * Starts from 0 so a missing store yields 0. If the store's coordinates are invalid, the
     * fields show 0 and normal. Otherwise the distance is computed and shown with no decimals. The
     * status is abnormal when the device's own coordinates are invalid, or when a positive limit
     * is exceeded: a limit of 300 and a distance of 312 give "异常".
     */
    private void refreshDistance() {
        deviationDistance = 0;

        if (this.storeInfo == null) {
            return;
        }

        String otherLat = this.storeInfo.getLat();
        String otherLng = this.storeInfo.getLon();

        if (GeoDistanceUtil.areCoordsValid(otherLat,otherLng)) {
            this.deviationDistance = GeoDistanceUtil.distanceFromStrings(otherLat,otherLng  ,this.lat ,this.lng );
            offsetView.setContent(StringUtils.formatDecimal(this.deviationDistance, 0) + "米");
            if (GeoDistanceUtil.areCoordsValid(this.lat ,this.lng )) {

                if (this.limitDistance > 0) {
                    if (this.deviationDistance > this.limitDistance) {
                        statusView.setContent("异常");
                    } else {
                        statusView.setContent("正常");
                    }
                } else {
                    statusView.setContent("正常");
                }
            } else {
                statusView.setContent("异常");
            }
        } else {
            offsetView.setContent("0米");
            statusView.setContent("正常");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker result updates the field, parses RESULT_DATA as a YumStoreInfo, then recomputes
        // the distance; cancelled or empty results change nothing.
        if (requestCode == 999 && resultCode == RESULT_OK && data != null) {
            storeView.handleActivityResult(requestCode,resultCode,data);
            storeInfo = JSON.parseObject(data.getStringExtra("RESULT_DATA"),YumStoreInfo.class);
            refreshDistance();
        } else if (requestCode == 1000) {
            imageView.handleCameraResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_attendance_submit);

        // A missing "param" counts as clock-in.
        this.clockIn = getIntent().getBooleanExtra("param",true);
        // When parsing yields null, signNum, kqType and kqTime stay null and the screen falls back
        // to the free-attendance branch.
        JSONObject extraData = JSON.parseObject(getIntent().getStringExtra("EXTRA_DATA"));
        if(extraData != null){
            this.signNum = extraData.getString("sign_num");
            this.kqType = extraData.getString("kq_type");
            this.kqTime = extraData.getString("kq_time");
        }

        // The limit is loaded first so distance refreshes triggered from callbacks can use it.
        // initViews must run before updateViewByType and loadAttendanceData because both use the
        // views it assigns.
        loadDistanceLimit();

        initViews(savedInstanceState);

        updateViewByType();

        loadAttendanceData();
    }


    /**
     * Packs the arguments into the extras that onCreate reads. clockNum is stored as a number
     * under sign_num and read back with getString. A null requestCode starts the screen without
     * expecting a result.
     */
    public static void start(Activity activity,String title, boolean isClockIn, int clockNum, String kqType, String kqTime, Integer requestCode) {
        JSONObject data = new JSONObject();
        data.put("sign_num",clockNum);
        data.put("kq_type",kqType);
        data.put("kq_time",kqTime);
        Intent starter = new Intent(activity,YumAttendanceSubmitActivity.class);
        starter.putExtra("EXTRA_TITLE",title);
        starter.putExtra("param",isClockIn);
        starter.putExtra("EXTRA_DATA",data.toJSONString());
        if (requestCode == null) {
            activity.startActivity(starter);
        } else {
            activity.startActivityForResult(starter, requestCode);
        }
    }


    /**
     * Each lifecycle callback forwards to the matching map method of the locate view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        locateView.mapDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locateView.mapPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locateView.mapResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        locateView.mapSaveState(outState);
    }
}
