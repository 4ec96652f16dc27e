/*
 * Answers role questions from the role name stored under "rolesName" in DbEditor, keeps per-day
 * cache entries for the visit in progress, maps visit step indices to labels and form creators,
 * and records finished visit items in the yum_visititem_info table. Most role checks come in
 * pairs: the parameterless form reads the stored role and passes it to the matching ...Role form.
 * Step indices 0 to 11 mean the same step in getVisitStepLabel, getVisitStepName and
 * createVisitItemForm, and any other index falls to the matching default in all three.
 */
package com.lorsavio.yum.utils;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.tool.bean.VisitBeginInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.activity.YumVisitItemsSubmitActivity;
import com.lorsavio.yum.formcreator.YumVisitItemCMSBAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemCNSYAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemGGCLAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemGTJCAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemHBWHAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemHDZKAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemKCPDAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemMDJXAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemSHWTCLAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemSJWTAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemXCBFAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemXXCJAddFormCreator;
import com.lorsavio.yum.formcreator.YumVisitItemZLCLAddFormCreator;

import java.util.Map;

/**
 * 拜访工具类
 */

public class YumVisitUtils {
    //是否不是现场人员（业务代表或导购或督导）
    public static boolean isNotFieldStaff() {
        // A missing "rolesName" entry reads as "", which matches none of the three roles, so such
        // a user counts as not field staff.
        return isNotFieldStaffRole(DbEditor.INSTANCE.getString("rolesName", ""));
    }

    //是否不是现场人员（业务代表或导购或督导）
    public static boolean isNotFieldStaffRole(String roleName) {
        // Negates an OR of three exact matches; a null roleName also yields true because equals is
        // called on the literals.
        return !("业务代表".equals(roleName) || "导购".equals(roleName) || "督导".equals(roleName));
    }

    //是否为督导
    public static boolean isSupervisor() {
        return isSupervisorRole(DbEditor.INSTANCE.getString("rolesName", ""));
    }
    //是否为督导
    public static boolean isSupervisorRole(String roleName) {
        return "督导".equals(roleName);
    }

    //是否为业务代表或导购
    public static boolean isRepOrPurchaser(String roleName) {
        return "业务代表".equals(roleName) || "导购".equals(roleName);
    }
    //是否不是业务代表或导购
    public static boolean isNotRepOrPurchaser() {
        return isNotRepOrPurchaserRole(DbEditor.INSTANCE.getString("rolesName", ""));
    }
    //是否不是业务代表或导购
    public static boolean isNotRepOrPurchaserRole(String roleName) {
        return !("业务代表".equals(roleName) || "导购".equals(roleName));
    }

    //是否为业务经理
    public static boolean isBusinessManager() {
        return "业务经理".equals(DbEditor.INSTANCE.getString("rolesName", ""));
    }
    //是否为业务经理
    public static boolean isBusinessManagerRole(String roleName) {
        return "业务经理".equals(roleName);
    }

    //非现场人员：核算中心为001返回1，否则2；督导返回3；其他返回4
    public static int getRoleLevel() {
        String role = DbEditor.INSTANCE.getString("rolesName", "");
        // The checks are ordered: 督导 is field staff, so it fails the first test and reaches the
        // second, while 业务代表 and 导购 fail both and get 4. Example: role "" with
        // yum_accounting_centerid "001" returns 1, and with any other or missing center id it
        // returns 2.
        if(isNotFieldStaffRole(role)) {
            String yum_accounting_centerid = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
            return "001".equals(yum_accounting_centerid) ? 1 : 2;
        } else if(isSupervisorRole(role)) {
            return 3;
        } else {
            return 4;
        }
    }

