/*
 * Records the start or end of a store visit. The intent supplies flags, store and location, and
 * the screen starts a fresh location fix when it opens. On confirm, control runs
 * validateAndSubmit, then processImagesAndSubmit (watermarks photos off the UI thread), then
 * checkLocateAndSubmit, and finally either submitStartVisit or, after a locate check,
 * submitEndVisit. The two static submit methods read no instance fields and take everything as
 * parameters. On success they update DbEditor preferences, the stored VisitBeginInfo and the
 * alarm, then run the caller's Runnable, which here sets RESULT_OK and closes the screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.VisitBeginInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.locateaction.YumCheckVisitLocateAction;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.io.File;
import java.util.List;

/**
 * 带结果的开始或结束
 * 
 */
public class YumVisitStatusSubmitActivity extends BaseActivity
{
    // intent extra
    private boolean isStartVisit; // 是否为开始拜访
    private boolean showLocate; // 是否显示定位
    private boolean showImage; // 是否显示图片
    private boolean showRemark; // 是否显示备注
    private String storeId;
    private String storeName;
    /**
     * Read from "visit_type" with default 0 and sent as "is_plan". In the end request, the value 0
     * also decides whether the extra after-action is added.
     */
    private int    visitType; // PLAN or NO_PLAN

    /**
     * Taken from EXTRA_DATA, or looked up by storeId when that extra is absent; if it is still
     * null, validateAndSubmit refuses to submit.
     */
    private BaseStoreInfo storeInfo;

    // 控件
    private LocateFrameView  locateFrame;
    private ImageOperateView imageOperateView;
    private RemarkView       remarkView; // 备注
    private RemarkView       chancePointView; // 机会点

    /**
     * Fallback location: used for the watermark and the persisted "currvisit_locationinfo" when
     * currentLocation is null or empty.
     */
    private LocationInfo intentLocation; // intent传递过来的定位点
    /**
     * Set only by the locate listener, so it stays null until the first fix arrives; it is the
     * location sent in both start and end requests.
     */
    private LocationInfo currentLocation; // 本次重新定位点
    
