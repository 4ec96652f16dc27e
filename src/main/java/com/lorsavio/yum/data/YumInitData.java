/*
 * Adds one lazy task to the startup list. On an AsyncTask pool thread, it loads app-specific data
 * in a fixed order: H5 resource bundles, the employee's stores, supervised staff counts,
 * under-stock alerts, visit-step settings, clock-in rules and IM groups. Most steps call the cloud
 * synchronously and write to the local database or DbEditor only when the response state is 1. The
 * clock-in and IM-group steps instead handle their results in a NetResultParser success callback.
 * The role name read from "rolesName" at task start is kept in a field that the staff-count and
 * visit-step steps depend on, so it must be set before they run.
 */
package com.lorsavio.yum.data;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.init.CustomDataInitializer;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.entity.IMGroup;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.im.utils.ResultParseUtil;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumVisitUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;

public class YumInitData implements CustomDataInitializer {

    /**
     * Log tag for the messages this class writes.
     */
    private final String TAG = "WaitActivity";
    /**
     * Set from "rolesName" (or "" when none is stored) at the start of each run, and read by
     * initVisitSteps and initEmpData to decide whether they apply.
     */
    private String roleName;

    /**
     * H5资源初始化
     */
    private void initH5ResZipData() {
        // Loads two menu-based H5 resource sets, plus one extra zip in between. The extra zip is
        // loaded only if the locally stored menu contains at least one of the two actions; for
        // example, having only "sale/btq_gzck" is enough.
        HtmlResZipUtil.initH5ResFromMenu("B836F706024B4F3CA547B45227A4AA98");
        boolean isExistToGroup = MenuItem.hasMenuByAction("sale/gzck_common");
        boolean isExistToBtq = MenuItem.hasMenuByAction("sale/btq_gzck");
        if (isExistToGroup || isExistToBtq) {
            HtmlResZipUtil.initH5ResZip("D5437101EBD149F4ADF071084D085BFD");
        }
        HtmlResZipUtil.initH5ResFromMenu("75FAA2DC47124E7BBE07C2AAB9DEC27A");
    }

