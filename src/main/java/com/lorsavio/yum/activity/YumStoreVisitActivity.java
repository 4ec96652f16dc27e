/*
 * Runs one store visit screen: it shows store details, starts and ends the visit, times the visit
 * and any leave, and drives the list of visit steps. onCreate reads the visit and leave state from
 * local storage through loadVisitState, builds the views in initViews, then calls loadStoreData,
 * which runs several remote and local queries in parallel and refreshes the views only when all of
 * them have finished. The visit and leave clocks are two self-reposting Handlers: onResume
 * restarts one of them and onPause stops both. Results from the start/end submit screens, the
 * photo screen and the step actions all come back through onActivityResult, which routes them by
 * request code to handleVisitResult or the photo and address handlers. visitState, visitStartTime,
 * leaveStartTime, visitBeginGuid and restGuid are shared by the buttons, the queries and the
 * timers, so the order in which they are loaded matters.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.VisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepActionFactory;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.LinearLayoutListView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.formcreator.YumEditStoreAddrFormCreator;
import com.lorsavio.yum.formcreator.YumRestSubmitFormCreator;
import com.lorsavio.yum.locateaction.YumCheckVisitLocateAction;
import com.lorsavio.yum.utils.YumVisitUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 门店拜访界面
 */
public class YumStoreVisitActivity extends VisitStepBaseActivity {
    /**
     * Set to VISIBLE only in the merged onComplete of loadStoreData, so the panel appears once
     * every startup query has finished.
     */
    private View scrollPanel;//拜访滚动面板

    //门店信息
    private String storeGuid;//门店id
    /**
     * Looked up by storeGuid in onCreate. If it is null the screen finishes before any other
     * setup, so every later method treats it as non-null.
     */
    private YumStoreInfo storeInfo;//拜访的门店信息

    //开始拜访
    private View startVisitButton;//开始拜访按钮
    /**
     * Read from the "bf_position_limit" key on each start-visit tap. A value of 0 or less turns
     * the distance check off.
     */
    private int positionLimit;//拜访位置限制距离
    /**
     * Updated by the location callback registered in onCreate and again on each start-visit tap.
     * It is passed to the end-visit submit screen and stays null until the first fix arrives.
     */
    private LocationInfo lastLocation;//记录定位信息供在拜访状态界面使用
    private TextView visitTimeView;//拜访时间
    //结束拜访
    private int endAction;//结束拜访动作
    /**
     * startAction and endAction pick which parts the submit screen shows: 1 shows image only, 2
     * image and locate, 3 image, locate and remark, and any other value shows locate only.
     * startAction 5 skips the screen entirely, and endAction 5 hides all three parts.
     * loadVisitState replaces non-positive values with 2 and 3.
     */
    private int startAction;//开始拜访动作
    /**
     * Guid of today's visit_begin_info row for this store. While it is empty the leave button
     * refuses to start, and it is handed to every step action.
     */
    private String visitBeginGuid;//拜访开始记录id
    /**
     * Start time in milliseconds taken from visit_record, with 0 meaning not started. It is the
     * base for the visit clock and for the frozen visit time during leave, and it sets the
     * data_time lower bound of the leave query.
     */
    private long visitStartTime;//拜访开始时间
    //拜访对象信息
    private int visitState;//拜访状态
    /**
     * visitState is 0 before the visit, 1 during it, and any other value after it, which are the
     * branches refreshViews and the adapter use. visitType is passed unchanged to both submit
     * paths.
     */
    private int visitType;//拜访类型
    /**
     * Read from the launching intent with default 1 and returned unchanged in the result intent of
     * finishWithAnimation.
     */
    private int tabType;
    private String userName;
    private String deptGuid;
    private String userGuid;
    //拜访人
    private TextView lastVisitorView;//上次拜访人
    private TextView lastDurationView;//上次拜访时长
    private TextView lastDateView;//上次拜访时间
    /**
     * Shown when remarkType is 2. Keeps "无" unless the store-info response has a non-empty
     * chance_point.
     */
    private String chancePoint = "无";
    //拜访结束
    private View visitEndLayout;//拜访结束按钮布局

    //拜访步骤列表
    private List<VisiSteps> visitSteps = new ArrayList<VisiSteps>();//拜访步骤列表数据
    /**
     * Laid out four columns wide in initViews. Its adapter is replaced each time refreshViews
     * reloads the steps.
     */
    private LinearLayoutListView stepsListView;//拜访步骤列表
    /**
     * Stays null when get_visit_steps has no rows. With a null adapter findPendingStep returns
     * null, so ending the visit is not blocked, and isStepOrderValid shows a configuration error.
     */
    private VisitStepsAdapter stepsAdapter;//拜访步骤适配器

    //门店图片
    private CommonImageView storeImageView;//门店图片
    private TextView storeImageButton;//上传门店图片按钮
    private TextView storeNameView;//门店名称
    private TextView storeCodeView;//门店编码
    private TextView masterView;//店主
    private TextView levelView;//客户等级
    private TextView addrView;//地址
    private ImageView addrButton;//编辑地址按钮
    /**
     * A per-store folder under the app's external files directory. It is null when
     * getExternalFilesDir returns null, and then takeStorePhoto shows the SD card toast instead of
     * opening the camera.
     */
    private File imageDir;//图片存储路径
    /**
     * Holds the first path returned by the photo screen. Both submit methods check that the file
     * still exists before uploading.
     */
    private File pendingImage;//待更新图片
    /**
     * Becomes true when the store record has a non-empty image or after a direct upload succeeds.
     * It controls the viewer on tap, the button label, and whether a field staff member's upload
     * goes through the workflow.
     */
    private boolean hasStoreImage;//是否已有门店图片
    /**
     * Set from apply_count > 0 at load and set to true after a workflow submit. While true the
     * photo button does nothing and its label reads 审核中.
     */
    private boolean imageUnderAudit;//图片审核中

    //拼接缺货信息
    private String lastRemark = "无";//门店备注
    private String understockHint = "无";//缺货信息提示
    /**
     * 2 shows chancePoint, 3 shows lastRemark, and any other value shows understockHint. The tabs
     * in initViews change it in memory only.
     */
    private int remarkType = 4;//备注类型,默认是缺货提示
    private TextView remarkView;//备注

    //请假
    private long leaveStartTime;//请假开始时间
    /**
     * leaveTimeStored is the length in milliseconds of the last finished leave, saved by
     * submitLeaveEnd. leaveStartTime is positive only while a leave is running and is persisted
     * through YumVisitUtils, so a leave survives reopening the screen.
     */
    private long leaveTimeStored;//请假数据库存储时间
    private TextView leaveTimeView;//请假时间
    /**
     * Guid of the leave record found by the leave queries. submitLeaveEnd updates this record, and
     * the end-leave button refuses while it is empty.
     */
    private String restGuid;//请假记录id
    private String empGuid;//员工id
    private View leaveStartButton;//开始请假按钮
    private View leaveEndLayout;//结束请假布局
    private TextView leaveEndButton;//结束请假按钮

