/*
 * Hands a visit step to a web page screen through stored parameters. gotoAction gathers the stored
 * step guid, the visit, step item, action and store guids, the title, the cache flag and the table
 * name into a JSON object. It saves that object as a string under VISITSTEP_BASE_PRE followed by
 * the step item guid, so guid abc gives VISITSTEP_BASE_PREabc. Only then does it start
 * YumVisitStepHtmlActivity, passing the action guid, step item guid and isConfig flag.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.YumVisitStepHtmlActivity;

public class PassingHtmlVisitStepAction extends AbstractNormalVisitStepAction {
    /**
     * Fixed at construction. When true, the step's content is also sent as formconfig and the
     * screen receives EXTRA_ISCONFIG as true.
     */
    private boolean isConfig;

    public PassingHtmlVisitStepAction(boolean isConfig) {
        this.isConfig = isConfig;
    }

    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store,
                           VisiSteps step,int requestCode) {

        String action_guid = step.getAction_guid();
        String step_item_guid = step.getStep_item_guid();
        JSONObject para = new JSONObject();
        // Falls back to an empty string when no step_guid has been stored.
        para.put("step_guid",DbEditor.INSTANCE.getString("step_guid",""));
        para.put("visit_guid",visit_guid);
        para.put("step_item_guid",step_item_guid);
        para.put("action_guid",action_guid);
        para.put("store_guid",store.getGuid());
        para.put("title",step.getTitle());
        para.put("is_cache",step.getIs_cache());
        para.put("table_name",step.getTable_name());
        // Null or empty content adds no formconfig key, so the page finds the key absent rather
        // than empty.
        if(isConfig){
            String content = step.getContent();
            if(!TextUtils.isEmpty(content)){
                para.put("formconfig", JSON.toJSON(content));
            }
        }
        // 保存步骤参数，供网页读取
        DbEditor.INSTANCE.putPromptly("VISITSTEP_BASE_PRE" + step_item_guid,JSON.toJSONString(para));

        // This launch comes after the write above, so the parameters are already stored under the
        // step item guid's key when the screen opens.
        Intent intent = new Intent(activity, YumVisitStepHtmlActivity.class);
        intent.putExtra("EXTRA_ACTIONGUID",action_guid);
        intent.putExtra("EXTRA_STEPITEMGUID",step_item_guid);
        intent.putExtra("EXTRA_ISCONFIG",isConfig);
        activity.startActivityForResult(intent,requestCode);
    }
}