    //导购-1，业务代表-2，督导-3，业务经理-4，其他-5
    public static int mapRoleToLevel(String role) {
        int roleLevel;
        // Switching on a String throws NullPointerException for a null role, unlike the
        // equals-based checks above. Example: "督导" gives 3, and an unknown role such as "" gives
        // 5.
        switch (role) {
            case "导购":
                roleLevel = 1;
                break;
            case "业务代表":
                roleLevel = 2;
                break;
            case "督导":
                roleLevel = 3;
                break;
            case "业务经理":
                roleLevel = 4;
                break;
            default:
                roleLevel = 5;
                break;
        }
        return roleLevel;
    }

    //当前拜访数据相关缓存==============================================
    public static void saveStoreId(String storeId){
        String currDate = DateUtil.today();
        // The key ends with today's date, so an id saved one day is not found by getStoreId the
        // next day, which then returns null.
        DbEditor.INSTANCE.putPromptly("{currvisit_storeid}" + currDate, storeId);
    }
    public static String getStoreId(){
        String currDate = DateUtil.today();
        return DbEditor.INSTANCE.getString("{currvisit_storeid}" + currDate, null);
    }
    public static void saveStartLeaveTime(long startLeaveTime){
        String currDate = DateUtil.today();
        DbEditor.INSTANCE.putPromptly("{currvisit_startleave_time}" + currDate, startLeaveTime);
    }
    public static long getStartLeaveTime(){
        String currDate = DateUtil.today();
        // Uses the same per-day key scheme; 0 means nothing was saved today.
        return DbEditor.INSTANCE.getLong("{currvisit_startleave_time}" + currDate, 0L);
    }
    public static long getDeviationTotal(){
        // Unlike the other entries this key has no date suffix; clearVisitData still removes it
        // because its LIKE pattern also matches the bare prefix.
        return DbEditor.INSTANCE.getLong("{currvisit_deviationtime_total}", 0L);
    }
    public static void clearVisitData(String storeId) {
        VisitBeginInfo.delectVisitBeginInfo();
        BaseStoreInfo.setVisitState(storeId, 2);
        VisiSteps.clearVisitStepExecInfo(storeId);
        // Only the error-locate rows of this store are removed.
        DbOperations.execSql("delete from yum_visit_errorlocate_info where storeid = ?", new Object[]{storeId});
        // Each pattern ends in %, so every dated copy of each cache key is removed; the keys carry
        // no store id, so they are cleared whatever storeId is passed.
        DbOperations.execSql("delete from dbeditor_datainfo where id like ? or id like ? or id like ? or id like ? or id like ? or id like ?",
                new Object[]{"{currvisit_storeid}%",
                        "{currvisit_startleave_time}%",
                        "{currvisit_errorlocate_num}%",
                        "{currvisit_deviationtime_total}%",
                        "{currvisit_deviationtime_start}%",
                        "{currvisit_leave_time}%"
                });
    }

    //拜访步骤名称==============================================================================
    public static String getVisitStepLabel(int visitStep) {
        // Same numbering as createVisitItemForm; any index outside 0 to 11, negatives included,
        // returns 承诺事宜.
        switch (visitStep) {
            case 0:
                return "信息采集";
            case 1:
                return "柜台卫生";
            case 2:
                return "整理陈列";
            case 3:
                return "核对账款";
            case 4:
                return "海报维护";
            case 5:
                return "卖点教学";
            case 6:
                return "库存盘点";
            case 7:
                return "串码上报";
            case 8:
                return "广告测量";
            case 9:
                return "收集问题";
            case 10:
                return "售后问题处理";
            case 11:
                return "下次拜访";
            default:
                return "承诺事宜";
        }
    }
    //拜访步骤名称
    public static String getVisitStepName(int visitStep) {
        // Returns the same string as getVisitStepLabel for every index.
        switch (visitStep) {
            case 0:
                return "信息采集";
            case 1:
                return "柜台卫生";
            case 2:
                return "整理陈列";
            case 3:
                return "核对账款";
            case 4:
                return "海报维护";
            case 5:
                return "卖点教学";
            case 6:
                return "库存盘点";
            case 7:
                return "串码上报";
            case 8:
                return "广告测量";
            case 9:
                return "收集问题";
            case 10:
                return "售后问题处理";
            case 11:
                return "下次拜访";
            default:
                return "承诺事宜";
        }
    }