    //请假计时
    private Handler leaveTimer = new Handler(new Handler.Callback() {
        // Each message 0 redraws the elapsed leave time and posts another message 0 one second
        // later, so one send starts a loop and removeMessages(0) stops it. For example, a leave
        // started 65000 ms ago gives formatDuration(65000) followed by "s".
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 0) {
                return false;
            }
            long currTime = System.currentTimeMillis();
            long timeCost = currTime - leaveStartTime;
            // A start time later than the device clock is clamped to zero rather than shown as a
            // negative duration.
            if (timeCost < 0) {
                timeCost = 0;
            }
            String timeStr = DateUtil.formatDuration(timeCost);
            leaveTimeView.setText(timeStr + "s");
            leaveTimer.sendEmptyMessageDelayed(0, 1000);
            return true;
        }
    });

    //拜访计时
    private Handler visitTimer = new Handler(new Handler.Callback() {
        // Works like the leave clock but counts from visitStartTime. startLeave, the end-visit
        // branch of handleVisitResult and onPause stop it with removeMessages(0).
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0 || visitStartTime <= 0) {
                long currTime = System.currentTimeMillis();
                long timeCost = currTime - visitStartTime;
                if (timeCost < 0) {
                    timeCost = 0;
                }
                String timeStr = DateUtil.formatDuration(timeCost);
                visitTimeView.setText(timeStr + "s");
                visitTimer.sendEmptyMessageDelayed(0, 1000);
                return true;
            } else {
                return false;
            }
        }
    });


    /**
     * Chooses how to edit a store address. Staff who are not field staff, and stores without valid
     * coordinates, go straight to the update screen under request 104, whose returned address
     * onActivityResult writes into addrView. Field staff on a located store fill a form under
     * request 103, which onActivityResult ignores.
     */
    public static void openStoreAddrEdit(Activity activity, BaseStoreInfo storeInfo) {
        String storeGuid = storeInfo.getGuid();
        if (YumVisitUtils.isNotFieldStaff()) {//非外勤，直接更新
            Intent intent = new Intent(activity, YumStoreAddrUpdateActivity.class);
            intent.putExtra("EXTRA_DATA", storeGuid);
            intent.putExtra("param", storeInfo.getName());
            activity.startActivityForResult(intent, 104);
        } else {
            if (storeInfo.isLocateValid()) {//有经纬度坐标，提交工作流
                YumEditStoreAddrFormCreator formCreator = new YumEditStoreAddrFormCreator();
                formCreator.setStoreGuid(storeGuid);
                formCreator.setUser_name(BaseApplication.getUserName());
                formCreator.setStore_name(storeInfo.getName());
                // Each performance and accounting center value defaults to "" when its key is
                // absent.
                formCreator.setPerf_center_id(DbEditor.INSTANCE.getString("yum_performance_centerid",""));
                formCreator.setPerformance(DbEditor.INSTANCE.getString("yum_performance_center",""));
                formCreator.setAcctg_center_id(DbEditor.INSTANCE.getString("yum_accounting_centerid",""));
                formCreator.setAccounting(DbEditor.INSTANCE.getString("yum_accounting_center",""));
                FormActivity.launchFormWithParams(activity, formCreator, null, 103);
            } else {//没有经纬度坐标，直接更新
                Intent intent = new Intent(activity, YumStoreAddrUpdateActivity.class);
                intent.putExtra("EXTRA_DATA", storeGuid);
                intent.putExtra("param", storeInfo.getName());
                activity.startActivityForResult(intent, 104);
            }
        }
    }


    /**
     * Opens the photo screen under request 102 unless an image is under audit or no image folder
     * exists. This screen passes showAuditToast as false, so a tap during audit does nothing
     * visible apart from the 审核中 label.
     */
    public static void takeStorePhoto(BaseActivity activity, boolean imageUnderAudit, File imageDir, boolean showAuditToast) {
        if (imageUnderAudit) {//审核中
            if (showAuditToast) {
                activity.showErrorToast("审核中！");
            }
            return;
        }
        if (imageDir == null) {
            activity.showErrorToast("SD卡不可用，请检查SD卡！");
            return;
        }
        Intent intent = new Intent(activity, CommonTakeImgActivity.class);
        intent.putExtra("output", imageDir.getPath());
        activity.startActivityForResult(intent, 102);
    }

    //开始拜访校验后执行
    private void startVisitWithLocation(final LocationInfo locationInfo) {
        // Runs once the distance check has passed or been skipped. With startAction 5 the start is
        // submitted without a screen, and the callback marks the visit as in progress and handles
        // it as a non-step result that keeps the screen open. Any other action opens the submit
        // screen under request 100.
        if (startAction == 5) {
            //直接拜访
            YumVisitStatusSubmitActivity.submitStartVisit(this, visitType, userGuid, userName, deptGuid, storeGuid, storeInfo.getName(), locationInfo, storeInfo, false, false, false, null, null, new Runnable() {
                @Override
                public void run() {
                    //执行完business任务后并保存到本地后执行
                    visitState = 1;
                    handleVisitResult(false, 0, false);
                }
            });
        } else {
            // Request 100 is not 101, so after the start result handleVisitResult keeps this
            // screen open.
            openVisitStatusSubmit(locationInfo, true, 100);
        }
    }

    //打开开始/结束拜访提交界面
    private void openVisitStatusSubmit(LocationInfo locationInfo, boolean isStartVisit, int requestCode) {
        // Builds the submit screen's flags from startAction or endAction. For example, startAction
        // 3 sets locate, image and remark all to true, and endAction 5 sets all three to false.
        // The start side has no branch for 5 because startVisitWithLocation handles it before
        // calling here.
        Intent intent = new Intent(this, YumVisitStatusSubmitActivity.class);
        intent.putExtra("EXTRA_ISSTARTVISIT", isStartVisit);
        intent.putExtra("store_id", storeGuid);
        intent.putExtra("store_name", storeInfo.getName());
        intent.putExtra("visit_type", visitType);
        intent.putExtra("EXTRA_LOCATIONINFO", locationInfo);
        intent.putExtra("EXTRA_DATA", storeInfo);
        if (isStartVisit) {
            if (startAction == 1) {//图片
                intent.putExtra("EXTRA_SHOWLOCATE", false);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            } else if (startAction == 2) {//图片和定位
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            } else if (startAction == 3) {//图片、定位、备注
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", true);
            } else {
                //其他情况默认定位拜访
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", false);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            }
        } else {
            if (endAction == 1) {//图片
                intent.putExtra("EXTRA_SHOWLOCATE", false);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            } else if (endAction == 2) {//图片和定位
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            } else if (endAction == 3) {//图片、定位、备注
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", true);
                intent.putExtra("EXTRA_SHOWREMARK", true);
            } else if (endAction == 5) {//直接结束拜访
                intent.putExtra("EXTRA_SHOWLOCATE", false);
                intent.putExtra("EXTRA_SHOWIMAGE", false);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            } else {
                //其他情况默认定位
                intent.putExtra("EXTRA_SHOWLOCATE", true);
                intent.putExtra("EXTRA_SHOWIMAGE", false);
                intent.putExtra("EXTRA_SHOWREMARK", false);
            }
        }
        // Request code 100 marks a start and 101 an end. onActivityResult passes requestCode ==
        // 101 on, and that closes this screen after a successful end.
        YumStoreVisitActivity.this.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds up to five Observables that emit no items and only complete when their request
     * finishes. Observable.mergeDelayError waits for all of them before running onComplete, which
     * redraws everything. An exception thrown inside any subscribe is delivered to onError only
     * after the others finish, and onError closes the screen.
     */
    private void loadStoreData() {
        Observable<Object> subStoreInfoQuery = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) {
                JSONObject request = new JSONObject();
                request.put("store_guid", storeGuid);
                NetResultParser parser = new NetResultParser(YumStoreVisitActivity.this);
                parser.setShowErrorMessage(false);
                parser.setKeepProgress(true);
                parser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String result) {
                        // Only the first element of each array is read. A missing or empty value
                        // keeps or resets the "无" default, and a parse failure is printed and
                        // leaves the defaults in place.
                        try {
                            JSONObject rsObj = JSON.parseObject(result);

                            JSONArray arrChancePoint = rsObj.getJSONArray("q_chance_point");
                            if (arrChancePoint != null && !arrChancePoint.isEmpty()) {
                                JSONObject jo = arrChancePoint.getJSONObject(0);
                                if (jo != null) {
                                    chancePoint = jo.getString("chance_point");
                                    if (TextUtils.isEmpty(chancePoint)) {
                                        chancePoint = "无";
                                    }
                                }
                            }
                            JSONArray arrZjbz = rsObj.getJSONArray("q_history_visit_remark");
                            if (arrZjbz != null && !arrZjbz.isEmpty()) {
                                JSONObject jo = arrZjbz.getJSONObject(0);
                                if (jo != null) {
                                    lastRemark = jo.getString("end_remark");
                                    if (TextUtils.isEmpty(lastRemark)) {
                                        lastRemark = "无";
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // The Observable completes from the parser's complete runnable, not from the
                // success callback. Without this onComplete call the merged subscriber would never
                // refresh the views or dismiss the progress dialog.
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        e.onComplete();//请求完成
                    }
                });
                // subscribeOn(Schedulers.newThread()) below runs this subscribe, and so the
                // request call, on a new thread. The other queries subscribe on the main thread.
                NetWorkMgr.INSTANCE.execGet(null, "get_store_import_info", request, parser, null);
            }
        }).subscribeOn(Schedulers.newThread());

        // Fills the three last-visit labels. A null result writes "无记录" into all three, and an
        // empty field writes it into its own label. The duration is shown as a number of minutes.
        Observable<Object> subLastDateQuery = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) {
                NetQueryResultParser parser = new NetQueryResultParser(YumStoreVisitActivity.this);
                parser.setShowErrorMessage(false);
                parser.setKeepProgress(true);
                parser.setQuerySuccListener(new QuerySuccListener() {
                    @Override
                    public void doWhenSucc(QueryResultInfo result) {
                        JSONObject object = result.fetchJsonResult();
                        if (null != object) {
                            String visit_date = object.getString("visit_date");
                            String visit_duration = object.getString("visit_duration");
                            String emp_name = object.getString("emp_name");
                            if (TextUtils.isEmpty(visit_date)) {
                                visit_date = "无记录";
                            }
                            if (TextUtils.isEmpty(visit_duration)) {
                                lastDurationView.setText("上次拜访时长:" + "无记录");
                            } else {
                                lastDurationView.setText("上次拜访时长:" + visit_duration + "分钟");
                            }
                            if (TextUtils.isEmpty(emp_name)) {
                                emp_name = "无记录";
                            }
                            lastVisitorView.setText("上次拜访人:" + emp_name);
                            lastDateView.setText("上次拜访日期:" + visit_date);
                        } else {
                            lastVisitorView.setText("上次拜访人:无记录");
                            lastDurationView.setText("上次拜访时长:无记录");
                            lastDateView.setText("上次拜访日期:无记录");
                        }
                    }
                });
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        e.onComplete();//请求完成
                    }
                });
                //查询上次拜访信息
                QueryInfo queryInfo = new QueryInfo.Builder("75E183ED5BD922BEE050840A06393BCF")
                        .addParameter("store_guid", storeGuid)
                        .build();
                NetQueryMgr.queryOne(queryInfo, parser);
            }
        }).subscribeOn(AndroidSchedulers.mainThread());

        //查询请假
        Observable<Object> subLeaveQuery = Observable.create(new ObservableOnSubscribe<Object>() {
            // Only records restGuid so that the end-leave button works after reopening the screen.
            // It uses the same query and data_time as checkStoreLeave.
            @Override
            public void subscribe(final ObservableEmitter<Object> e) {
                NetQueryResultParser parser = new NetQueryResultParser(YumStoreVisitActivity.this);
                parser.setShowErrorMessage(false);
                parser.setKeepProgress(true);
                parser.setQuerySuccListener(new QuerySuccListener() {
                    @Override
                    public void doWhenSucc(QueryResultInfo result) {
                        JSONObject object = result.fetchJsonResult();
                        if (object != null) {
                            restGuid = object.getString("guid");
                        }
                    }
                });
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        e.onComplete();//请求完成
                    }
                });
                QueryInfo qInStoreCnd = new QueryInfo.Builder("FF77EB1E262E448FAD72149EDB1A5FAC")
                        .addCondition(new QueryCnd("store_guid", "=", storeGuid))
                        .addCondition(new QueryCnd("emp_guid", "=", empGuid)).build();
                // data_time is the visit start when one exists, otherwise today's midnight. For
                // example, with visitStartTime 0 the value is DateUtil.today() followed by "
                // 00:00:00".
                long compareTime = visitStartTime;
                String dataTime = compareTime > 0 ? DateUtil.formatDateTimeMillis(compareTime) : DateUtil.today() + " 00:00:00";
                qInStoreCnd.addParameter("data_time", dataTime);
                NetQueryMgr.queryOne(qInStoreCnd, parser);//单个查询
            }
        }).subscribeOn(AndroidSchedulers.mainThread());

        //查询是否有门店图片审核中
        Observable<Object> subImageQuery = Observable.create(new ObservableOnSubscribe<Object>() {
            // Sets imageUnderAudit when the count of pending image applications is above zero. A
            // null result leaves the flag false.
            @Override
            public void subscribe(final ObservableEmitter<Object> e) {
                NetQueryResultParser parser = new NetQueryResultParser(YumStoreVisitActivity.this);
                parser.setShowErrorMessage(false);
                parser.setKeepProgress(true);
                parser.setQuerySuccListener(new QuerySuccListener() {
                    @Override
                    public void doWhenSucc(QueryResultInfo result) {
                        JSONObject object = result.fetchJsonResult();
                        if (object != null) {
                            int applyCount = object.getIntValue("apply_count");
                            imageUnderAudit = applyCount > 0;
                        }
                    }
                });
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        e.onComplete();//请求完成
                    }
                });
                QueryInfo qInStoreCnd = new QueryInfo.Builder("D6E021F4E6384C28844161AF9DD5D203")
                        .addParameter("store_guid", storeGuid)
                        .build();
                NetQueryMgr.queryOne(qInStoreCnd, parser);//单个查询
            }
        }).subscribeOn(AndroidSchedulers.mainThread());

        //查询库存信息
        Observable<Object> subUnderStockQuery = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                // Checks the local table rather than the network. Any row for the store's agency
                // guid switches the hint to the low-stock warning.
                if (DbOperations.getUniqueJsonObject("select * from yum_customer_understock_info where customerId = ?", new String[]{storeInfo.getAgency_guid()}) != null) {
                    understockHint = "有库存低于下限，请补足库存";
                } else {
                    understockHint = "无";
                }
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());

        // The store-info and image-audit queries always run. The other three are added only when
        // project_enable_startvisit is exactly "true".
        ArrayList<Observable<Object>> observables = new ArrayList<>();
        observables.add(subStoreInfoQuery);//获取门店基础信息
        observables.add(subImageQuery);//获取图片审核信息

        if ("true".equals(getString(R.string.project_enable_startvisit))) {
            observables.add(subLeaveQuery);//获取请假信息
            observables.add(subLastDateQuery);//查询上次拜访信息
            observables.add(subUnderStockQuery);//查询库存信息
        }

        Observable.mergeDelayError(observables).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
            }

            @Override
            public void onError(Throwable e) {
                // Reached only after every other source has finished, because of mergeDelayError.
                CommonTools.showErrorToast(YumStoreVisitActivity.this, "界面处理异常！");
                finishWithAnimation();
            }

            @Override
            public void onComplete() {
                logDebug("mergeDelayError onComplete");
                // refreshViews must run after the queries, because the photo button label depends
                // on imageUnderAudit, which the image query sets.
                refreshViews();
                scrollPanel.setVisibility(View.VISIBLE);
                dismissProgressDialog();
                // Runs after all queries so the chosen tab shows the loaded chancePoint,
                // lastRemark or understockHint rather than their defaults.
                refreshRemark();
            }
        });
    }

    //备注拼接，默认是缺货信息提示
    private void refreshRemark() {
        if (remarkType == 2) {
            remarkView.setText(chancePoint);
        } else if (remarkType == 3) {
            remarkView.setText(lastRemark);
        } else {
            remarkView.setText(understockHint);
        }
    }

    //初始化界面
    private void initViews() {
        // Needs storeInfo to be non-null and loadVisitState to have run first, because it reads
        // leaveStartTime, leaveTimeStored and visitStartTime to set the leave panel and the visit
        // time.
        TopBar topBar = (TopBar) findViewById(R.id.visit_store_topbar);
        TextView visitEndBtn = (TextView) findViewById(R.id.visit_endbtn);
        leaveEndButton = (TextView) findViewById(R.id.leave_endbtn);
        final TextView tvRemark2 = (TextView) findViewById(R.id.remark2);
        final TextView tvRemark3 = (TextView) findViewById(R.id.remark3);
        final TextView tvRemark4 = (TextView) findViewById(R.id.remark4);
        TextView storeRestBtn = (TextView) findViewById(R.id.visit_restbtn);
        scrollPanel = findViewById(R.id.panel_scrollview);
        remarkView = (TextView) findViewById(R.id.content_remark);

        startVisitButton = findViewById(R.id.visit_startbtn);
        visitEndLayout = findViewById(R.id.visit_endbtn_layout);
        visitTimeView = (TextView) findViewById(R.id.visit_time);
        lastVisitorView = (TextView) findViewById(R.id.visititem_last_name);
        lastDurationView = (TextView) findViewById(R.id.visititem_last_duration);
        lastDateView = (TextView) findViewById(R.id.visititem_last_date);

        leaveStartButton = findViewById(R.id.leave_startbtn);
        leaveTimeView = (TextView) findViewById(R.id.leave_time);
        leaveEndLayout = findViewById(R.id.leave_endbtn_layout);

        storeImageView = (CommonImageView) findViewById(com.lorsavio.sfa.passing.R.id.storeImageView);
        storeImageButton = (TextView) findViewById(R.id.storeImageBtn);
        storeNameView = (TextView) findViewById(com.lorsavio.sfa.passing.R.id.storeNameView);
        addrButton = (ImageView) findViewById(R.id.addrBtn);
        levelView = (TextView) findViewById(R.id.levelView);
        addrView = (TextView) findViewById(com.lorsavio.sfa.passing.R.id.addrView);
        masterView = (TextView) findViewById(R.id.masterView);
        storeCodeView = (TextView) findViewById(com.lorsavio.sfa.passing.R.id.storeCodeView);

        // Null address, master and code are replaced by "" so the labels do not show the text
        // "null" from string concatenation.
        String address = storeInfo.getAddress();
        if (address == null) {
            address = "";
        }
        String master = storeInfo.getMaster();
        if (master == null) {
            master = "";
        }
        String code = storeInfo.getCode();
        if (code == null) {
            code = "";
        }

        storeNameView.setText(storeInfo.getName());
        addrView.setText("地址:" + address);
        masterView.setText("店主:" + master);
        storeCodeView.setText("门店编码:" + code);
        levelView.setText("客户级别:" + storeInfo.getCustom_level());

        storeImageView.setDefaultImageResId(R.drawable.storeicon_default2);
        storeImageView.setCircularImage(true);
        storeImageView.setCircularMode(2);
        final String storeImage = storeInfo.getImage();
        // Only a non-empty image path marks the store as having a photo and loads it into the
        // view.
        if (!TextUtils.isEmpty(storeImage)) {
            hasStoreImage = true;
            storeImageView.loadUrlFromPath(storeImage);
        }
        storeImageView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Opens the zoom viewer with a one-item list holding the thumbnail URL of the
                // current image. Nothing happens when the store has no image.
                if (!hasStoreImage) {
                    return;
                }
                final String storeImage = storeInfo.getImage();
                if (TextUtils.isEmpty(storeImage)) {
                    return;
                }
                String showImage = ImageHelper.getThumbnailUrl(storeImage, false);
                List<String> imageUrls = new ArrayList<String>();
                imageUrls.add(showImage);
                ZoomableImgShowActivity.startViewerForResult(YumStoreVisitActivity.this, imageUrls, 0, false, 1, 1);
            }
        });

        storeRestBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                YumRestSubmitFormCreator formCreator = new YumRestSubmitFormCreator();
                formCreator.setStoreGuid(storeGuid);
                FormLauncher.openFormOfClass(YumStoreVisitActivity.this, YumCommonFormSubmitActivity.class, formCreator, "门店请假", null);
            }
        });
        storeImageButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Uses the current audit flag and folder at tap time, so an upload started after
                // loading is still respected.
                takeStorePhoto(YumStoreVisitActivity.this, imageUnderAudit, imageDir, false);
            }
        });
        addrButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                openStoreAddrEdit(YumStoreVisitActivity.this, storeInfo);
            }
        });

        // During an active leave the visit time is frozen at leaveStartTime minus visitStartTime.
        // For example, a visit started at 10:00 with leave starting at 10:25 shows 25 minutes. The
        // leave clock itself is started later by onResume.
        if (leaveStartTime > 0) {
            long timeCost = leaveStartTime - visitStartTime;
            if (timeCost < 0) {
                timeCost = 0;
            }
            String timeStr = DateUtil.formatDuration(timeCost);//格式化拜访时间
            visitTimeView.setText(timeStr + "s");

            leaveStartButton.setVisibility(View.GONE);
            leaveEndLayout.setVisibility(View.VISIBLE);
        } else if (leaveTimeStored > 0) {
            leaveStartButton.setVisibility(View.GONE);
            leaveEndLayout.setVisibility(View.VISIBLE);
            leaveEndButton.setVisibility(View.GONE);

            String timeStr = DateUtil.formatDuration(leaveTimeStored);//格式化请假时间
            leaveTimeView.setText(timeStr + "s");
        }

        //返回
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void rightBtnClick() {
            }

            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
        });

        //切换备注类型
        tvRemark2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remarkType = 2;
                tvRemark2.setTextColor(getResources().getColor(R.color.text_blue));
                tvRemark3.setTextColor(getResources().getColor(R.color.text_black));
                tvRemark4.setTextColor(getResources().getColor(R.color.text_black));
                refreshRemark();
            }
        });

        tvRemark3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remarkType = 3;
                tvRemark2.setTextColor(getResources().getColor(R.color.text_black));
                tvRemark3.setTextColor(getResources().getColor(R.color.text_blue));
                tvRemark4.setTextColor(getResources().getColor(R.color.text_black));
                refreshRemark();

            }
        });
        tvRemark4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remarkType = 4;
                tvRemark2.setTextColor(getResources().getColor(R.color.text_black));
                tvRemark3.setTextColor(getResources().getColor(R.color.text_black));
                tvRemark4.setTextColor(getResources().getColor(R.color.text_blue));
                refreshRemark();
            }
        });


        //开始拜访
        startVisitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress("位置校验中...");
                //开始定位
                LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
                    @Override
                    public void onReceive(LocationInfo info) {
                        lastLocation = info;
                        dismissProgressDialog();
                        if (!info.isEmptyLocate() && storeInfo.isLocateValid()) {
                            //定位成功
                            positionLimit = DbEditor.INSTANCE.getInt("bf_position_limit", 0);
                            int dis = (int) GeoDistanceUtil.distanceFromStrings(info.getLat(), info.getLng(), storeInfo.getLat(), storeInfo.getLon());
                            if (positionLimit > 0 && dis > positionLimit) {
                                AbstractBasicActivity.showMessageDialog(YumStoreVisitActivity.this, "提示", "拜访距离小于" + positionLimit + "m才能开始拜访!", false);
                            } else {
                                startVisitWithLocation(info);
                            }
                        } else {
                            startVisitWithLocation(info);
                        }
                    }
                });

            }
        });

        // Ending is refused while a leave is running, and then while any required step is still
        // unexecuted. Otherwise the end submit screen opens under request 101 with the last known
        // location.
        visitEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leaveStartTime > 0) {
                    AbstractBasicActivity.showMessageDialog(YumStoreVisitActivity.this, "提示", "请先恢复拜访！", false);
                    return;
                }

                final VisiSteps step = findPendingStep();//查询未执行拜访步骤
                if (step != null) {//还有拜访步骤未完成
                    AbstractBasicActivity.showMessageDialog(YumStoreVisitActivity.this, "提示", "需要执行" + step.getTitle() + "才能结束拜访！", false);
                } else {
                    openVisitStatusSubmit(lastLocation, false, 101);
                }
            }
        });

        leaveStartButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A leave needs today's visit record guid, which exists only after a visit has
                // been started.
                if (TextUtils.isEmpty(visitBeginGuid)) {
                    AbstractBasicActivity.showMessageDialog(YumStoreVisitActivity.this, "提示", "请开始拜访检查！", false);
                    return;
                }
                checkStoreLeave();
            }
        });

        leaveEndButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // restGuid comes from the leave query at load time or from checkStoreLeave.
                // Without it there is no record to update.
                if (TextUtils.isEmpty(restGuid)) {
                    showErrorToast("操作异常，请重新进入本界面");
                } else {
                    submitLeaveEnd();
                }
            }
        });

        stepsListView = (LinearLayoutListView) findViewById(R.id.scroll_view);
        stepsListView.setColunmCount(4);
        stepsListView.setDividerColor(Color.WHITE);
        stepsListView.setDividerHeight(15.0f);
    }

    /**
     * States 0 and any value above 1 clear the stored step execution for this store, so the icons
     * start fresh. State 1 keeps it. The steps are then reloaded from the local table, and the
     * photo label is set with an active audit taking priority over an existing image.
     */
    private void refreshViews() {
        if (visitState == 0) {//未拜访
            VisiSteps.clearVisitStepExecInfo(storeGuid);
            startVisitButton.setVisibility(View.VISIBLE);
            visitEndLayout.setVisibility(View.GONE);

        } else if (visitState == 1) {//拜访中
            startVisitButton.setVisibility(View.GONE);
            visitEndLayout.setVisibility(View.VISIBLE);
        } else {//已拜访
            VisiSteps.clearVisitStepExecInfo(storeGuid);
            startVisitButton.setVisibility(View.VISIBLE);
            visitEndLayout.setVisibility(View.GONE);
        }

        //加载拜访步骤列表
        View infoPanel = findViewById(R.id.visitInfoLayout);
        // When the project does not use a start-visit step, the info panel with last-visit data is
        // hidden.
        if ("false".equals(getString(R.string.project_enable_startvisit))) {//免拜访，隐藏信息栏
            infoPanel.setVisibility(View.GONE);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
        }

        // Replaces the list that findPendingStep, isStepOrderValid and handleVisitResult index
        // into. A step's position here is the index that handleVisitResult uses to mark it
        // complete.
        visitSteps = DbOperations.queryList(VisiSteps.class, "select * from get_visit_steps order by no", null);
        if (visitSteps.size() > 0) {
            stepsAdapter = new VisitStepsAdapter(this, visitSteps);
            stepsListView.setAdapter(stepsAdapter);
        } else {
            stepsListView.setVisibility(View.INVISIBLE);
        }

        //更新门店图片信息
        if (imageUnderAudit) {
            storeImageButton.setText("审核中");
        } else {
            if (hasStoreImage) {
                storeImageButton.setText("修改门店照");
            } else {
                storeImageButton.setText("采集门店照");
            }
        }
    }

    //从数据库加载拜访记录id
    private void loadVisitBeginGuid() {
        // Matches the store and today's date. When no row exists, the previous visitBeginGuid is
        // kept.
        String today = DateUtil.today();
        Map<String, String> result = DbOperations.getUniqueMap("select guid from visit_begin_info where sguid = ? and visti_date = ?", new String[]{storeGuid, today});
        if (result != null) {
            visitBeginGuid = result.get("guid");
        }
    }

    /**
     * Shows the progress dialog that the merged onComplete of loadStoreData dismisses. It reads
     * today's visit_record row, using the date from TimeUtil.getNetDate, to restore visitState and
     * visitStartTime, and falls back to 0 and 0 when there is no row.
     */
    private void loadVisitState() {
        showProgress("加载界面中...");
        String today = TimeUtil.getNetDate();
        Map<String, String> result = DbOperations.getUniqueMap("select state,visit_timemills from visit_record where store_guid=? and visti_date=?", new String[]{storeInfo.getGuid(), today});
        if (result != null) {
            String state = result.get("state");
            String visit_timemills = result.get("visit_timemills");
            visitState = NumberUtil.parseInt(state);
            visitStartTime = NumberUtil.parseLong(visit_timemills);
        } else {
            visitState = 0;
            visitStartTime = 0;
        }

        leaveStartTime = YumVisitUtils.getStartLeaveTime();
        leaveTimeStored = DbEditor.INSTANCE.getLong("{currvisit_leave_time}", 0L);

        userName = DbEditor.INSTANCE.getString("userName", "");
        deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        //加载拜访动作数据
        startAction = DbEditor.INSTANCE.getInt("visit_step_startaction", 2);
        endAction = DbEditor.INSTANCE.getInt("visit_step_endaction", 3);
        if (startAction <= 0) {//默认图片和定位动作
            startAction = 2;
        }
        if (endAction <= 0) {//默认定位图片备注动作
            endAction = 3;
        }
        loadVisitBeginGuid();
    }

    //初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_store_visit);

        getIntent().getIntExtra("in_store", 0);
        // The store guid drives every query. visitType goes to the submit paths, and tabType is
        // returned on finish.
        storeGuid = getIntent().getStringExtra("EXTRA_STOREID");
        visitType = getIntent().getIntExtra("EXTRA_VISITTYPE", 0);
        tabType = getIntent().getIntExtra("EXTRA_TABTYPE", 1);

        storeInfo = YumStoreInfo.getStoreWithGuid(storeGuid);
        empGuid = DbEditor.INSTANCE.getString("userGuid", "");
        // Returns before any view or query setup. finishWithAnimation still sets a canceled result
        // with tabType.
        if (storeInfo == null) {
            CommonTools.showErrorToast(this, "界面处理异常！");
            finishWithAnimation();
            return;
        }

        // getExternalFilesDir returns null when shared storage is not available, so imageDir then
        // stays null.
        File destDir = getExternalFilesDir("image_common_tempdir");
        if (null != destDir) {
            imageDir = new File(destDir.getPath() + File.separator + "yum_storeimage" + File.separator + storeGuid);
        }
        if (imageDir != null && !imageDir.exists()) {
            imageDir.mkdirs();
        }

        //开始定位
        LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
            @Override
            public void onReceive(LocationInfo info) {
                lastLocation = info;
            }
        });
        // Must run before initViews and loadStoreData, because both read the state and start time
        // it loads, and the leave query builds data_time from visitStartTime.
        loadVisitState();
        //根据拜访状态加载界面
        initViews();
        loadStoreData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo result: only the first returned path is kept, and upload waits for the user to
        // confirm.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("RESULT_DATA");
            if (images == null || images.isEmpty()) {
                return;
            }
            //采集了门店照待提交
            pendingImage = new File(images.get(0));
            CommonTools.showConfirmCancelDialog(this, "是否提交门头照？", null, "提交", "取消", false, new Runnable() {
                        @Override
                        public void run() {//门店照提交
                            boolean isNotFieldStaff = YumVisitUtils.isNotFieldStaff();
                            // Field staff replacing an existing photo go through the approval
                            // workflow. Everyone else, and any first upload, submits directly.
                            if (hasStoreImage && !isNotFieldStaff) {//已有门店照，且为外勤,走工作流
                                submitStoreImageWorkflow();
                            } else {
                                submitStoreImage();//非外勤 和  第一次上传
                            }
                        }
                    }, null
            );


        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK && data != null) {
            String address = data.getStringExtra("RESULT_DATA");
            addrView.setText("地址:" + address);
        } else if (requestCode == 103 || resultCode != Activity.RESULT_OK) {
            return;
        } else {
            boolean isStepResult = false;
            if (data != null) {
                isStepResult = data.getBooleanExtra("isSteps", false);
            }
            // Every remaining code is a start result (100), an end result (101) or a step index.
            // The visit state is re-read from the store record before handling.
            visitState = BaseStoreInfo.getVisitState(storeGuid);
            handleVisitResult(isStepResult, requestCode, requestCode == 101);
        }
    }

    //提交直接修改门店图片
    private void submitStoreImage() {
        // Uploads the photo and applies it right away. The file name without extension becomes the
        // stored image key, and on success the key is written to the in-memory store, the local
        // store table, the image view and the button label.
        if (pendingImage == null || !pendingImage.exists()) {
            showErrorToast("图片不存在，请重新采集");
            return;
        }
        final String image = FileUtil.getNameWithoutExtension(pendingImage.getName());
        List<File> files = new ArrayList<File>();
        files.add(pendingImage);

        JSONObject formObject = new JSONObject();
        formObject.put("image", image);
        formObject.put("name", storeInfo.getName());

        final JSONObject paramObject = new JSONObject();
        paramObject.put("emp_guid", BaseApplication.getCurrentUserId());
        paramObject.put("user_name", BaseApplication.getUserName());
        paramObject.put("store_guid", storeGuid);
        paramObject.put("image", image);
        paramObject.put("store_name", storeInfo.getName());
        paramObject.put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid",""));
        paramObject.put("performance", DbEditor.INSTANCE.getString("yum_performance_center",""));
        paramObject.put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid",""));
        paramObject.put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center",""));
        paramObject.put("audit_remark", "直接修改无需审批");

        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                showWarningToast("提交成功");
                hasStoreImage = true;
                storeInfo.setImage(image);
                YumStoreInfo.updateStoreImage(storeGuid, image);
                storeImageView.loadFile(pendingImage);
                storeImageButton.setText("修改门店照");
            }
        });
        NetWorkMgr.INSTANCE.form_submit(null, "passing_update_store_image", "sfa_store", null,
                storeGuid, formObject,
                "bs_store_image_apply",paramObject,
                null, null, files, false, false, parser);
    }

    //提交工作流修改门店图片
    private void submitStoreImageWorkflow() {
        // Sends the photo for approval instead of applying it. The process key depends on the role
        // name, and success only marks the image as under audit, so the old photo stays displayed.
        if (pendingImage == null || !pendingImage.exists()) {
            showErrorToast("图片不存在，请重新采集");
            return;
        }
        String groupName = DbEditor.INSTANCE.getString("rolesName", "");
        String processKey = "bs_workflow_4b";//已有门店照，且为外勤 走工作流
        if ("督导".equals(groupName)) {
            processKey = "bs_workflow_1b";
        }
        final JSONObject param = new JSONObject();
        param.put("emp_guid", BaseApplication.getCurrentUserId());
        param.put("store_guid", storeGuid);
        param.put("image", FileUtil.getNameWithoutExtension(pendingImage.getName()));
        param.put("user_name", BaseApplication.getUserName());
        param.put("store_name", storeInfo.getName());
        param.put("perf_center_id", DbEditor.INSTANCE.getString("yum_performance_centerid",""));
        param.put("performance", DbEditor.INSTANCE.getString("yum_performance_center",""));
        param.put("acctg_center_id", DbEditor.INSTANCE.getString("yum_accounting_centerid",""));
        param.put("accounting", DbEditor.INSTANCE.getString("yum_accounting_center",""));

        final JSONObject workflowParams = new JSONObject();
        workflowParams.put("type", "custom");
        workflowParams.put("processKey", processKey);
        workflowParams.put("bizKey", "7ABF386E083281F2E050840A0639581B");
        workflowParams.put("empName", BaseApplication.getUserName());

        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                showWarningToast("提交成功");
                imageUnderAudit = true;
                storeImageButton.setText("审核中");
            }
        });
        List<File> files = new ArrayList<File>();
        files.add(pendingImage);

        NetWorkMgr.INSTANCE.execCloudInsertForWorkflow("bs_store_image_apply", null, param, workflowParams, files, parser);
    }

    /**
     * Looks up the leave record for this store and employee from data_time onward. A null result
     * means no leave form has been filed. Status 4 with no leave running starts the leave, status
     * 3 reports a rejection, and every other case, including status 4 while a leave already runs,
     * reports that approval is still pending.
     */
    private void checkStoreLeave() {
        showProgress("数据请求中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo result) {
                JSONObject object = result.fetchJsonResult();
                if (object == null) {
                    showErrorToast("请先进行店内请假！");
                    return;
                }
                restGuid = object.getString("guid");
                int auditStatus = object.getIntValue("audit_status");
                if (auditStatus == 4 && leaveStartTime <= 0) {//开始请假，审核通过
                    startLeave();
                } else {
                    if (auditStatus == 3) {
                        showErrorToast("请假审批未通过！");
                    } else {
                        showErrorToast("请假暂未审批！");
                    }
                }
            }
        });
        QueryInfo queryInfo = new QueryInfo.Builder("FF77EB1E262E448FAD72149EDB1A5FAC")
                .addCondition(new QueryCnd("store_guid", "=", storeGuid))
                .addCondition(new QueryCnd("emp_guid", "=", empGuid))
                .build();
        long compareTime = visitStartTime;
        String dataTime = compareTime > 0 ? DateUtil.formatDateTimeMillis(compareTime) : DateUtil.today() + " 00:00:00";
        queryInfo.addParameter("data_time", dataTime);
        NetQueryMgr.queryOne(queryInfo, parser);
    }

    /**
     * The start time is persisted before the views change so that loadVisitState can restore a
     * running leave after the screen is reopened. The visit clock is stopped and its label frozen
     * at the time used so far.
     */
    private void startLeave() {
        leaveStartTime = System.currentTimeMillis();
        YumVisitUtils.saveStartLeaveTime(leaveStartTime);
        YumCheckVisitLocateAction.checkVisitLocate(null, false, null);

        leaveStartButton.setVisibility(View.GONE);
        leaveEndLayout.setVisibility(View.VISIBLE);
        visitTimer.removeMessages(0);
        long usedTime = leaveStartTime - visitStartTime;
        if (usedTime < 0) {
            usedTime = 0;
        }
        String timeStr = DateUtil.formatDuration(usedTime);//格式化拜访时间
        visitTimeView.setText(timeStr + "s");
        //启动请假计时
        leaveTimer.sendEmptyMessage(0);
    }

    //结束请假
    private void submitLeaveEnd() {
        // The leave clock stops before the request. Minutes are floored with a minimum of one for
        // any positive duration. For example, 150000 ms gives 2, 30000 ms gives 1, and exactly 0
        // ms sends 0.
        leaveTimer.removeMessages(0);
        long currTime = System.currentTimeMillis();
        long duration = currTime - leaveStartTime;
        if (duration < 0) {
            duration = 0;
        }
        JSONObject formdata = new JSONObject();
        if (duration > 0) {
            //1min=60*1000ms，大于1分钟，按分钟算，一分钟内，按1分钟算
            long fenzhongcost = duration / 60000;
            if (fenzhongcost == 0) {
                fenzhongcost = 1;
            }
            formdata.put("actual_rest_time", fenzhongcost);
        } else {
            formdata.put("actual_rest_time", 0L);
        }

        // The raw milliseconds, not the minutes, are saved as the stored leave time shown in
        // initViews.
        final long timeCost = duration;
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // On success the persisted start is cleared and the button hidden, so the
                // running-leave state no longer applies.
                YumVisitUtils.saveStartLeaveTime(0L);
                leaveStartTime = 0;
                DbEditor.INSTANCE.putPromptly("{currvisit_leave_time}", timeCost);
                leaveEndButton.setVisibility(View.GONE);
            }
        });
        parser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                // If leaveStartTime is still positive when the request ends, meaning the success
                // callback did not clear it, the leave clock restarts.
                if (leaveStartTime > 0) {
                    leaveTimer.sendEmptyMessage(0);
                }
            }
        });
        NetWorkMgr.INSTANCE.execCloudUpdate("bs_emp_rest", restGuid, formdata, null, null, parser);
    }

    //查询未执行步骤
    private VisiSteps findPendingStep() {
        // Returns the first required step, in list order, that has not been executed for this
        // store. Steps with getRequired() equal to 0 are skipped, and the result is null when
        // there is no adapter.
        if (stepsAdapter != null) {
            for (final VisiSteps stp : visitSteps) {
                if (stp.getRequired() == 0) {//非必要步骤
                    continue;
                }
                if (!stp.isVisitStepExecuted(storeGuid)) {//必要的动作，且未执行过
                    return stp;
                }
            }
        }
        return null;
    }

    //处理拜访动作的执行回调
    private void handleVisitResult(boolean isSteps, int requestCode, boolean isVisitActionEnd) {
        // Any handled result makes finishWithAnimation report RESULT_OK.
        visitDone = true;
        if (isSteps) {//拜访步骤的result
            // For step results, requestCode is the step index. For example, requestCode 2 marks
            // the third step complete, and an index past the end is ignored.
            if (visitSteps != null && requestCode < visitSteps.size()) {
                VisiSteps step = visitSteps.get(requestCode);//获取对应的索引的步骤
                if (step != null) {
                    step.completeVisitStep(storeGuid);
                }
            }
        }
        if (isSteps) {//拜访步骤的result
            if (isVisitActionEnd) {
                finishWithAnimation();
            } else {
                if (stepsAdapter != null) {
                    // Setting the same adapter again forces the list to redraw, so each step's
                    // icon reflects its new execution state.
                    stepsListView.setAdapter(stepsAdapter);//刷新步骤列表
                }
            }
        } else {//开始、结束拜访的result
            // The start time comes from the visit_record row just written, or the current time
            // when none is found. The first tick comes after one second. visitBeginGuid is
            // reloaded because the leave button and the step actions need it.
            if (visitState == 1) {//开始拜访
                final String today = TimeUtil.getNetDate();
                Map<String, String> result = DbOperations.getUniqueMap("select state,visit_timemills from visit_record where store_guid=? and visti_date=?", new String[]{storeInfo.getGuid(), today});
                if (result != null) {
                    visitStartTime = NumberUtil.parseLong(result.get("visit_timemills"));
                } else {
                    visitStartTime = System.currentTimeMillis();
                }
                visitTimer.sendEmptyMessageDelayed(0, 1000);
                loadVisitBeginGuid();
                startVisitButton.setVisibility(View.GONE);
                visitEndLayout.setVisibility(View.VISIBLE);
            } else {//结束拜访
                visitTimer.removeMessages(0);
                startVisitButton.setVisibility(View.VISIBLE);
                visitEndLayout.setVisibility(View.GONE);
            }
            // True only for request 101, so a successful end closes the screen and returns to the
            // caller.
            if (isVisitActionEnd) {
                finishWithAnimation();
            }
        }
    }

    @Override
    public int getVisitState() {
        return visitState;
    }

    private boolean visitDone;

    /**
     * Returns tabType in both cases. The result is RESULT_OK only when handleVisitResult has run
     * at least once during this screen.
     */
    @Override
    public void finishWithAnimation() {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_TABTYPE", tabType);
        if (visitDone) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.finishWithAnimation();
    }

    /**
     * Binds each step to an icon and a title colour that reflect whether it is done, and sends
     * taps to the step's action.
     */
    private class VisitStepsAdapter extends com.zhy.adapter.abslistview.CommonAdapter<VisiSteps> {
        private VisitStepsAdapter(Context context, List<VisiSteps> datas) {
            super(context, R.layout.item_visitsteps, datas);
        }

        @Override
        public void convert(com.zhy.adapter.abslistview.ViewHolder holder, final VisiSteps item, final int position) {

            final View rootView = holder.getView(R.id.visit_steps_layout);
            final ImageView stepIcon = (ImageView) holder.getView(R.id.visit_steps_icon);
            final TextView stepText = (TextView) holder.getView(R.id.visit_steps_title);
            stepText.setText(item.getTitle());

            // The action is created once per item and cached on the item, so convert and the click
            // handler share it.
            VisitStepAction action = item.getAction();
            if (action == null) {
                action = VisitStepActionFactory.create(item);
                item.setAction(action);
            }
            // Parsed as (isStoreEvent || visitState == 0) ? false : executed. Store events and
            // steps before the visit starts always show as not done.
            boolean isDone = item.isStoreEvent() || visitState == 0 ? false : item.isVisitStepExecuted(storeGuid);
            int iconId;
            int textColor;
            // Done steps use grey defaults. A 0 icon or colour from the action means the default
            // is kept.
            if (isDone) {//已拜访，改变图标和颜色，设置点击事件
                iconId = R.drawable.visititem_default_gray;
                textColor = 0xffC6C6C6;
                if (action != null) {
                    iconId = action.getIconResId(item, true);
                    if (iconId == 0) {
                        iconId = R.drawable.visititem_default_gray;
                    }
                    textColor = action.getTextColor(item, true);
                    if (textColor == 0) {
                        textColor = 0xffC6C6C6;
                    }
                }
            } else {//未拜访，检查action，如果action为空，设置默认的颜色，设置点击
                // Steps without an action, and actions returning 0, fall back to the blue not-done
                // icon and colour.
                if (action == null) {//默认的动作显示
                    textColor = 0xff157EFB;
                    iconId = R.drawable.visititem_default_blue;
                } else {
                    iconId = action.getIconResId(item, false);
                    if (iconId == 0) {
                        iconId = R.drawable.visititem_default_blue;
                    }
                    textColor = action.getTextColor(item, false);
                    if (textColor == 0) {
                        textColor = 0xff157EFB;
                    }
                }
            }
            stepIcon.setImageResource(iconId);
            stepText.setTextColor(textColor);

            rootView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    VisitStepAction action1 = item.getAction();
                    if (action1 == null) {
                        action1 = VisitStepActionFactory.create(item);
                        item.setAction(action1);
                    }
                    // A step whose type the factory cannot map gets a configuration error instead
                    // of an action.
                    if (action1 == null) {//步骤配置异常
                        AbstractBasicActivity.showMessageDialog(YumStoreVisitActivity.this, "提示", "拜访步骤配置错误！", false);
                    } else {
                        action1.visitAction(YumStoreVisitActivity.this, visitBeginGuid, storeInfo, item, position);
                    }
                }
            });
        }

    }


    /**
     * Only the earliest unexecuted required step may run. At position 0 the first item is
     * compared. Otherwise the scan stops at the first required unexecuted step before the tapped
     * one, or reaches currentPosition, in which case the tapped step is compared with itself. For
     * example, with steps [A required and done, B required and not done, C], tapping C gives index
     * 1, so it reports "请先执行B".
     */
    @Override
    public boolean isStepOrderValid(int currentPosition, VisiSteps currentStep) {

        VisiSteps firstStep = null;
        if (stepsAdapter != null) {
            if (currentPosition == 0) {//当前点击第一个
                int index = 0;
                firstStep = stepsAdapter.getItem(index);
            } else {
                int index;
                for (index = 0; index < currentPosition; index++) {
                    VisiSteps stp = visitSteps.get(index);
                    if (stp.getRequired() != 0 && !stp.isVisitStepExecuted(storeGuid)) {//必要的动作，且未执行过
                        break;
                    }
                }
                firstStep = stepsAdapter.getItem(index);
            }
        }
        // A null adapter, or a missing item at the index, is treated as a step configuration
        // error.
        if (firstStep == null) {//没有请求到数据
            CommonTools.showDefaultPromptDialog(this, "提示", "拜访步骤配置错误！", false, null);
            return false;
        }
        if (!firstStep.getStep_item_guid().equals(currentStep.getStep_item_guid())) {//当前点击的步骤id不相同
            CommonTools.showDefaultPromptDialog(this, "提示", "请先执行" + firstStep.getTitle(), false, null);
            return false;
        }

        // Also blocks running the allowed step again once it has been executed.
        if (firstStep.isVisitStepExecuted(storeGuid)) {//该步骤已经点击过了
            CommonTools.showDefaultPromptDialog(this, "提示", "该动作已完成！", false, null);
            return false;
        }
        return true;
    }

    /**
     * Returns the per-store photo folder, which may be null when external storage was unavailable
     * at creation.
     */
    public File getImageDir() {
        return imageDir;
    }

    /**
     * Reflects the value set at load or after a workflow submit.
     */
    public boolean isImageUnderAudit() {
        return imageUnderAudit;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only the clock that matches the current state: the leave clock while a leave is
        // running, otherwise the visit clock, and neither before the visit starts.
        if (visitState == 1) {//已点击了开始拜访按钮
            if (leaveStartTime <= 0) {//拜访计时
                visitTimer.sendEmptyMessage(0);
            } else {//请假计时
                leaveTimer.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both loops stop while the screen is hidden, and onResume starts the right one again.
        visitTimer.removeMessages(0);
        leaveTimer.removeMessages(0);
    }
}