    /**
     * 网点初始化
     */
    public static void initStoreData() {
        // Fetches the stores linked to the current user, then records their count and replaces the
        // "yum_store_info" rows; a failed response leaves both untouched.
        String host = NetConfig.getCloudBaseUrl();
        String serviceUrl = "pssing-biz/v2/emp-store"
                + "?emp_id=" + BaseApplication.getCurrentUserId();
        NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(host, serviceUrl);
        if (responseInfo != null && responseInfo.getState() == 1) {
            String msg = responseInfo.getMsg();
            List<YumStoreInfo> storeInfoList = new ArrayList();
            JSONArray arr = JSON.parseArray(msg);
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                storeInfoList.add(new YumStoreInfo(obj));
            }
            // The count is the number of parsed entries, e.g. a three-element array stores 3.
            DbEditor.INSTANCE.putPromptly("yum_maincount_store", storeInfoList.size());
            // The table is cleared only after the whole array has been parsed, so a parse
            // exception keeps the old rows.
            DbOperations.clearTable("yum_store_info");
            DbOperations.multiInsert(storeInfoList, 1);
        }
    }

    /**
     * IM群组初始化
     */
    private void initIMGroups(BaseActivity context) {
        // Defaults to true, so the request runs on first start. The flag is cleared only inside
        // the success callback, so an unsuccessful request is repeated on the next start.
        if (DbEditor.INSTANCE.getBoolean("is_register_week_msg", true)) {
            NetResultParser resultParser = new NetResultParser(context);
            resultParser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String result) {
                    List<JSONObject> list = JsonUtils.parseObjectList(result);
                    // An empty result saves nothing but still clears the flag below.
                    if (list.size() > 0) {
                        for (JSONObject o : list) {
                            String guid = o.getString("id");
                            String from = o.getString("creator");
                            // Each element is re-serialised and parsed into an IMGroup; the raw
                            // "creator" value is passed separately as the sender.
                            IMGroup group = ResultParseUtil.parseGroup(o.toJSONString());
                            if (group != null) {
                                // Elements that do not parse into a group are skipped.
                                IMGroupHelper.saveGroup(AbstractBasicApplication.app, group.getId(), group.getMembers(), from, group.getCreator(), group.getName(), false, null, false, group.getCreateTime());
                            }
                        }
                    }
                    DbEditor.INSTANCE.putPromptly("is_register_week_msg", false);
                }
            });
            // The groups are saved only through the success callback attached to this parser.
            ImClientCommandImpl.getInstance().clearUnread(context, resultParser, null);
        }
    }

    private void initVisitSteps() {
        // Non-field-staff roles skip the visit-step settings entirely.
        if (YumVisitUtils.isNotFieldStaffRole(roleName)) {
            return;
        }
            NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execGetSync("mobi2", "get_def_visit_steps", null, null);
            if (responseInfo != null && responseInfo.getState() == 1) {
                String msg = responseInfo.getMsg();
                JSONObject o = JSON.parseObject(msg);
                // getIntValue turns missing flags into 0.
                int must_ordered = o.getIntValue("must_ordered");
                int visit_step_startaction = o.getIntValue("start_visit");
                int visit_step_endaction = o.getIntValue("end_visit");
                String stepGuid = o.getString("step_guid");
                String visit_step_endautype = o.getString("end_check_logic");
                DbEditor.INSTANCE.put("step_guid", stepGuid);
                DbEditor.INSTANCE.put("must_ordered", must_ordered);
                DbEditor.INSTANCE.put("visit_step_startaction", visit_step_startaction);
                DbEditor.INSTANCE.put("visit_step_endaction", visit_step_endaction);
                DbEditor.INSTANCE.put("visit_step_endautype", visit_step_endautype);
                // The five values are staged with put and written together by a single commit.
                DbEditor.INSTANCE.commit();
                DataVersionMgr.insertFullJson("get_visit_steps", o.getString("data"), true);
            }
    }

    private void initEmpData() {
        // Only supervisor roles load staff counts.
        if (!YumVisitUtils.isSupervisorRole(roleName)) {
            return;
        }
        String host = NetConfig.getCloudBaseUrl();
        String serviceUrl = "pssing-biz/v2/supervisior-emp"
                + "?emp_id=" + BaseApplication.getCurrentUserId();
        NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(host, serviceUrl);
        if (responseInfo != null && responseInfo.getState() == 1) {
            String msg = responseInfo.getMsg();
            int maincount_emp = 0;
            int maincount_emp2 = 0;
            JSONArray arr = JSON.parseArray(msg);
            // Counts two position names separately and ignores every other position; for example,
            // positions [first, first, second, other] give counts 2 and 1.
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String positionName = obj.getString("positionName");
                if ("业务代表".equals(positionName)) {
                    maincount_emp++;
                } else if ("导购".equals(positionName)) {
                    maincount_emp2++;
                }
            }
            // Both counts are written even when zero, replacing any earlier values.
            DbEditor.INSTANCE.put("yum_maincount_emp", maincount_emp);
            DbEditor.INSTANCE.put("yum_maincount_emp2", maincount_emp2);
            DbEditor.INSTANCE.commit();
        }
    }

    public void initClockInRuleData(BaseActivity context) {
        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                JSONObject obj = JSON.parseObject(result);
                // The single config object is wrapped in an array for insertFullJson. A null parse
                // still clears the table and stores "[]".
                JSONArray jsonArray = new JSONArray();
                if (obj != null) {
                    jsonArray.add(obj);
                }
                DbOperations.clearTable("yum_clockin_rule");
                DataVersionMgr.insertFullJson("yum_clockin_rule", jsonArray.toJSONString(), true);
            }
        });
        String host = NetConfig.getCloudBaseUrl();
        String serviceUrl = "pssing-biz/attendance/get-attendance-config"
                + "?user_id=" + BaseApplication.getCurrentUserId()
                + "&tenant_id=" + BaseApplication.getTenantId();
        NetWorkMgr.INSTANCE.execCloudInterface(host, serviceUrl, true, resultParser);
    }

    private void initAlertData() {
        String host = NetConfig.getCloudBaseUrl();
        String serviceUrl = "pssing-biz/v2/customer-under-stock"
                + "?emp_id=" + BaseApplication.getCurrentUserId();
        NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(host, serviceUrl);
        if (responseInfo != null && responseInfo.getState() == 1) {
            // The response text is stored as-is, with no parsing here.
            DataVersionMgr.insertFullJson("yum_customer_understock_info", responseInfo.getMsg(), false);
        }
    }

    @Override
    public void initCustomData(final BaseActivity context, List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logInfo(TAG, "initYumData start");
                        // Read before any step runs, because initEmpData and initVisitSteps branch
                        // on it.
                        roleName = DbEditor.INSTANCE.getString("rolesName", "");
                        //H5资源
                        initH5ResZipData();
                        //网点
                        initStoreData();
                        //业务代表，导购主数据
                        initEmpData();
                        //预警
                        initAlertData();
                        //获取拜访模版步骤
                        initVisitSteps();
                        //获取考勤规则数据
                        initClockInRuleData(context);
                        //IM群组
                        initIMGroups(context);
                        // Emitted once every step has returned, whatever each step's outcome.
                        e.onNext("initYumData");
                        e.onComplete();
                    }
                });
            }
        }));
    }
}
