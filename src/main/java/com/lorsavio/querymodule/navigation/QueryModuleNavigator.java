/*
 * Routes query-module actions and rendering. handleQueryAction parses an action string and either
 * fires an implicit intent or creates a form creator by reflection from a fixed code-to-class
 * table. applyRenderers styles a view by running one renderer per key of a render JSON, and the
 * openQueryList variants start the common query list activity with their extras. Renderers are
 * created on first use per key and kept in a static cache shared by all callers until
 * clearRenderCache empties it. The form table is filled once in the static initializer, so only
 * the codes listed there can open a form.
 */
package com.lorsavio.querymodule.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.querymodule.activity.CommonQueryModuleDataListActivity;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.render.BackgroundColorRender;
import com.lorsavio.querymodule.render.BackgroundDrawableRender;
import com.lorsavio.querymodule.render.CusTextTransRender;
import com.lorsavio.querymodule.render.DateTextTransRender;
import com.lorsavio.querymodule.render.ImageResourceRender;
import com.lorsavio.querymodule.render.MappingTextTransRender;
import com.lorsavio.querymodule.render.TextColorRender;
import com.lorsavio.querymodule.render.TextTransRender;

import java.util.HashMap;
import java.util.Set;

public class QueryModuleNavigator {
    /**
     * Keyed by the render type string from the render JSON. One instance is reused for every view
     * and every call, so any state a renderer keeps is shared across views.
     */
    private static HashMap<String, IRenderFunction> renderCache = new HashMap<>();
    /**
     * Maps a form code to a fully qualified ICreateForm class name, which handleQueryAction loads
     * via Class.forName.
     */
    private static HashMap<String, String> formCreatorMap = new HashMap<>();

    static {
        // CRM表单配置
        formCreatorMap.put("crm_customer_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmCustomerDetailFormCreator");
        formCreatorMap.put("crm_contact_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmContactDetailFormCreator");
        formCreatorMap.put("crm_partner_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmPartnerDetailFormCreator");
        formCreatorMap.put("crm_followup_chance_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmFollowupChanceDetailFormCreator");
        formCreatorMap.put("crm_contract_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmContractDetailFormCreator");
        formCreatorMap.put("crm_followup_project_detail", "com.lorsavio.legwork.project.crm.formcreator.CrmFollowupProjectDetailFormCreator");
    }

    /**
     * Empties the cache, so the next applyRenderers call creates fresh renderer instances.
     */
    public static void clearRenderCache() {
        HashMap<String, IRenderFunction> cache = renderCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Unrecognised types, including typos, fall back to BackgroundColorRender, and that instance
     * is then cached under the unrecognised key.
     */
    private static IRenderFunction createRenderFunction(String renderType) {
        switch (renderType) {
            case "textColor":
                return new TextColorRender();
            case "backgroundImage":
                return new BackgroundDrawableRender();
            case "imageResource":
                return new ImageResourceRender();
            case "dateTextTrans":
                return new DateTextTransRender();
            case "cusTextTrans":
                return new CusTextTransRender();
            case "textTrans":
                return new TextTransRender();
            case "mappingTextTrans":
                return new MappingTextTransRender();
            default:
                return new BackgroundColorRender();
        }
    }

    // 处理查询动作 - 支持Action跳转和表单跳转
    public static void handleQueryAction(Activity context, String action, String code, JSONObject data) {
        String target;
        // action must be non-null, and only the first two '/' segments matter. For example,
        // "gotoForm/crm_contact_detail/x" yields actionName "gotoForm" and targetName
        // "crm_contact_detail". With no '/', targetName becomes the literal text "null".
        String[] actionArray = action.split("/");
        String actionName = actionArray[0];
        String targetName;
        if (actionArray.length > 1) {
            targetName = actionArray[1];
        } else {
            targetName = "null";
        }

        if ("gotoAction".equals(actionName)) {
            // targetName is used as the intent action, so the intent resolves to whichever
            // activity declares that action. data must be non-null; it travels as a JSON string
            // under EXTRA_QUERYDATA.
            Intent intent = new Intent(targetName);
            intent.putExtra("EXTRA_QUERYDATA", data.toJSONString());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // A missing activity shows a warning toast instead of crashing.
                CommonTools.showWarningToast(context, "暂未开放:" + targetName);
            }
        } else if ("gotoForm".equals(actionName)) {
            target = formCreatorMap.get(targetName);
            if (target != null) {
                ICreateForm form = null;
                try {
                    // The class needs an accessible no-arg constructor. A missing class, a failed
                    // construction or a class that is not an ICreateForm is caught here and leaves
                    // form null, which gives the same warning as an unknown code.
                    form = (ICreateForm) Class.forName(target).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (form != null) {
                    // Values are flattened to strings with getString, so the form receives a plain
                    // String map; for example, {"id":12} becomes id → "12".
                    HashMap<String, String> dataMap = new HashMap<>();
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        dataMap.put(key, data.getString(key));
                    }
                    FormLauncher.openForm(context, form, code, dataMap, null, null);
                } else {
                    CommonTools.showWarningToast(context, "无法识别的表单code:" + targetName);
                }
            } else {
                CommonTools.showWarningToast(context, "无法识别的表单code:" + targetName);
            }
        } else {
            CommonTools.showWarningToast(context, "暂未开放:" + actionName);
        }
    }

