/*
 * Chooses the WfAction for a clicked task by its bizKey: actionClassMap names the class to use,
 * and a bizKey with no entry falls back to CommonWfAction.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.domain.TaskInfo;

import java.util.HashMap;

public class WfActionDispatcher {
    /**
     * Values are class names held as strings, so a renamed or moved class is only noticed when
     * that bizKey is clicked; two keys share FormWfAction.
     */
    private static HashMap<String,String> actionClassMap = new HashMap<>();

    static {
        //mapping for web page
        actionClassMap.put("90C3D5D00CD11D1EE050840A06394BC5","com.lorsavio.workflow.support.WebViewWfAction");
        //mapping for native form
        actionClassMap.put("03C1947B93444F6D9895C2A01D89A906","com.lorsavio.workflow.support.FormWfAction");
        //mapping for native form
        actionClassMap.put("9CEEAE0DB00B6A1CE050840A06392105","com.lorsavio.workflow.support.FormWfAction");
        //mapping for web form
        actionClassMap.put("AE51F0C2BADFC398E050840A06396D46","com.lorsavio.workflow.support.WebViewFormWfAction");
    }

    public static void dispatch(BaseActivity baseActivity, int pos, TaskInfo info, int position){
        String bizKey = info.getBizKey();
        String className = actionClassMap.get(bizKey);
        if(className == null){
            CommonWfAction commonWfAction = new CommonWfAction();
            commonWfAction.onItemClick(baseActivity,pos,info,position);
        }else{
            try {
                // Each click builds a new instance by reflection; failures are printed and nothing
                // opens.
                WfAction action = (WfAction) Class.forName(className).newInstance();
                action.onItemClick(baseActivity,pos,info,position);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
