/*
 * Resolves the VisitStepAction for a configured step. It derives a lookup key from the step, then
 * searches two maps supplied by the caller. A key is tried first as a ready instance and then as a
 * class name built by reflection. getVisitStepActionImp is the shared lookup that subclasses can
 * call with their own maps.
 */
package com.lorsavio.lib.common.visitstep;

import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.utils.StringUtils;

import java.util.HashMap;

public abstract class AbstractVisitStepController implements VisitStepController {

    // 门店事件
    protected static  String ACTIONKEY_STOREEVENT = "{storeEvent}";

    // 门店活动执行
    protected static  String ACTIONKEY_STOREACTIVITYEXEC = "{storeActivityExec}";

    // 表单  {form}
    protected static  String ACTIONKEY_FORM = "{form}";

    // html{html}
    protected static  String ACTIONKEY_HTML = "{html}";

    // 系统-顺序  {80B07E802141451A8F46738F0893C6FD}
    protected static  String ACTIONKEY_SYSTEM_ORDER = "{80B07E802141451A8F46738F0893C6FD}";

    // 系统-下单  {B43266367E77456997261025A0FFB901}
    // 已经不支持使用


    @Override
    abstract public  VisitStepAction getVisitStepAction(VisiSteps visiSteps);

    /**
     * A ready instance in the first map wins; otherwise the class named in the second map is built
     * with its no-argument constructor. A failed load or construction prints the stack trace and
     * yields null. A built instance is not added to the first map, so each lookup of that key
     * constructs a new one.
     */
    private static VisitStepAction getAction(HashMap<String, VisitStepAction> mapVisitStepAction, HashMap<String, String> mapVisitStepClassName, String key){
        VisitStepAction action = mapVisitStepAction.get(key);
        if(action != null){
            return action;
        }

        String actionClsName = mapVisitStepClassName.get(key);
        if(actionClsName != null){
            try {
                return (VisitStepAction)(Class.forName(actionClsName).newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        return null;
    }

    /**
     * Keys are tried in this order: the store-event flag, the store-activity flag, then the
     * action_type, matched case-insensitively, but only when app_code is empty. A non-empty
     * app_code is itself the key. For example, type "FORM" with an empty app_code maps to {form},
     * while app_code "abc" maps to key "abc" whatever the type.
     */
    protected static VisitStepAction getVisitStepActionImp(HashMap<String, VisitStepAction> mapVisitStepAction, HashMap<String, String> mapVisitStepClassName, VisiSteps visiSteps) {
        if (visiSteps == null) {
            return null;
        }

        if (visiSteps.isStoreEvent()) {
            return getAction(mapVisitStepAction,mapVisitStepClassName,ACTIONKEY_STOREEVENT);
        }

        if (visiSteps.isStoreActivityExec()) {
            return getAction(mapVisitStepAction,mapVisitStepClassName,ACTIONKEY_STOREACTIVITYEXEC);
        }

        String action_type = visiSteps.getAction_type();
        String action_guid = visiSteps.getAction_guid();
        String app_code = visiSteps.getApp_code();

        if (StringUtils.isEmpty(app_code)) {
            if ("system".equalsIgnoreCase(action_type)) {
                // Only one system action GUID has a key; any other system GUID resolves to null.
                switch (action_guid){
                    case "80B07E802141451A8F46738F0893C6FD":
                        return getAction(mapVisitStepAction,mapVisitStepClassName,ACTIONKEY_SYSTEM_ORDER);
                    default:
                        return null;
                }
            } else if ("form".equalsIgnoreCase(action_type)) {
                return getAction(mapVisitStepAction,mapVisitStepClassName,ACTIONKEY_FORM);
            } else if ("html".equalsIgnoreCase(action_type)) {
                return getAction(mapVisitStepAction,mapVisitStepClassName,ACTIONKEY_HTML);
            }
            return null;
        }

        return getAction(mapVisitStepAction,mapVisitStepClassName,app_code);
    }
}
