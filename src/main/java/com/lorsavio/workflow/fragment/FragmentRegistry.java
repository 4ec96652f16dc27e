/*
 * Maps business keys to fully qualified class names and builds instances by reflection, so a
 * caller can get a workflow fragment or form creator for a key without referencing those classes
 * directly. The static block fills the fragment table once, when the class is loaded.
 * createFragment and createForm look the key up, load the class with Class.forName and call its
 * no-argument constructor. Both return null instead of throwing when the key is unknown or any
 * reflection step fails.
 */
package com.lorsavio.workflow.fragment;

import android.text.TextUtils;

import com.lorsavio.form.util.ICreateForm;

import java.util.HashMap;

/**
 * 业务Fragment和Form注册器
 */
public class FragmentRegistry {

    /**
     * Business key to fragment class name, read by createFragment. Keys come in two styles, and
     * both are matched exactly as written.
     */
    private static HashMap<String, String> fragmentClassNames = new HashMap<>();
    /**
     * Business key to the class name of an ICreateForm implementation, read by createForm.
     */
    private static HashMap<String, String> creatorClassNames = new HashMap<>();
    /**
     * Business key to form name, read by getFormName, which returns null for a key that is not
     * present.
     */
    private static HashMap<String, String> formNames = new HashMap<>();

    static {
        // Runs once at class load. A repeated key in put would silently replace the earlier class
        // name, so each key must stay unique.
        fragmentClassNames.put("7ADA6C3EA8A23D5AE050840A063960A0", "com.lorsavio.yum.fragment.YumLeaveFragment");
        fragmentClassNames.put("7ADA6C3EA8A13D5AE050840A063960A0", "com.lorsavio.yum.fragment.YumStoreAddrChangeFragment");
        fragmentClassNames.put("7ADA6C3EA8A33D5AE050840A063960A0", "com.lorsavio.yum.fragment.YumStoreSaleTimeFragment");

        //门店图片修改
        fragmentClassNames.put("7ABF386E083281F2E050840A0639581B", "com.lorsavio.yum.fragment.YumStoreImageChangeDetailFragment");

        //门店暂停营业申请
        fragmentClassNames.put("wtn_store_stoped_apply", "com.lorsavio.legwork.project.wtn.fragment.WtnStoreStopedFragment");
        //员工离职申请
        fragmentClassNames.put("sfa_emp_dimission_apply", "com.lorsavio.legwork.project.wtn.fragment.WtnResignationFragment");
        //费用申请
        fragmentClassNames.put("sfa_cost_apply", "com.lorsavio.legwork.project.wtn.fragment.WtnCostApplyFragment");
        //路线调整申请
        fragmentClassNames.put("sfa_visit_sort_apply", "com.lorsavio.legwork.project.wtn.fragment.WtnPlanAdjustFragment");

        //活动增加
        fragmentClassNames.put("75D1A3289750434FAEE099B181CBC771", "com.lorsavio.legwork.project.ybyn.fragment.YBYNAddActivityFragment");
        //活动上传
        fragmentClassNames.put("06FFF59CDDA3425A8D06A8CA08D07A52", "com.lorsavio.legwork.project.ybyn.fragment.YBYNExecActivityFragment");

        /**
         * TPM模块
         */
        //活动申请流程
        fragmentClassNames.put("tpm_activity_apply", "com.lorsavio.legwork.project.tpm.fragment.TpmActivityApplyFragment");
        //活动详情修改流程
        fragmentClassNames.put("27E991F934C54B74A2F0082BC53FD149", "com.lorsavio.legwork.project.tpm.fragment.TpmActivityDetailFragment");
        //活动费用核销流程
        fragmentClassNames.put("A5C326FD24F1475A9F2DB5936F710CED","com.lorsavio.legwork.project.tpm.fragment.TpmActivityCostVerifyFragment");
    }

    public static String getFormName(String bizkey) {
        return formNames.get(bizkey);
    }

    /**
     * Returns a new creator on every call. It returns null for an unknown key, and also when the
     * class cannot be found, cannot be instantiated or is not an ICreateForm, because the catch
     * takes every Exception, including ClassCastException; the stack trace is printed and not
     * rethrown.
     */
    public static ICreateForm createForm(String bizkey) {
        String clsName = creatorClassNames.get(bizkey);
        if (clsName == null) {
            return null;
        }
        try {
            Class<?> clz = Class.forName(clsName);
            // newInstance needs an accessible no-argument constructor; without one it throws, and
            // the catch turns that into null.
            return (ICreateForm) clz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the same reflection path as createForm, but an empty class name also counts as missing
     * through TextUtils.isEmpty. The fragment comes back new, with no type, business id or
     * activity set.
     */
    public static WorkflowFragment createFragment(String bizkey) {
        String clsName = fragmentClassNames.get(bizkey);
        if (TextUtils.isEmpty(clsName)) {
            return null;
        }
        try {
            Class<?> clz = Class.forName(clsName);
            return (WorkflowFragment) clz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