    // 应用渲染函数
    public static void applyRenderers(Context context, View view, @NonNull JSONObject renderJson, String data) {
        // Each key picks a renderer, and its value must be a JSON object holding that renderer's
        // settings. A failure on one key is printed, and the loop continues with the next key.
        Set<String> keys = renderJson.keySet();
        for (String renderType : keys) {
            try {
                IRenderFunction renderFunction = renderCache.get(renderType);
                if (renderFunction == null) {
                    renderFunction = createRenderFunction(renderType);
                    renderCache.put(renderType, renderFunction);
                }
                renderFunction.render(view, renderJson.getJSONObject(renderType), data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开通用查询列表
     */
    public static void openQueryList(Context context, String queryId, ICreateQuery createQuery,
                                      CommonQueryModuleDataListActivity.ICustomUI customUI) {
        // queryId travels under "param". createQuery and customUI go through putExtra, so they
        // must be Serializable or Parcelable for these overloads to apply.
        Intent intent = new Intent(context, CommonQueryModuleDataListActivity.class);
        intent.putExtra("param", queryId);
        intent.putExtra("EXTRA_DATA", createQuery);
        intent.putExtra("EXTRA_CUSTOMUI", customUI);
        context.startActivity(intent);
    }

    /**
     * 打开通用查询列表 - 带搜索参数
     */
    public static void openQueryListWithParams(Context context, String queryId, ICreateQuery createQuery,
                                               CommonQueryModuleDataListActivity.ICustomUI customUI,
                                               HashMap<String, String> params) {
        // Sends the same extras as openQueryList plus the search map under EXTRA_SEARCHPARAM,
        // which works because HashMap is Serializable.
        Intent intent = new Intent(context, CommonQueryModuleDataListActivity.class);
        intent.putExtra("param", queryId);
        intent.putExtra("EXTRA_DATA", createQuery);
        intent.putExtra("EXTRA_CUSTOMUI", customUI);
        intent.putExtra("EXTRA_SEARCHPARAM", params);
        context.startActivity(intent);
    }

    /**
     * 打开通用查询列表 - 简化版本
     */
    public static void openQueryListFrom(AbstractBasicActivity context, String queryId, ICreateQuery createQuery) {
        // Omits EXTRA_CUSTOMUI, so the list activity receives no custom UI extra.
        Intent intent = new Intent(context, CommonQueryModuleDataListActivity.class);
        intent.putExtra("param", queryId);
        intent.putExtra("EXTRA_DATA", createQuery);
        context.startActivity(intent);
    }
}