    private String userGuid;
    private String userName;
    private String deptGuid;
    /**
     * Set when any activity result returns RESULT_OK with data, and used as the time text in photo
     * watermarks; it is null before that.
     */
    private String lastActionTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitstatus_submit);
        // Every flag defaults to true, so a bare intent means a start visit with the locate, photo
        // and remark panels all enabled.
        isStartVisit = getIntent().getBooleanExtra("EXTRA_ISSTARTVISIT", true);
        showLocate = getIntent().getBooleanExtra("EXTRA_SHOWLOCATE", true);
        showImage = getIntent().getBooleanExtra("EXTRA_SHOWIMAGE", true);
        showRemark = getIntent().getBooleanExtra("EXTRA_SHOWREMARK", true);
        storeId = getIntent().getStringExtra("store_id");
        storeName = getIntent().getStringExtra("store_name");
        visitType = getIntent().getIntExtra("visit_type", 0);

        intentLocation = (LocationInfo) getIntent().getSerializableExtra("EXTRA_LOCATIONINFO");
        storeInfo = (BaseStoreInfo) getIntent().getSerializableExtra("EXTRA_DATA");
        
        if (storeInfo == null)
        {
            storeInfo = YumStoreInfo.getStoreWithGuid(storeId);
        }
        // User identity comes from DbEditor preferences with "" when missing; these values are
        // only sent in the start payload.
        userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        userName = DbEditor.INSTANCE.getString("userName", "");
        deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");

        initViews();
        // The listener is attached before startLocate so that the first fix is stored in
        // currentLocation.
        locateFrame.setmListener(new LocateFrameView.AfterLocateListener()
        {
            @Override
            public void onLocated(LocationInfo locationInfo)
            {
                currentLocation = locationInfo;
            }
        });
        locateFrame.startLocate();
    }

    private void initViews()
    {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        View visipic_confirm = findViewById(R.id.visipic_confirm);
        locateFrame = (LocateFrameView) findViewById(R.id.panel_locate);
        imageOperateView = (ImageOperateView) findViewById(R.id.panel_imageview);
        remarkView = (RemarkView) findViewById(R.id.panel_remark);
        chancePointView = (RemarkView) findViewById(R.id.panel_chancepoint);

        topBar.setTitle(isStartVisit ? "开始拜访" : "结束拜访");
        imageOperateView.setDescribeInfo("拜访照片");
        imageOperateView.setData(1);
        imageOperateView.setDrawWatermark(true);
        // Up to five visit photos, with a watermark drawn on them.
        imageOperateView.setMaxImgCount(5);
        // Each panel is made visible only when its flag is true; otherwise it keeps whatever
        // visibility the layout gives it.
        if (showLocate)
        {
            locateFrame.setLabel(storeName);
            locateFrame.setVisibility(View.VISIBLE);
        }

        if (showImage)
        {
            imageOperateView.setVisibility(View.VISIBLE);
        }

        if (showRemark)
        {
            remarkView.setVisibility(View.VISIBLE);
        }
        
        // 结束拜访才显示机会点
        if (!isStartVisit)
        {
            chancePointView.setVisibility(View.VISIBLE);
        }

        topBar.setTopBarClickListener(new TopBarClickListener()
        {
            @Override
            public void rightBtnClick()
            {

            }

            @Override
            public void leftBtnClick()
            {
                finishWithAnimation();
            }
        });

        // A debounced listener keeps a quick double tap from starting two submissions.
        visipic_confirm.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                validateAndSubmit();
            }
        });
    }

    /**
     * 校验并提交
     */
    private void validateAndSubmit()
    {
        // Checks run in order: store info, then a usable fix (only when the locate panel is
        // shown), then, for an end visit, today's begin record. The first failure shows a dialog
        // and stops.
        if (storeInfo == null)
        {
            AbstractBasicActivity.showMessageDialog(this, "提示", "门店信息错误！", false);
            return;
        }

        if (showLocate)
        {
            if (currentLocation == null || currentLocation.isEmptyLocate())
            {
                AbstractBasicActivity.showMessageDialog(this, "提示", "请先定位！", false);
                return;
            }
        }

        VisitBeginInfo visitBeginInfo = null;
        if (!isStartVisit)
        {
            // Looked up with DateUtil.today(), the same value submitStartVisit stores as the visit
            // date on success, so only a visit begun today is found here.
            visitBeginInfo = VisitBeginInfo.getVisitInfo(DateUtil.today());
            if (visitBeginInfo == null)
            {
                AbstractBasicActivity.showMessageDialog(this, "提示", "拜访数据异常！", false);
                return;
            }
        }

        List<File> list = imageOperateView.getAllFileList1();

        if (isStartVisit)
        {
            // The distance gate applies only to starting a visit, and only when a positive limit
            // is stored and the store's own coordinates are valid. For example, with a limit of
            // 200, a computed distance of 350 shows the prompt and nothing is submitted, while 150
            // proceeds.
            int bf_position_limit = DbEditor.INSTANCE.getInt("bf_position_limit", 0);
            if (bf_position_limit > 0 && storeInfo.isLocateValid())
            {
                String locNum1 = "0";
                String locNum2 = "0";
                // Without a usable fix the distance is measured from the coordinates "0","0".
                if (currentLocation != null && !currentLocation.isEmptyLocate())
                {
                    locNum1 = currentLocation.getLat();
                    locNum2 = currentLocation.getLng();
                }
                int dis = (int) GeoDistanceUtil.distanceFromStrings(locNum1, locNum2, storeInfo.getLat(), storeInfo.getLon());
                if (dis > bf_position_limit)
                {
                    CommonTools.showPromptDialog(this, null, "拜访距离小于" + bf_position_limit + "才能开始拜访", "确定", false, null);
                }
                else
                {
                    // Every path from validateAndSubmit passes endError as false.
                    processImagesAndSubmit(storeInfo, list, false, visitBeginInfo);
                }
            }
            else
            {
                processImagesAndSubmit(storeInfo, list, false, visitBeginInfo);
            }
        }
        else
        {
            processImagesAndSubmit(storeInfo, list, false, visitBeginInfo);
        }
    }

    private void processImagesAndSubmit(final BaseStoreInfo storeInfo, final List<File> list, final boolean endError, final VisitBeginInfo visitBeginInfo)
    {
        // The snapshot is the current fix when it has data, otherwise the intent location. It is
        // used for both the watermark and the persisted JSON, so both describe the same point.
        final LocationInfo lo = (currentLocation != null && !currentLocation.isEmptyLocate()) ? currentLocation.clone() : intentLocation.clone();
        String json = JsonUtils.toJsonString(lo);
        DbEditor.INSTANCE.putPromptly("currvisit_locationinfo", json);

        // A null list skips the background step and submits right away.
        if (list != null)
        {
            // add watermark
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (File f : list)
                        {
                            Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                            if (bm != null)
                            {
                                // The watermark text is built from the last camera-result time and
                                // the location snapshot. If that text is empty, the photo is still
                                // re-saved unchanged at quality 100.
                                String newWatermark = ImageHelper.buildLocationWithDetail(lastActionTime, lo);
                                if (!TextUtils.isEmpty(newWatermark))
                                {
                                    bm = ImageHelper.addWatermark(bm, newWatermark, Color.RED);
                                }
                                ImageHelper.saveBitmapToFile(bm, f, 100);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkLocateAndSubmit(storeInfo, list, endError, visitBeginInfo);
                        }
                    });
                }
            });
        }
        else
        {
            checkLocateAndSubmit(storeInfo, null, endError, visitBeginInfo);
        }
    }

    /**
     * Builds and posts the "begin_visit" request. The visit guid is created here on the device and
     * kept, through the saved VisitBeginInfo JSON, for the later end request.
     */
    public static void submitStartVisit(final BaseActivity activity, final int visitType, final String userGuid, final String userName, final String deptGuid,
            final String storeId, final String storeName, final LocationInfo locationInfo, final BaseStoreInfo storeInfo, final boolean showLocate, final boolean showImage,
            final boolean showRemark, final String remark, final List<File> list, final Runnable runnable)
    {
        activity.showProgress("上报中...");
        JSONObject submitJson = null;
        String locNum1 = "0";
        String locNum2 = "0";
        // Missing or empty locations are sent as "0","0", and the distance span is computed from
        // that pair as well.
        if (locationInfo != null && !locationInfo.isEmptyLocate())
        {
            locNum1 = locationInfo.getLat();
            locNum2 = locationInfo.getLng();
        }

        // The distance to the store is truncated to an int before it is stored as
        // "start_dist_span".
        int dist = (int) GeoDistanceUtil.distanceFromStrings(locNum1, locNum2, storeInfo.getLat(), storeInfo.getLon());
        submitJson = new JSONObject();
        // submitEndVisit reads this guid back from the stored JSON to identify the visit on the
        // server.
        final String guid = StringUtils.generateGuid();
        submitJson.put("guid", guid);
        submitJson.put("is_plan", visitType);
        submitJson.put("emp_guid", userGuid);
        submitJson.put("emp_name", userName);
        submitJson.put("dept_guid", deptGuid);
        submitJson.put("visit_date", TimeUtil.getCurrentDate());
        submitJson.put("store_guid", storeId);
        submitJson.put("start_time", TimeUtil.getCurrentTimeString());
        submitJson.put("start_lng", locNum2);
        submitJson.put("start_lat", locNum1);
        String startAddr = locationInfo == null ? "" : locationInfo.getAddress();
        submitJson.put("start_address", startAddr);
        submitJson.put("start_loc_type", locationInfo == null ? "" : locationInfo.getType());
        submitJson.put("province", locationInfo == null ? "" : locationInfo.getProvince());
        submitJson.put("city", locationInfo == null ? "" : locationInfo.getCity());
        submitJson.put("county", locationInfo == null ? "" : locationInfo.getDistrict());
        submitJson.put("street", locationInfo == null ? "" : locationInfo.getStreet());
        submitJson.put("start_dist_span", dist);
        submitJson.put("before", new JSONArray());
        // Only the file names go into the JSON, and only when the photo panel is enabled; the
        // files themselves are handed to postJson as attachments.
        if (showImage)
        {
            submitJson.put("start_img", ImageOperateView.joinFileNames(list));
        }
        if (showRemark)
        {
            submitJson.put("start_remark", remark);
        }

        submitJson.put("user_name", userName);
        submitJson.put("store_name", storeName);
        submitJson.put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid", ""));
        submitJson.put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid", ""));
        submitJson.put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center", ""));
        submitJson.put("performance", DbEditor.INSTANCE.getString("yum_performance_center", ""));
        
        // The visit group is whatever "step_guid" currently holds in preferences, or "" when it is
        // unset.
        submitJson.put("visit_group_guid", DbEditor.INSTANCE.getString("step_guid", ""));

        final JSONObject json = submitJson;

        final BaseActivity baseActivity = activity;
        NetResultParser localParser = new NetResultParser(baseActivity);
        // Only a success callback is set; everything that records the started visit happens inside
        // it.
        localParser.setSuccessCallback(new SuccessCallback()
        {

            @Override
            public void doWhenSucc(String str)
            {
                activity.dismissProgressDialog();
                // clear visit data of last time
                YumVisitUtils.clearVisitData(storeId);

                // save offline data
                VisitBeginInfo visitBeginInfo = new VisitBeginInfo();
                visitBeginInfo.setGuid(guid);
                visitBeginInfo.setSguid(storeId);
                visitBeginInfo.setVisit_type(visitType);
                visitBeginInfo.setVisti_date(DateUtil.today());
                // The whole request JSON is saved. submitEndVisit later needs its "guid" and
                // "start_time" keys.
                visitBeginInfo.setJsonData(JSON.toJSONString(json));
                DbOperations.insertReplace(visitBeginInfo);

                // The server's "data_time" is used as the visit-state time; getLongValue yields 0
                // when the key is absent, and a parse failure falls back to the device clock.
                long data_time = 0;
                try
                {
                    JSONObject resultJson = JSON.parseObject(str);
                    data_time = resultJson.getLongValue("data_time");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    data_time = System.currentTimeMillis();
                }

                // The device clock, not data_time, is stored as the current visit's start time and
                // used to schedule the end-visit alarm.
                long timeInMillis = System.currentTimeMillis();
                DbEditor.INSTANCE.put("yum_storename_currvisit", storeName);
                DbEditor.INSTANCE.put("yum_starttime_currvisit", timeInMillis);
                DbEditor.INSTANCE.commit();

                // 开始拜访闹铃
                YumTimeUtil.scheduleEndVisitAlarm(activity, timeInMillis);

                BaseStoreInfo.setVisitState(storeId, 1, data_time);
                YumVisitUtils.saveStoreId(storeId);

                // 检查定位数据
                YumCheckVisitLocateAction.checkVisitLocate(locationInfo, false, runnable);
            }

        });

        NetWorkMgr.INSTANCE.postJson("mobi2", "begin_visit", submitJson.toJSONString(), list, localParser, null, true);
    }

    /**
     * The remark is read once, before branching, so both paths submit the same text.
     */
    private void checkLocateAndSubmit(final BaseStoreInfo storeInfo, final List<File> list, final boolean endError, final VisitBeginInfo visitBeginInfo)
    {
        final String remark = remarkView.getContent();
        if (isStartVisit)
        {
            // 开始拜访 start
            submitStartVisit(this, visitType, userGuid, userName, deptGuid, storeId, storeName, currentLocation, storeInfo, showLocate, showImage, showRemark, remark,
                    list, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // 完成开始处理 finish
                            setResult(RESULT_OK);
                            finishWithAnimation();
                        }
                    });
            // 开始拜访 end
        }
        else
        {
            // 检查定位
            YumCheckVisitLocateAction.checkVisitLocate(currentLocation, true, new Runnable()
            {
                @Override
                public void run()
                {
                    // 检查定位结束后 -> 开始提交走流程
                    submitEndVisitWithRemark(remark, list, endError, visitBeginInfo);
                }
            });
        }
    }

    /**
     * The chance point is read when this runs, and moreThanOneDay is always false from this
     * screen.
     */
    private void submitEndVisitWithRemark(final String remark, final List<File> list, final boolean endError, final VisitBeginInfo visitBeginInfo)
    {
        // 提交结束拜访带机会点
        String chancePoint = chancePointView.getContent();
        submitEndVisit(this, storeId, currentLocation, storeInfo, visitBeginInfo, showImage, showRemark, remark, chancePoint, list, new Runnable()
        {
            @Override
            public void run()
            {
                // 结束拜访请求接口完成后返回结果并关闭页面
                setResult(RESULT_OK);
                finishWithAnimation();
            }
        }, endError, false, visitType);
    }

    /**
     * 直接结束拜访
     * 
     * @param activity activity
     * @param storeId 门店id
     * @param currentLocation 定位
     * @param storeInfo 门店信息
     * @param visitBeginInfo 开始拜访的数据
     * @param showImage 是否显示照片
     * @param showRemark 是否显示备注
     * @param remark 备注
     * @param chancePoint 机会点
     * @param photoList 拍照图片
     * @param runnable request finish action 关闭当前页面并返回
     * @param endError 是否是结束出现异常的拜访
     * @param moreThanOneDay 是否已经超过一天
     * @param visitType 拜访类型
     */
    public static void submitEndVisit(final BaseActivity activity, final String storeId, final LocationInfo currentLocation, final BaseStoreInfo storeInfo,
            final VisitBeginInfo visitBeginInfo, final boolean showImage, final boolean showRemark, final String remark, final String chancePoint, final List<File> photoList,
            final Runnable runnable, final boolean endError, final boolean moreThanOneDay, final int visitType)
    {
        // Posts the "end_visit" request for a visit whose begin record is given. It stops with a
        // dialog or toast, and without posting, when that record or its "guid" is missing.
        if (visitBeginInfo == null)
        {
            AbstractBasicActivity.showMessageDialog(activity, "提示", "拜访数据异常！", false);
            return;
        }

        activity.showProgress("上报中...");

        String locNum1 = "0";
        String locNum2 = "0";
        if (currentLocation != null && !currentLocation.isEmptyLocate())
        {
            locNum1 = currentLocation.getLat();
            locNum2 = currentLocation.getLng();
        }

        int dist = (int) GeoDistanceUtil.distanceFromStrings(locNum1, locNum2, storeInfo.getLat(), storeInfo.getLon());
        JSONObject jsonParams = new JSONObject();
        JSONObject submitData = new JSONObject();
        JSONObject submitData2 = new JSONObject();

        // This is the JSON saved by submitStartVisit; its "guid" and "start_time" link the end to
        // the start.
        JSONObject jsonData = JSON.parseObject(visitBeginInfo.getJsonData());
        if (jsonData == null || !jsonData.containsKey("guid"))
        {
            activity.dismissProgressDialog();
            activity.showErrorToast("数据异常，请重新登录再次尝试！");
            return;
        }

        String serverGuid = jsonData.getString("guid");
        jsonParams.put("guid", serverGuid);

        String nowTime = TimeUtil.getCurrentTimeString();
        submitData.put("end_time", nowTime);
        submitData.put("end_lng", locNum2);
        submitData.put("end_lat", locNum1);
        submitData.put("end_dist_span", dist);
        submitData.put("end_address", currentLocation == null ? "" : currentLocation.getAddress());
        submitData.put("end_loc_type", currentLocation == null ? "" : currentLocation.getType());
        submitData.put("province", currentLocation == null ? "" : currentLocation.getProvince());
        submitData.put("city", currentLocation == null ? "" : currentLocation.getCity());
        submitData.put("county", currentLocation == null ? "" : currentLocation.getDistrict());
        submitData.put("street", currentLocation == null ? "" : currentLocation.getStreet());
        if (showImage)
        {
            submitData.put("end_img", ImageOperateView.joinFileNames(photoList));
        }
        if (showRemark)
        {
            submitData.put("end_remark", remark);
        }
        submitData.put("visit_steps", VisiSteps.getCompletedVisitStepStr(storeId));
        // An error end is sent with visit_flag 1 and a duration of 0. Otherwise visit_flag is 2
        // only when moreThanOneDay is set, and the duration is whole minutes from the stored start
        // time.
        if (endError)
        {
            // error visit
            submitData.put("visit_flag", 1);
            submitData.put("visit_duration", 0);
        }
        else
        {
            if (moreThanOneDay)
            {
                // 发生异常的结束拜访状态的拜访 赋值异常情形
                submitData.put("visit_flag", 2);
            }

            // For example, a start at 09:00:00 ending at 09:00:45 gives 45000/60000 = 0, which is
            // sent as 1, while 09:00 to 10:30 gives 90. A zero or negative result is always sent
            // as 1.
            long beginTime = DateUtil.parseDateTimeMillis(jsonData.getString("start_time"));
            long endTime = DateUtil.parseDateTimeMillis(nowTime);
            int visitTime = (int) ((endTime - beginTime) / 60000);
            submitData.put("visit_duration", visitTime > 0 ? visitTime : 1);
        }

        // 上传拜访偏差
        submitData.put("departure_time", (int) (YumVisitUtils.getDeviationTotal() / 60000));
        
        submitData.put("user_name", DbEditor.INSTANCE.getString("userName", ""));
        submitData.put("store_name", storeInfo.getName());
        submitData.put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid", ""));
        submitData.put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid", ""));
        submitData.put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center", ""));
        submitData.put("performance", DbEditor.INSTANCE.getString("yum_performance_center", ""));
        
        // 结束拜访带机会点
        submitData2.put("chance_point", !TextUtils.isEmpty(chancePoint) ? chancePoint : "");
        submitData2.put("store_guid", storeId);
        jsonParams.put("data", submitData);
        
        jsonParams.put("data2", submitData2);
        
        String mobileVisitLog = YumCheckVisitLocateAction.getLog();
        jsonParams.put("mobile_visit_log", mobileVisitLog);
        // The array is placed in jsonParams before it is filled. This works because
        // initSubmitErrorLocateList adds to the same object before toJSONString serializes it at
        // the post.
        JSONArray locations = new JSONArray();
        jsonParams.put("loc_points", locations);
        // 定位点数据
        YumCheckVisitLocateAction.initSubmitErrorLocateList(locations, storeId, serverGuid);

        // 执行事件
        JSONArray afterActions = new JSONArray();
        afterActions.add("visit_calculate");
        afterActions.add("after_end_visit");
        // RTM拜访后执行方法
        if (visitType == 0 && YumVisitUtils.isNotRepOrPurchaser())
        {
            afterActions.add("bs_after_ts_dsm_end_visit");
        }
        jsonParams.put("after", afterActions);

        NetResultParser localParser = new NetResultParser(activity);
        localParser.setSuccessCallback(new SuccessCallback()
        {

            @Override
            public void doWhenSucc(String arg0)
            {
                // On success, the order undoes what the start set up: the locate log, the store's
                // visit data, the stored start time and the end-visit alarm. Only then does the
                // caller's Runnable run, and only if it is non-null.
                activity.dismissProgressDialog();

                // 清空拜访日志
                YumCheckVisitLocateAction.clearLog();
                // clear storeId remark travel visit data
                YumVisitUtils.clearVisitData(storeId);

                DbEditor.INSTANCE.removePromptly("yum_starttime_currvisit");
                // 关闭结束拜访闹铃
                YumTimeUtil.cancelEndVisitAlarm(activity);

                activity.showWarningToast("提交成功");

                if (runnable != null)
                {
                    runnable.run();
                }
            }

        });

        NetWorkMgr.INSTANCE.postJson("mobi2", "end_visit", jsonParams.toJSONString(), photoList, localParser, null, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results go to the image view first. Any successful result with data also
        // refreshes lastActionTime, the time printed in later watermarks.
        imageOperateView.handleCameraResult(requestCode, resultCode, data);

        if (data != null && resultCode == RESULT_OK)
        {
            lastActionTime = TimeUtil.getCurrentTimeString();
        }
    }

}
