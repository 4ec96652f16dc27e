/*
 * Runs the startup data refresh behind a waiting screen, then either opens the main screen,
 * finishes, or hands off to a caller-supplied runnable. startDataUpdate moves to a pool thread,
 * reports any fake-message check result, and has initAllData fill a list with one Observable per
 * sync step (data version, tenant config, menu, H5 zips, departments, users, locate settings,
 * locate time, then custom steps). subscribeTasks runs that list with concatDelayError, so each
 * step starts only after the previous one calls emitResult. Both completion and error end in
 * onUpdateFinished on the main thread.
 */
package com.lorsavio.lib.main.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.init.CustomDataInitializer;
import com.lorsavio.lib.common.init.DataInitializer;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.ImMessageReceiver;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.init.InitDataLoader;
import com.lorsavio.lib.net.locate.LocateTimeConfig;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.net.utils.FilePostCSVLog;
import com.lorsavio.lib.net.utils.FilePostMgr;
import com.lorsavio.lib.net.utils.LocateLogMgr;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.lib.tool.util.FakeMessageUtil;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.LocatableUtil;
import com.lorsavio.lib.tool.util.PinyinUtil;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * description:等待界面
 *
 */
public class WaitActivity extends BaseActivity {

    /**
     * Entry used when this screen is launched normally; it passes no runnable, so the refresh
     * always ends by finishing this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.lorsavio.lib.main.R.layout.activity_wait);

        // A missing extra reads as false, which means a first-time entry that goes on to the main
        // screen after the refresh.
        boolean isUpdata = getIntent().getBooleanExtra("isUpdata", false);
        // A null runnable selects the built-in ending in onUpdateFinished.
        startDataUpdate(this,isUpdata, false, null);
    }

    /**
     * Static so other screens can rerun the same refresh with their own ending; context must stay
     * usable until onUpdateFinished posts to its main looper and, when runnable is null, finishes
     * it.
     */
    public static void startDataUpdate(BaseActivity context, boolean isUpdata, boolean bNoMainHandler, Runnable runnable) {
        // Task building and the first step run off the main thread because several steps read the
        // database or make network calls before handing off.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs before any sync step, so its report goes out even if a later step
                    // fails.
                    reportFakeMessage(context);
                    // The portrait image caches are cleared before the tasks are built, on this pool thread.
                    CommonImageView.clearPortraitCache(context);
                    List<ObservableSource<Object>> observableSources = new ArrayList<>();
                    // The list order set here becomes the run order, because concat subscribes to
                    // the sources one after another.
                    initAllData(context,observableSources);
                    // Returns once the chain is started; the chain then finishes on whatever
                    // threads the steps' callbacks use.
                    subscribeTasks(context, observableSources, isUpdata, runnable);

                } catch (Exception e) {
                    // Only exceptions thrown while building or starting the chain land here;
                    // errors inside steps reach the observer's onError instead.
                    e.printStackTrace();
                    DebugLog.logError(WAITACTIVITY_TAG, "更新数据时发生异常:" + e.getMessage());
                    // The refresh still ends as usual after a failure, so the user is not left on
                    // the waiting screen.
                    onUpdateFinished(context, runnable,isUpdata);
                }

            }
        });
    }

    // 上报虚假信息
    private static void reportFakeMessage(Context context) {
        // FakeMessageUtil.check fills the builder with the text to report, and nothing is sent
        // when it returns false.
        StringBuilder sb = new StringBuilder();
        if (FakeMessageUtil.check(context, sb)) {
            // Each report gets a fresh guid and carries tenant, current user and time next to the
            // collected text.
            JSONObject body = new JSONObject();
            body.put("guid", StringUtils.generateGuid());
            body.put("tenantId", BaseApplication.getTenantId());
            body.put("empGuid", BaseApplication.getCurrentUserId());
            body.put("reportTime", DateUtil.nowDateTime());
            body.put("fakeMessage", sb.toString());
            // Fire-and-forget post: no callback is passed and the refresh does not wait for it.
            NetWorkMgr.INSTANCE.execCloudInterface("app-service/log/v1/fake-message", body, null);
        }
    }


    @Override
    protected void setStatusBarColor() {
        // The root view with id wait_all is handed to the helper together with the transparent
        // status bar setting.
        StatusBarUtil.setTransparentStatusBar(this, findViewById(R.id.wait_all));
    }


    /**
     * All three endings are posted to the main looper because callers reach here from pool threads
     * or network callbacks.
     */
    private static void onUpdateFinished(final BaseActivity context,final Runnable runnable, final boolean isUpdata) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With a runnable the caller owns the ending: nothing is opened or finished here
                // and only the runnable runs.
                if (runnable == null) {
                    // A refresh of existing data (isUpdata true) skips opening the main screen and
                    // fetching unread IM messages, and only closes this screen.
                    if(!isUpdata){
                        // 进入到首页界面
                        AppIntents.goToMain(context);
                        // 初始化IM未读消息
                        ImMessageReceiver.fetchUnreadMessages(AbstractBasicApplication.app);
                    }
                    // Reached for both first entry and refresh whenever no runnable was given.
                    context.finishWithAnimation();
                } else {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public boolean isLifeCycleMgrEnabled() {
        // Returns false, turning off whatever the base activity gates on this flag for the waiting
        // screen.
        return false;
    }

    /**
     * Appends the tasks of every loaded CustomDataInitializer after the built-in ones, in the
     * order the loader returns them; a null list adds nothing.
     */
    private static void initCustomData(BaseActivity context,List<ObservableSource<Object>> list) {
        List<CustomDataInitializer> customDataInitializers = InitDataLoader.loadDataList(context);
        if (customDataInitializers != null) {
            for (CustomDataInitializer initializer : customDataInitializers) {
                initializer.initCustomData(context, list);
            }
        }
    }

    /**
     * Each hook on the loaded DataInitializer can take over one step: a null return makes the
     * built-in method add its own task, and any other return leaves that step to the initializer.
     */
    private static void initAllData(BaseActivity context,List<ObservableSource<Object>> list) {
        // With no DataInitializer every built-in step is added in the same fixed order used in the
        // branch above.
        DataInitializer dataInitializer = InitDataLoader.loadBaseData(context);
        if(dataInitializer!=null){
            // Data version sits first, so its check finishes before the later steps read their
            // versions.
            if(dataInitializer.initDataVersion(context,list)==null){
                initDataVersion(context,list);
            }
            if(dataInitializer.initTenantConfig(context,list)==null){
                initTenantConfig(context,list);
            }
            if(dataInitializer.initMenuData(context,list)==null){
                initMenuData(context,list);
            }
            // The H5 step comes after the menu step because it reads menu rows with action h5/html
            // from t_meun_config.
            if(dataInitializer.initH5ResZipData(context,list)==null){
                initH5ResZip(context,list);
            }
            if(dataInitializer.initDept(context,list)==null){
                initDept(context,list);
            }
            if(dataInitializer.initUser(context,list)==null){
                initUserInfo(context,list);
            }
            if(dataInitializer.initLocatableType(context,list)==null){
                initLocatableType(context,list);
            }
            if(dataInitializer.initLocTime(context,list)==null){
                initLocTime(context,list);
            }
        }else {
            initDataVersion(context,list);
            initTenantConfig(context,list);
            initMenuData(context,list);
            initH5ResZip(context,list);
            initDept(context,list);
            initUserInfo(context,list);
            initLocatableType(context,list);
            initLocTime(context,list);
        }
        // Custom steps always run last, whichever branch built the rest of the list.
        initCustomData(context,list);
    }

    /**
     * The task emits only when checkDataUpdateControl runs its callback, so the chain waits for
     * that check to finish.
     */
    private static void initDataVersion(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                // 检查是否需要更新
                DataVersionMgr.checkDataUpdateControl(context, new Runnable() {
                    @Override
                    public void run() {
                        emitResult(e,"initDataVersion");
                    }
                });
            }
        }));
    }

    /**
     * Incremental department sync skipped when the stored version of get_dept_info_inc says no
     * update is needed.
     */
    private static void initDept(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initDeptData start");
                // 2.部门数据
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        DataVersionMgr.DataVersion dataVersion = DataVersionMgr.getDataVersion("get_dept_info_inc");
                        // An unchanged version completes the step at once without any network
                        // call.
                        if (!dataVersion.needUpdate) {
                            logInfo("initDeptData:version is not changed");
                            emitResult(e,"initDeptData");
                            return;
                        }
                        // Rows land in table t_auth_dept through the insert and delete lists this
                        // handler fills.
                        NetWorkMgr.INSTANCE.getAdderDataSync("mobi2", "get_dept_info_inc", null, null,
                                "t_auth_dept", new NetWorkMgr.HandleAdderData() {

                                    @Override
                                    public void handleAdderData(JSONArray jsonArray, List<Object> insertList, List<Object[]> deleteList) {
                                        List<DepartmentInfo> list = JSON.parseArray(jsonArray.toJSONString(), DepartmentInfo.class);
                                        for (DepartmentInfo info : list) {
                                            // modify_flag 3 marks a deleted row: a record with
                                            // guid "a" and flag 3 adds ["a"] to deleteList, while
                                            // any other flag adds the whole DepartmentInfo to
                                            // insertList.
                                            if (info.getModify_flag() == 3) {
                                                deleteList.add(new Object[]{info.getGuid()});
                                            } else {
                                                insertList.add(info);
                                            }
                                        }
                                    }
                                });
                        // 保存数据版本
                        DataVersionMgr.saveLocalVersion("get_dept_info_inc", dataVersion.version);
                        // Emitted whether or not the sync stored any rows, so this step never
                        // stops the chain.
                        emitResult(e,"initDeptData");
                    }
                });
            }
        }));
    }

    /**
     * Unzips the shared resources bundle and then one bundle per H5 menu entry, each fetched from
     * baseUrl plus "/" plus its guid.
     */
    private static void initH5ResZip(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initH5ResZipData start");
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        String baseUrl = HtmlResZipUtil.getBaseUrl();
                        String resourceGuid = "resources";
                        // The result only goes to the log; a failed unzip does not stop later
                        // bundles or the chain.
                        boolean b = HtmlResZipUtil.unzipH5Res(baseUrl + "/" + resourceGuid, resourceGuid);
                        logInfo("initH5ResZipData " + resourceGuid + ":" + b);
                        // Reads the menu table written by initMenuData, so when that step changed
                        // nothing the rows from an earlier run are used.
                        List<MenuItem> list = DbOperations.queryList(MenuItem.class, "select * from t_meun_config where action = 'h5/html'", null);
                        if (!list.isEmpty()) {
                            for (MenuItem item : list) {
                                resourceGuid = item.getGuid();
                                // Each menu guid is both the path segment of the download URL and
                                // the name of the unzip target.
                                b = HtmlResZipUtil.unzipH5Res(baseUrl + File.separator + resourceGuid, resourceGuid);
                                logInfo("initH5ResZipData " + item.getName() + ":" + b + ",guid=" + resourceGuid);
                            }
                        }
                        emitResult(e,"initH5ResZipData");
                    }
                });
            }
        }));
    }

    /**
     * Fetches get_loc_time and passes the raw response to LocateTimeConfig.
     */
    private static void initLocTime(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initLocTime start");
                NetResultParser parser = new NetResultParser(context);
                parser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String s) {
                        LocateTimeConfig.applyConfig(context, s);
                    }
                });
                // The step emits from the parser's completion runnable, not from the success
                // callback.
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        emitResult(e,"initLocTime");
                    }
                });
                NetWorkMgr.INSTANCE.post("mobi2", "get_loc_time", null, null, parser, null, false);
            }
        }));
    }

    /**
     * Loads map and locate settings for the current user through a single-row query and applies
     * them to LocateManager and the stored settings.
     */
    private static void initLocatableType(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initLocatableType start");

                // 获取地图参数
                NetQueryResultParser mapParser = new NetQueryResultParser(context);
                // Error messages are turned off for this query so a failure does not show anything
                // on the waiting screen.
                mapParser.setShowErrorMessage(false);
                mapParser.setQuerySuccListener(new QuerySuccListener() {
                    @Override
                    public void doWhenSucc(QueryResultInfo queryResultInfo) {
                        try {
                            JSONObject jsonObject = queryResultInfo.fetchJsonResult();
                            String locateType = jsonObject.getString("locate_type");
                            // fastjson getIntValue gives 0 for a missing key, so each absent flag
                            // counts as switched off.
                            int isOpenLog = jsonObject.getIntValue("is_open_location_log");
                            int enable_merge = jsonObject.getIntValue("enable_merge");
                            int enable_correct = jsonObject.getIntValue("enable_correct");
                            int check_speed = jsonObject.getIntValue("check_speed");
                            // Only the exact locate_type literal compared here selects
                            // TYPE_ALTERNATE; any other value or null selects TYPE_DEFAULT.
                            if ("百度地图".equals(locateType)) {
                                LocatableUtil.setLocatableType(LocatableUtil.TYPE_ALTERNATE);
                            } else {
                                LocatableUtil.setLocatableType(LocatableUtil.TYPE_DEFAULT);
                            }

                            if (isOpenLog == 0) {
                                // The log switch is written at once with putPromptly, while the
                                // three assist flags below wait for the commit.
                                DbEditor.INSTANCE.putPromptly("enable_locatelog", false);
                                LocateManager.INSTANCE.enableLog(false);
                            } else {
                                DbEditor.INSTANCE.putPromptly("enable_locatelog", true);
                                LocateManager.INSTANCE.enableLog(true);
                            }
                            // Any nonzero value counts as on: enable_merge 1 and check_speed 0
                            // give setAssist(true, ..., false).
                            boolean boolMerge = enable_merge != 0;
                            boolean boolCorrect = enable_correct != 0;
                            boolean boolSpeed = check_speed != 0;
                            LocateManager.INSTANCE.setAssist(boolMerge, boolCorrect, boolSpeed);
                            DbEditor.INSTANCE.put("locate_enable_merge", enable_merge);
                            DbEditor.INSTANCE.put("locate_enable_correct", boolCorrect);
                            DbEditor.INSTANCE.put("locate_check_speed", boolSpeed);
                            DbEditor.INSTANCE.commit();
                            // 刷新开关
                            LocateLogMgr.uploadPendingLogs();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                mapParser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        emitResult(e,"initLocatableType");
                    }
                });

                // The query is chosen by this fixed id and scoped to the current user.
                QueryInfo queryMapInfo = new QueryInfo.Builder("AD0F499B48AF8674E050840A06393FC8").
                        addParameter("emp_guid", BaseApplication.getCurrentUserId()).build();
                NetQueryMgr.queryOne(queryMapInfo, mapParser);
            }
        }));
    }

    /**
     * Sends each message to DebugLog under the WaitActivity tag.
     */
    private static void logInfo(String message) {
        DebugLog.logInfo(WAITACTIVITY_TAG, message);
    }

    /**
     * Replaces the local menu with the server copy when the stored version of get_menu is out of
     * date.
     */
    private static void initMenuData(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initMenuData start");
                // 2.更新Menu
                final DataVersionMgr.DataVersion dataVersion = DataVersionMgr.getDataVersion("get_menu");
                // An unchanged version completes the step straight away with no request.
                if (!dataVersion.needUpdate) {
                    logInfo("initMenuData:version is not changed");
                    emitResult(e,"initMenuData");
                    return;
                }
                NetResultParser parser = new NetResultParser(context);
                parser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String s) {
                        // The table is cleared before insert, so the new list fully replaces the
                        // old one rather than merging with it.
                        DbOperations.clearTable("t_meun_config");
                        JSONObject jsonMain = JSON.parseObject(s);
                        String rootGuid = jsonMain.getString("rootGuid");
                        // The root guid is written at once with putPromptly, apart from the menu
                        // rows.
                        DbEditor.INSTANCE.putPromptly("root_guid", rootGuid);
                        String itemsJson = jsonMain.getString("items");
                        List<MenuItem> items = JSON.parseArray(itemsJson, MenuItem.class);
                        DbOperations.multiInsert(items, 1);
                        // The version is saved only inside the success path, so a failed fetch
                        // keeps the old version and the menu is fetched again on the next run.
                        DataVersionMgr.saveLocalVersion("get_menu", dataVersion.version);
                    }
                });
                parser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        emitResult(e,"initMenuData");
                    }
                });
                NetWorkMgr.INSTANCE.post("mobi2", "get_menu", null, null, parser, null, false);
            }
        }));
    }

    /**
     * Sends one value and then completes; concat moves on to the next task only after onComplete,
     * so every task must reach this exactly once on each path.
     */
    public static void emitResult(ObservableEmitter<Object> emitter, Object result) {
        emitter.onNext(result);
        emitter.onComplete();
    }

    /**
     * Copies the tenant configuration into the settings store and then sets up file-post logging
     * from it.
     */
    private static void initTenantConfig(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initTenantConfig start");
                // 1.获取租户配置信息
                NetResultParser cloudParser = new NetResultParser(context);
                cloudParser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String s) {
                        JSONArray jsonArray = JSON.parseArray(s);
                        // An empty or missing array returns early, which also skips
                        // initFilePostLog.
                        if (jsonArray == null || jsonArray.isEmpty()) {
                            return;
                        }
                        // Only the first object is used: [{"a":"1","b":2}] stores a as "1" and b
                        // as "2", since every value is written as a string.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        if (jsonObject == null) {
                            return;
                        }
                        for (String key : jsonObject.keySet()) {
                            DbEditor.INSTANCE.put(key, jsonObject.getString(key));
                        }
                        // 提交配置项
                        if (!jsonObject.isEmpty()) {
                            DbEditor.INSTANCE.commit();
                        }
                        // 设置filepostlog用于日志记录
                        initFilePostLog(context);
                    }
                });
                // The step emits from the completion runnable whether or not the success callback
                // returned early.
                cloudParser.setCompleteRunnable(new Runnable() {
                    @Override
                    public void run() {
                        emitResult(e,"initTenantConfig");
                    }
                });
                NetWorkMgr.INSTANCE.queryData("mobi2", "get_tenant_config", null, null, null, cloudParser, null);

            }
        }));
    }

    /**
     * Incremental sync of employees into the im_user table, with SP_IM_ISREADY marking whether
     * that table is up to date.
     */
    private static void initUserInfo(BaseActivity context,List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                logInfo("initUserInfo start");

                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {

                        DataVersionMgr.DataVersion dataVersion = DataVersionMgr.getDataVersion("get_sfa_employee_inc");
                        // With no version change the stored users are complete, so the ready flag
                        // is set true before emitting.
                        if (!dataVersion.needUpdate) {
                            DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", true);
                            logInfo("initUserInfo:version is not changed");
                            emitResult(e,"initUserInfo");
                            return;
                        }
                        // Flagged not ready while the sync runs, and set true again only after the
                        // version is saved.
                        DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", false);
                        final String imageBaseUrl = ImageHelper.getImageBaseUrl();
                        // Read once before the sync so every row's icon URL uses the same base and
                        // tenant.
                        final String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
                        NetWorkMgr.INSTANCE.getAdderDataSync("mobi2", "get_sfa_employee_inc", null, null, "im_user", "guid",
                                new NetWorkMgr.HandleAdderData() {

                                    @Override
                                    public void handleAdderData(JSONArray jsonArray, List<Object> insertList, List<Object[]> deleteList) {
                                        for (int i = 0; i < jsonArray.size(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            int flag = jsonObject.getIntValue("modify_flag");
                                            // modify_flag 3 turns the row into a delete by guid;
                                            // every other flag builds a full IMUser for insert.
                                            if (flag == 3) {
                                                deleteList.add(new Object[]{jsonObject.getString("guid")});
                                            } else {
                                                IMUser user = new IMUser();
                                                user.setDeptGuid(jsonObject.getString("deptid"));
                                                user.setDeptName(jsonObject.getString("deptname"));
                                                user.setGuid(jsonObject.getString("guid"));
                                                user.setRole_name(jsonObject.getString("roles"));
                                                String name = jsonObject.getString("name");
                                                // A null name becomes "" so trim and the pinyin
                                                // helpers always get a string, and header and pinyin
                                                // come from the trimmed name.
                                                if (name == null) {
                                                    name = "";
                                                }
                                                name = name.trim();
                                                String header = PinyinUtil.getFirstLetter(name);
                                                String pinyin = PinyinUtil.toPinyin(name);
                                                user.setHeader(header);
                                                user.setFull_pinyin(pinyin);
                                                String icon = jsonObject.getString("icon");
                                                String iconUrl = ImageHelper.buildThumbnailUrl(imageBaseUrl, icon, tenantId, false);
                                                user.setIcon(iconUrl);
                                                user.setMobile(jsonObject.getString("mobile"));
                                                user.setName(name);
                                                user.setLs_store_guid(jsonObject.getString("ls_store_guid"));
                                                user.setEmp_prop_guid(jsonObject.getString("emp_prop_guid"));
                                                user.setDistributor_guid(jsonObject.getString("distributor_guid"));
                                                user.setEmp_prop_name(jsonObject.getString("emp_prop_name"));
                                                // getIntValue makes a missing station_level read as
                                                // 0.
                                                user.setStation_level(jsonObject.getIntValue("station_level"));
                                                insertList.add(user);
                                            }
                                        }
                                    }
                                }, false);
                        // 保存数据版本
                        DataVersionMgr.saveLocalVersion("get_sfa_employee_inc", dataVersion.version);
                        // Ready is set back to true only after the version is saved.
                        DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", true);
                        emitResult(e,"initUserInfo");
                    }
                });

            }
        }));
    }

    /**
     * File-post logging is on only when the project resource reads exactly "true" and the stored
     * image_properties do not turn it off.
     */
    private static void initFilePostLog(BaseActivity context) {
        String enableFilePostLog = context.getString(R.string.project_enable_filepostlog);
        if ("true".equals(enableFilePostLog)) {
            // 从配置信息中获取文件日志配置
            JSONObject configJson = DbEditor.INSTANCE.getJson("image_properties");
            // Enabled by default, so a missing config or a config without enable_filepostlog keeps
            // logging on.
            boolean enable = true;
            if (configJson != null && configJson.containsKey("enable_filepostlog")) {
                enable = configJson.getBooleanValue("enable_filepostlog");
            }
            if (enable) {
                // 设置FilePostLog生效
                DbEditor.INSTANCE.putPromptly("enable_filepostlog", true);
                FilePostCSVLog.INSTANCE.enableDebug();
                // 将历史日志全部上传
                FilePostMgr.INSTANCE.submitCacheFiles(false);
                FilePostCSVLog.INSTANCE.submitLog();
            } else {
                // 设置FilePostLog不生效
                DbEditor.INSTANCE.putPromptly("enable_filepostlog", false);
                // The stored flag and the logger are always switched off together, in this branch
                // and the next.
                FilePostCSVLog.INSTANCE.disableDebug();
            }
        } else {
            // 设置FilePostLog不生效
            DbEditor.INSTANCE.putPromptly("enable_filepostlog", false);
            FilePostCSVLog.INSTANCE.disableDebug();
        }
    }

    /**
     * Log tag for every message written by this screen.
     */
    private static final String WAITACTIVITY_TAG = "WaitActivity";

    /**
     * concatDelayError subscribes to the tasks in list order, and an error in one task is held
     * until all the others have run, then reported once to onError.
     */
    private static void subscribeTasks(final BaseActivity context, List<ObservableSource<Object>> tasks, final boolean isUpdata, final Runnable runnable) {
        // No scheduler is applied, so each task starts on the thread that completed the one before
        // it, and the first on the calling pool thread.
        Observable.concatDelayError(tasks).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                // Logs the name each task emitted and the thread that delivered it.
                if (o != null) {
                    logInfo(o.toString() + " onNext, thread id = " + Thread.currentThread().getId());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached after every task has had its turn, so the remaining steps still ran; the
                // screen then ends the same way as on success.
                e.printStackTrace();
                DebugLog.logError(WAITACTIVITY_TAG, "更新数据时发生异常:" + e.getMessage());
                onUpdateFinished(context, runnable,isUpdata);
            }

            @Override
            public void onComplete() {
                // An empty task list completes straight away and reaches here with no step run.
                logInfo("更新数据完毕，准备跳转界面");
                onUpdateFinished(context, runnable,isUpdata);
            }
        });
    }

}
