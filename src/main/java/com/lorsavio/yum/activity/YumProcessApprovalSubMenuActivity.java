/*
 * Builds the fifteen-entry approval submenu, keeps the badge counts of two entries up to date, and
 * sends each tap to a form launcher, a web page or a "not open yet" toast. loadMenuItems appends
 * one map per entry with the keys name, code and icon to the inherited menuItems list. Every
 * onResume starts two network requests. Their success callbacks look up an entry in the inherited
 * specialItems map by its code, write a "count" value into it, and then redraw through the
 * inherited menuAdapter. onMenuItemClick switches on the display name, not the code, so renaming
 * an entry means renaming its case label as well.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.workflow.action.ApproveAction;
import com.lorsavio.workflow.activity.ApproveStartActivity;
import com.lorsavio.workflow.activity.UserSelectActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumProcessApprovalSubMenuActivity extends AbstractSubMenuActivity {

    @Override
    protected void loadMenuItems() {
        // Fetched once so that every entry below resolves its drawable against the same resources
        // and package name.
        Resources resources = getResources();
        String pkgName = getPackageName();

        //审批管理
        Map<String, String> item = new HashMap<>();
        item.put("name", "审批管理");
        item.put("code", "yum_submenu_approve_manager");
        // getIdentifier returns a resource id, or 0 when no drawable has that name, and the id is
        // stored as a string because the map only holds strings; a missing icon therefore becomes
        // "0".
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_spgl", "drawable", pkgName)));
        menuItems.add(item);

        //通用申请
        item = new HashMap<>();
        item.put("name", "通用申请");
        item.put("code", "yum_submenu_common_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_tysq", "drawable", pkgName)));
        menuItems.add(item);

        //开分销申请
        item = new HashMap<>();
        item.put("name", "开分销申请");
        item.put("code", "yum_submenu_kfx_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_kfxsq", "drawable", pkgName)));
        menuItems.add(item);

        //闭分销申请
        item = new HashMap<>();
        item.put("name", "闭分销申请");
        item.put("code", "yum_submenu_bfx_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_bfxsq", "drawable", pkgName)));
        menuItems.add(item);

        //货转演示机申请
        item = new HashMap<>();
        item.put("name", "货转演示机申请");
        item.put("code", "yum_submenu_hzysj_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_hzysjsq", "drawable", pkgName)));
        menuItems.add(item);

        //区域门店演示机申请
        item = new HashMap<>();
        item.put("name", "区域门店演示机申请");
        item.put("code", "yum_submenu_mdysj_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_qymdysjsq", "drawable", pkgName)));
        menuItems.add(item);

        //政策申请
        item = new HashMap<>();
        item.put("name", "政策申请");
        item.put("code", "yum_submenu_zc_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_zcsq", "drawable", pkgName)));
        menuItems.add(item);

        //客户交接盘点表
        item = new HashMap<>();
        item.put("name", "客户交接盘点表");
        item.put("code", "yum_submenu_customer_jjpdb");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_khjjpd", "drawable", pkgName)));
        menuItems.add(item);

        //广告制作申请单
        item = new HashMap<>();
        item.put("name", "广告制作申请单");
        item.put("code", "yum_submenu_ad_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_ggzzsq", "drawable", pkgName)));
        menuItems.add(item);

        //促销活动申请
        item = new HashMap<>();
        item.put("name", "促销活动申请");
        item.put("code", "yum_submenu_promo_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_cxhdsq", "drawable", pkgName)));
        menuItems.add(item);

        //赠品申请
        item = new HashMap<>();
        item.put("name", "赠品申请");
        item.put("code", "yum_submenu_gift_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_zpsq", "drawable", pkgName)));
        menuItems.add(item);

        //放款申请
        item = new HashMap<>();
        item.put("name", "放款申请");
        item.put("code", "yum_submenu_loan_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_fksq", "drawable", pkgName)));
        menuItems.add(item);

        //人事流程
        item = new HashMap<>();
        item.put("name", "人事流程");
        // This code is the key that loadHrProcessCount uses to find the entry whose badge shows
        // the summed HR task count.
        item.put("code", "yum_submenu_hr_process_apply");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_rslc", "drawable", pkgName)));
        menuItems.add(item);

        //淘汰机提成
        item = new HashMap<>();
        item.put("name", "淘汰机提成");
        item.put("code", "yum_submenu_ttj_commission");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_ttjsq", "drawable", pkgName)));
        menuItems.add(item);

        //特殊提成奖励申请
        item = new HashMap<>();
        item.put("name", "特殊提成奖励申请");
        item.put("code", "yum_submenu_special_commission");
        item.put("icon", String.valueOf(resources.getIdentifier("ic_approve_menu_jlsq", "drawable", pkgName)));
        menuItems.add(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both counts are reloaded on every resume, so returning from a form or web page shows
        // fresh badges.
        loadTodoCount();
        loadHrProcessCount();
    }

    private void loadTodoCount() {
        showProgress("加载数据中...");

        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                Map<String, String> item = specialItems.get("yum_submenu_approve_manager");

                if (item != null) {
                    item.put("count", result);
                }

                // The count has changed inside a map the adapter already holds, so the adapter
                // must be told to redraw.
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });

        // The current user id is the only query parameter, so the count belongs to whoever is
        // signed in.
        String url = "workflow-service2/wf/todo-count?emp_guid=" + BaseApplication.getCurrentUserId();
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, parser);
    }

    private void loadHrProcessCount() {
        // If no mobile number is stored, the parameter is sent empty. The HR address is read from
        // res/raw/config.json, as pro_personal_process_url is.
        String url = RawJsonLoader.getString(this, "pro_hr_run_task_num_url", "http://hr.corp.example/fha/rutask/getRunTaskNumByPhone") + "?userPhoneNum=" +
                DbEditor.INSTANCE.getString("mobile", "");

        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // Each element is expected to carry a count_num field; the counts of all elements
                // are added into a single badge value.
                List<JSONObject> list = JsonUtils.parseObjectList(result);

                int count = 0;

                if (list.size() > 0) {
                    for (JSONObject json : list) {
                        // fastjson's getIntValue yields 0 for a missing or null field, so such
                        // elements add nothing. For example, [{"count_num":2},{"count_num":3}]
                        // gives 5, and an empty list leaves the total at 0.
                        count += json.getIntValue("count_num");
                    }
                }

                Map<String, String> item = specialItems.get("yum_submenu_hr_process_apply");

                if (item != null) {
                    // The total is converted to a string because the entry maps only hold strings;
                    // an empty list still writes "0".
                    item.put("count", String.valueOf(count));
                }

                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });

        // Unlike loadTodoCount, this call shows no progress dialog and uses the two-argument
        // overload.
        NetWorkMgr.INSTANCE.execCloudInterface(url, parser);
    }

    @Override
    protected boolean hasSpecialItems() {
        // Returning true tells the base class this submenu uses specialItems, which the two count
        // loaders depend on.
        return true;
    }

    @Override
    protected void onMenuItemClick(String code, String name) {
        if (name == null) {
            return;
        }

        // Dispatch is by display name, so a case label must match the "name" value set in
        // loadMenuItems exactly.
        switch (name) {
            case "审批管理":
                ApproveAction.gotoAction(this, "审批管理");
                break;
            case "通用申请":
                // Each form launch passes the same fixed arguments apart from the title, its own
                // identifier string and an optional params object.
                ApproveStartActivity.launch(this, "通用申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD31D1EE050840A06394BC5", null);
                break;
            case "请假申请":
                ApproveStartActivity.launch(this, "请假申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD41D1EE050840A06394BC5", null);
                break;
            case "货转演示机申请":
                ApproveStartActivity.launch(this, "货转演示机申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD81D1EE050840A06394BC5", null);
                break;
            case "区域门店演示机申请":
                ApproveStartActivity.launch(this, "区域门店演示机申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD91D1EE050840A06394BC5", null);
                break;
            case "放款申请":
                ApproveStartActivity.launch(this, "放款申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "aa7266cd3a594a1bbe1bae6691b85de9", null);
                break;
            case "政策申请":
                ApproveStartActivity.launch(this, "政策申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CDA1D1EE050840A06394BC5", null);
                break;
            case "开分销申请":
                ApproveStartActivity.launch(this, "开分销申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD51D1EE050840A06394BC5", null);
                break;
            case "闭分销申请":
                ApproveStartActivity.launch(this, "闭分销申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD61D1EE050840A06394BC5", null);
                break;
            case "客户交接盘点表":
                ApproveStartActivity.launch(this, "客户交接盘点表",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CDB1D1EE050840A06394BC5", null);
                break;
            case "人事流程": {
                // A stored mobile number is used here; when none is stored, the URL ends in
                // "?phone=" with an empty value.
                String mobile = DbEditor.INSTANCE.getString("mobile", "");
                // The base address comes from res/raw/config.json with an empty default, so a
                // missing key leaves only the "?phone=" query as the URL.
                String url = RawJsonLoader.getString(this, "pro_personal_process_url", "");
                url = url + "?phone=" + mobile;

                NaviWebViewActivity.startPage(this, url, "人事流程", false, true, false, true);
                break;
            }
            case "促销活动申请":

                // This entry is in the menu but currently shows the same "not open yet" toast as
                // the default branch.
                CommonTools.showErrorToast(this, "暂未开放");
                break;
            case "人事管理申请":
                ApproveStartActivity.launch(this, "人事管理申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "90C3D5D00CD71D1EE050840A06394BC5", null);
                break;
            case "广告制作申请单":
                // Opens a fixed external address in the in-app web view instead of a form.
                NaviWebViewActivity.startWebPage(this, "http://ad.partner.example/a/oa",
                        "广告制作申请单", false,
                        true, false);
                break;
            case "赠品申请": {
                // This is the only form launched with prefilled data; every other launch passes
                // null for the last argument.
                JSONObject params = buildGiftApplyParams();
                ApproveStartActivity.launch(this, "赠品申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "3cc2e4dfcd94423f9fde4de94493a8c7", params);
                break;
            }
            case "淘汰机提成":
                ApproveStartActivity.launch(this, "淘汰机提成",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "c2e99da5306f450893536224c8d3141d", null);
                break;
            case "特殊提成奖励申请":
                // The title handed to the form contains an enumeration comma that the menu name
                // lacks, so the form header differs slightly from the menu label.
                ApproveStartActivity.launch(this, "特殊提成、奖励申请",
                        null, 0, UserSelectActivity.SelectType.ALL, 5,
                        null, "18ee7193311b4b2dbc3485f7b53078b2", null);
                break;
            default:
                // Reached for any name without its own case, including menu names that are matched
                // only by this switch.
                CommonTools.showErrorToast(this, "暂未开放");
                break;
        }
    }

    /**
     * 构建赠品申请表单参数
     */
    private JSONObject buildGiftApplyParams() {
        // Builds the prefilled fields of the gift form: the applicant's name and a stored centre
        // value that falls back to "" when absent.
        JSONObject params = new JSONObject();
        params.put("applicant", BaseApplication.getUserName());
        // The JSON key is performance_center but the value is read from the stored
        // yum_accounting_center setting.
        params.put("performance_center", DbEditor.INSTANCE.getString("yum_accounting_center", ""));
        return params;
    }
}
