/*
 * Shows an attendance clock-in screen that records an on-work or off-work punch with location,
 * photos and remarks, and posts it to the server. onCreate reads the allowed offset from local
 * storage, binds the views and starts locating, then applies the stored rule. The rule picks shop,
 * company or free mode. Last, it loads today's records, which set clockState and the start/end
 * check flags. Location callbacks and store selection feed refreshDistance, which fills the offset
 * and data status fields. The two punch labels gate on canClockIn/canClockOut before calling
 * submitAttendance, and a successful save closes the screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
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
import com.lorsavio.yum.bean.YumClockInRuleInfo;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumTimeUtil;

import java.util.List;

public class PassingAttendanceClockInNewActivity extends BaseActivity {

    private FormTextView verifyView;         //考勤校验

    private FormTextView timeView;             //考勤时间

    private FormSelectView storeView;            //选择门店

    private LocateFrameView locateView;

    private FormTextView distanceView;            //距离

    private FormTextView dataStatusView;        //数据状态

    private ImageOperateView imageView;            //图片

    private RemarkView remarkView;                //备注

    private LabelIconView onWorkView;            //上班打卡

    private LabelIconView offWorkView;            //下班打卡

    private BaseActivity hostActivity = this;

    private YumStoreInfo storeInfo;

    private YumClockInRuleInfo ruleInfo;

    private String latitude;

    private String longitude;

    /**
     * Only ever raised, never lowered, while today's records are read, so a later on-work record
     * cannot push it back from 2 to 1.
     */
    private int clockState = 0;//当前打卡状态 0：未打卡，1：已上班打卡，2：已下班打卡

    /**
     * Starts true so canClockIn() is true until today's records arrive; afterwards it is replaced
     * by needStartCheck.
     */
    private boolean startCheckRequired = true;//是否需要上班打卡:ture:需要，false:不需要

    private boolean endCheckRequired = false;//是否需要下班打卡:ture:需要，false:不需要

    /**
     * Read from local storage key kq_position_limit in onCreate, defaulting to 0.
     */
    private int positionLimit;//允许的最大偏移距离，0表示不限制

    /**
     * Sent as deviation_num; stays 0 until refreshDistance finds valid store coordinates.
     */
    private double deviationMeters = 0;

    private boolean allClocked = false;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map inside locateView gets each lifecycle event forwarded here and in onDestroy,
        // onPause and onResume.
        locateView.mapSaveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the request code given to storeView.bindSelectClick and 1000 the one given to
        // imageView.setData. The camera branch runs whatever the resultCode or data.
        if(requestCode==999 && resultCode==RESULT_OK && data!=null) {
            storeView.handleActivityResult(requestCode, resultCode, data);
            // The selected store comes back as JSON in RESULT_DATA; the distance is recomputed
            // against the last located coordinates.
            storeInfo = JSON.parseObject(data.getStringExtra("RESULT_DATA"), YumStoreInfo.class);
            refreshDistance();
        } else if(requestCode == 1000){
            imageView.handleCameraResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_attendance_clockin_new);

        // applyRuleInfo must follow initViews because it writes into the views. loadAttendanceData
        // comes last because its callback reads ruleInfo.
        loadPositionLimit();
        initViews(savedInstanceState);
        applyRuleInfo();
        loadAttendanceData();
    }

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

    /**
     * 提交打卡记录
     */
    private void submitAttendance(int clockType){
        // Checks run in order and stop at the first failure. A store is required only under the
        // SHOP rule.
        if (isShopRule() && storeInfo == null) {//没有门店
            showErrorToast("请选择门店！");
            return;
        }

        if(locateView.needsLocate()){
            showErrorToast("请先定位！");
            return;
        }

        // At least one photo is required.
        if(imageView.getAllFileList1().size() == 0){
            showErrorToast("请拍照！");
            return;
        }

        showProgress("提交数据中...");
        JSONObject data = new JSONObject();
        data.put("tenant_id", BaseApplication.getTenantId());
        data.put("user_id", BaseApplication.getCurrentUserId());
        // Network time is used both for the stored clock_time and for the HH:mm comparison against
        // the rule.
        long currentTime =  TimeUtil.getNetTimeMillis();
        data.put("clock_time", DateUtil.formatDateTimeMillis(currentTime));
        String currentTimeStr = DateUtil.formatMillis(currentTime, "HH:mm");
        if(ruleInfo == null){//没有考勤规则
            data.put("clock_status",0);
            data.put("is_work_day",1);
        } else {
            if(clockType == 0){//上班打卡
                if(startCheckRequired){
                    // Compares HH:mm strings lexicographically, relying on zero padding. For
                    // example, "09:05" against wt_s1 "09:00" gives >0, so status 1 (late); an
                    // equal time gives 0.
                    data.put("clock_status", currentTimeStr.compareTo(ruleInfo.getWt_s1()) > 0 ? 1 : 0);
                } else {
                    data.put("clock_status", 0);
                }
            } else {//下班打卡
                if(endCheckRequired){
                    // For example, "17:30" against wt_e1 "18:00" gives <0, so status 2 (left
                    // early).
                    data.put("clock_status", currentTimeStr.compareTo(ruleInfo.getWt_e1()) < 0 ? 2 : 0);
                } else {
                    data.put("clock_status", 0);
                }
            }
            // is_work_day is 0 when YumTimeUtil.isCheckedToday is true and 1 otherwise.
            data.put("is_work_day", YumTimeUtil.isCheckedToday(ruleInfo) ? 0 : 1);
            data.put("kq_config_guid",ruleInfo.getGuid());
            data.put("validator_bean",ruleInfo.getValidator_bean());
        }
        data.put("province", locateView.getProvince());
        data.put("city", locateView.getCity());
        data.put("county",locateView.getDistrict());
        data.put("address",locateView.getmAddr());
        data.put("clock_type",clockType);
        data.put("clock_picture",imageView.getAllFileNameList());
        // Derived from the text refreshDistance put into dataStatusView.
        data.put("data_status",("异常".equals(dataStatusView.getContent()))?"1":0);
        data.put("remarks", remarkView.getContent());
        data.put("deviation_num",this.deviationMeters);
        // Store fields are sent only when a store was chosen, which company and free modes may
        // skip.
        if(null!=storeInfo){
            data.put("store_guid",storeInfo.getGuid());
            data.put("store_name",storeInfo.getName());
        }
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String responseMsg) {
                // A null response leaves the screen open.
                if (responseMsg == null){
                    return;
                }
                finishWithAnimation();
            }
        });

        // The photo files are uploaded in the same call as the JSON payload.
        NetWorkMgr.INSTANCE.execCloudInterface(
                "pssing-biz/attendance/save-attendance",
                data,
                imageView.getAllFileList1(),
                NetPostMgr.NetWorkParam.FILETYPE_NORMAL,
                parser
        );
    }

    /**
     * Does nothing until a store is known.
     */
    private void refreshDistance(){

        if (storeInfo == null){
            return;
        }

        String ec = storeInfo.getLat();
        String nc = storeInfo.getLon();

        // Only when the store has valid coordinates is the distance computed, shown and kept in
        // deviationMeters.
        if (GeoDistanceUtil.areCoordsValid(ec,nc)){//门店位置信息有效
            double distance = GeoDistanceUtil.distanceFromStrings(ec,nc,latitude,longitude);
            deviationMeters = distance;
            distanceView.setContent(StringUtils.formatDecimal(distance, 0) + "米");
            if (GeoDistanceUtil.areCoordsValid(latitude,longitude)) {
                // Status is abnormal when the device coordinates are invalid, or when a positive
                // limit is exceeded. For example, limit 300 and distance 450 gives 异常, while limit
                // 0 never flags.
                if (positionLimit > 0 && distance > positionLimit){
                    dataStatusView.setContent("异常");
                }else{
                    dataStatusView.setContent("正常");
                }
            }else{
                dataStatusView.setContent("异常");
            }
        }else{//门店位置信息无效
            // With invalid store coordinates the status is forced normal and deviationMeters keeps
            // its earlier value.
            distanceView.setContent("0米");
            dataStatusView.setContent("正常");
        }

    }

    /**
     * 获取当天考勤记录
     */
    private void loadAttendanceData(){
        showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String responseMsg) {
                // The response is today's records for this user, read one by one.
                List<JSONObject> list = JsonUtils.parseObjectList(responseMsg);
                String storeGuid = null;
                String storeName = null;
                for(JSONObject obj : list){
                    String clockTypeStr = obj.getString("clock_type");
                    String clockTime = obj.getString("clock_time");
                    String clockStatus = obj.getString("clock_status");
                    String des = "正常";
                    // clock_status "1" means late and "2" early leave; anything else shows as
                    // normal.
                    if ("1".equals(clockStatus)){
                        des = "迟到";
                    }else if ("2".equals(clockStatus)){
                        des = "早退";
                    }
                    // Each record overwrites its label, so the last one in the list wins. The
                    // store name and guid come from the last on-work record.
                    if("0".equals(clockTypeStr)){//上班打卡
                        if(clockState < 1){
                            clockState = 1;
                        }
                        onWorkView.setContent("上班打卡（" + clockTime + " " + des + ")");
                        storeGuid = obj.getString("store_guid");
                        storeName = obj.getString("store_name");
                    } else if("1".equals(clockTypeStr)){//下班打卡
                        if(clockState < 2){
                            clockState = 2;
                        }
                        offWorkView.setContent("下班打卡（" + clockTime + " " + des + ")");
                    }
                }

                // Recomputed only after clockState has settled from every record, since both
                // checks depend on it.
                startCheckRequired = needStartCheck(ruleInfo);
                endCheckRequired = needEndCheck(ruleInfo);

                allClocked = (clockState==2);

                // Once both punches exist, the store and photos can no longer be edited.
                if(allClocked){
                    storeView.setReadOnly(true);
                    imageView.setReadOnly(true);
                }

                // After clocking in, when clock-out is allowed and the store row is shown, the
                // store is locked to the one used for clock-in, and the distance is redone for it.
                if(storeView.isShown() && !TextUtils.isEmpty(storeName) && !canClockIn() && canClockOut()){//已上班打卡后沿用上班打卡的门店，不能更改

                    storeView.setContent(storeName);
                    storeView.setReadOnly(true);
                    storeInfo = YumStoreInfo.getStoreWithGuid(storeGuid);

                    refreshDistance();
                }
            }
        });

        // Start and end are both today's date in network time, so the query covers one day.
        String currentDate = DateUtil.formatMillis(TimeUtil.getNetTimeMillis(), "yyyy-MM-dd");
        String url = "pssing-biz/attendance/get-kq-data?user_id=" + BaseApplication.getCurrentUserId() + "&tenant_id=" + BaseApplication.getTenantId() + "&start_time=" + currentDate + "&end_time=" + currentDate;
        NetWorkMgr.INSTANCE.execCloudInterface(url, true, parser);
    }

    /**
     * 应用考勤规则到界面
     */
    private void applyRuleInfo(){
        ruleInfo = YumClockInRuleInfo.getData();
        if(ruleInfo == null)return;
        // Any value other than SHOP or COMPANY falls through to free mode.
        String validatorBean = ruleInfo.getValidator_bean();//SHOP门店考勤，COMPANY公司考勤，其他为自由考勤
        if("SHOP".equals(validatorBean)){
            verifyView.setContent("门店考勤");
            storeView.setVisibility(View.VISIBLE);
        } else if("COMPANY".equals(validatorBean)){
            verifyView.setContent("公司考勤");
            // Offset and status rows are hidden outside shop mode, matching the location callback,
            // which refreshes distance only under the shop rule.
            distanceView.setVisibility(View.GONE);
            dataStatusView.setVisibility(View.GONE);
        } else {
            verifyView.setContent("自由考勤");
            distanceView.setVisibility(View.GONE);
            dataStatusView.setVisibility(View.GONE);
        }
        timeView.setContent(ruleInfo.getWt_s1() + "~" + ruleInfo.getWt_e1());
    }

    /**
     * 加载打卡范围
     */
    private void loadPositionLimit(){
        positionLimit = DbEditor.INSTANCE.getInt("kq_position_limit", 0);
    }

    /**
     * 初始化界面
     */
    private void initViews(Bundle savedInstanceState) {

        TopBar topBar = findViewById(R.id.panel_top);

        verifyView = findViewById(R.id.panel_attendance_verify);

        timeView = findViewById(R.id.panel_attendance_time);

        storeView = findViewById(R.id.panel_attendance_store);

        locateView = findViewById(R.id.panel_locate);

        distanceView = findViewById(R.id.panel_offset_distance);

        dataStatusView = findViewById(R.id.panel_data_status);

        imageView = findViewById(R.id.panel_image);

        remarkView = findViewById(R.id.panel_remark);

        onWorkView = findViewById(R.id.panel_onwork);

        offWorkView = findViewById(R.id.panel_offwork);

        verifyView.setLabel("考勤校验：");
        verifyView.setDividerViewVisible(false);

        timeView.setLabel("考勤时间：");
        timeView.setDividerViewVisible(false);

        storeView.setLabel("考勤门店：");
        storeView.setRequired(true);
        storeView.setDividerViewVisible(false);
        // Uses request code 999, which onActivityResult matches to take the selected store.
        storeView.bindSelectClick(this, "yum_store_info", "guid", "name", null, 999, "选择门店", true);

        distanceView.setLabel("偏移距离：");
        distanceView.setDividerViewVisible(false);

        dataStatusView.setLabel("数据状态：");
        dataStatusView.setDividerViewVisible(false);

        imageView.setLabel("考勤照片");
        // 1000 is the camera request code matched in onActivityResult.
        imageView.setData(1000);
        imageView.setDrawWatermark(true);
        imageView.setMaxImgCount(5);
        imageView.setRequired(true);

        remarkView.setLabel("备注");
        remarkView.setHint("请输入备注信息");
        remarkView.setMaxCount(150);

        topBar.setTitle(TextUtils.isEmpty(title) ? "考勤打卡": title);

        topBar.setRightText("记录");
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                Intent intent = new Intent(hostActivity, PassingAttendanceClockInListActivity.class);
                intent.putExtra("param", true);
                startActivity(intent);
            }
        });

        // Coordinates change only on a non-null location; the distance is refreshed only under the
        // shop rule.
        locateView.setmListener(new LocateFrameView.AfterLocateListener() {
            @Override
            public void onLocated(LocationInfo ll) {
                if(null!=ll){
                    latitude = ll.getLat();
                    longitude = ll.getLng();
                }
                if(isShopRule()) {
                    refreshDistance();
                }
            }

        });

        onWorkView.setListener(new LabelIconView.OnLabelClickListener() {
            @Override
            public void onClick() {
                if(canClockIn()){
                    submitAttendance(0);
                } else {
                    CommonTools.showWarningToast(hostActivity, "已完成上班打卡");
                }
            }
        });

        offWorkView.setListener(new LabelIconView.OnLabelClickListener() {
            @Override
            public void onClick() {
                // Needs both !canClockIn() and canClockOut(). Before records load,
                // startCheckRequired is true, so this shows "请先上班打卡". With clockState 1,
                // canClockIn() is false and canClockOut() is true, so it submits. With clockState
                // 2, both are false, so it shows "已完成下班打卡".
                if(!canClockIn() && canClockOut()){
                    submitAttendance(1);
                } else if(canClockIn()){
                    CommonTools.showWarningToast(hostActivity, "请先上班打卡");
                } else {
                    CommonTools.showWarningToast(hostActivity, "已完成下班打卡");
                }
            }
        });

        // The map is created with any saved state before locating starts.
        locateView.mapCreate(savedInstanceState);
        locateView.setCanClickMapJump(false);
        locateView.startLocate();
    }

    private boolean canClockOut() {
        // True once clocked in (clockState 1), or when the end check is required, which itself
        // needs clockState 1.
        return endCheckRequired || clockState==1;//下班打卡
    }

    private boolean canClockIn() {
        // True while nothing is punched (clockState 0), or while startCheckRequired holds, which
        // before records load is its default true.
        return startCheckRequired || clockState==0;//上班打卡
    }

    private boolean isShopRule(){
        return ruleInfo != null && "SHOP".equals(ruleInfo.getValidator_bean());//门店考勤
    }

    private boolean needEndCheck(YumClockInRuleInfo ruleInfo){
        // All three must hold: the rule applies today, only the on-work punch exists, and the
        // rule's E1 check flag is "1".
        return YumTimeUtil.isCheckedToday(ruleInfo) && clockState == 1 && "1".equals(ruleInfo.getE1_check());
    }

    private boolean needStartCheck(YumClockInRuleInfo ruleInfo){
        // Same as needEndCheck, but for state 0 and the S1 check flag.
        return YumTimeUtil.isCheckedToday(ruleInfo) && clockState == 0 && "1".equals(ruleInfo.getS1_check());
    }
}