    //拜访项记录表的操作方法============================================================================
    //记录拜访操作
    public static void insertVisitItem(String storeId, String code, String visitId) {
        // endtime holds only the wall-clock time of the insert as HH:mm:ss, with no date.
        DbOperations.execSql("insert into yum_visititem_info (storeid,code,visitid,endtime) values(?,?,?,?)", new String[]{storeId, code, visitId, DateUtil.formatMillis(System.currentTimeMillis(), "HH:mm:ss")});
    }
    //获取拜访操作Endtime
    public static String getVisitItemEndTime(String code, String visitId) {
        // Returns null when no row matches code and visitId; otherwise it returns the endtime
        // column written by insertVisitItem.
        Map<String, String> item = DbOperations.getUniqueMap("select * from yum_visititem_info where code = ? and visitid = ?", new String[]{code, visitId});
        if (item == null) {
            return null;
        } else {
            return item.get("endtime");
        }
    }
    //删除该门店其他拜访的操作记录
    public static void deleteVisitItems(String storeId, String visitId) {
        // After this call only the rows of visitId remain for this store; rows of other stores are
        // untouched.
        DbOperations.execSql("delete from yum_visititem_info where storeId = ? and visitid <> ?", new String[]{storeId, visitId});
    }

    //其他公共方法========================================================================================
    public static void startVisitItemSubmit(Context context, int visitMode, String storeId, String data, String code) {
        Intent intent = new Intent(context, YumVisitItemsSubmitActivity.class);
        // "param" carries visitMode and "EXTRA_DATA" the raw data string, while store id and code
        // go under the key constants YumVisitItemsSubmitActivity declares.
        intent.putExtra("param", visitMode);
        intent.putExtra("EXTRA_DATA", data);
        intent.putExtra(YumVisitItemsSubmitActivity.storeIdExtra, storeId);
        intent.putExtra(YumVisitItemsSubmitActivity.codeExtra, code);
        context.startActivity(intent);
    }

    public static ICreateForm createVisitItemForm(Context context, int position, boolean isAdd){
        ICreateForm iCreateForm;
        // position is the step index used by getVisitStepLabel, so 0 builds the creator for 信息采集
        // and 11 the one for 下次拜访; any other value builds the CNSY creator, matching the 承诺事宜
        // default.
        switch (position) {
            case 0:
                iCreateForm = new YumVisitItemXXCJAddFormCreator(isAdd);
                break;
            case 1:
                iCreateForm = new YumVisitItemGTJCAddFormCreator(isAdd);
                break;
            case 2:
                iCreateForm = new YumVisitItemZLCLAddFormCreator(isAdd);
                break;
            case 3:
                iCreateForm = new YumVisitItemHDZKAddFormCreator(isAdd);
                break;
            case 4:
                iCreateForm = new YumVisitItemHBWHAddFormCreator(isAdd);
                break;
            case 5:
                iCreateForm = new YumVisitItemMDJXAddFormCreator(isAdd);
                break;
            case 6:
                iCreateForm = new YumVisitItemKCPDAddFormCreator();
                break;
            case 7:
                iCreateForm = new YumVisitItemCMSBAddFormCreator(isAdd);
                break;
            case 8:
                iCreateForm = new YumVisitItemGGCLAddFormCreator(isAdd);
                break;
            case 9:
                iCreateForm = new YumVisitItemSJWTAddFormCreator(isAdd);
                break;
            case 10:
                iCreateForm = new YumVisitItemSHWTCLAddFormCreator(isAdd);
                break;
            case 11:
                iCreateForm = new YumVisitItemXCBFAddFormCreator(isAdd);
                break;
            default:
                iCreateForm = new YumVisitItemCNSYAddFormCreator(isAdd);
                break;
        }
        return iCreateForm;
    }
}
