/*
 * Routes a follow-up action after a post to a handler chosen by its string key, and passes the
 * caller's completion runnable to that handler. The three database handlers are created once and
 * shared. Other keys map to class names that are loaded and instantiated by reflection on each
 * call. Whenever no handler can run, the dispatcher runs the completion runnable itself, so the
 * caller's continuation still fires.
 */
package com.lorsavio.lib.net.afteraction;

import android.app.Activity;
import android.text.TextUtils;

import com.lorsavio.lib.net.callback.ActionCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class ActionDispatcher
{
    /**
     * Shared handler instances, checked first, so a key here wins over the same key in
     * actionClassNames.
     */
    static private Map<String,ActionCallback> handlers = new HashMap<String,ActionCallback>();
    /**
     * Keys resolved by class name at dispatch time. Each listed class must implement
     * ActionCallback and have a public no-argument constructor, because it is created with
     * newInstance.
     */
    static private Map<String,String> actionClassNames = new HashMap<String,String>();
    static{
        handlers.put("insertDb",new InsertDbAfterAction());
        handlers.put("updateDb",new UpdateDbAfterAction());
        handlers.put("deleteDb",new DeleteDbAfterAction());

        actionClassNames.put("visitstep",   "com.lorsavio.legwork.afteraction.VisitStepAfterAction");
        actionClassNames.put("store_add",   "com.lorsavio.legwork.afteraction.StoreAddAfterAction");
        actionClassNames.put("surveys_question",   "com.lorsavio.legwork.afteraction.SurveysQuestionAfterAction");//调查问卷
    }
    static public void dispatch(Activity activity,String action, String postContent,final NetPostMgr.NetWorkParam param, final Runnable endRunnable){
        if ( TextUtils.isEmpty(action) ){
            if ( endRunnable!=null ){
                endRunnable.run();
            }
            return;
        }
        ActionCallback posthandler = handlers.get(action);
        if ( posthandler!=null ){
            posthandler.handleAfterAction(activity,action,postContent,param,endRunnable);
            return;
        }
        String className = actionClassNames.get(action);
        if ( TextUtils.isEmpty(className) ){
            DebugLog.logInfo("ContentValues","handleAfterAction actionPath is null:"+action);
            if ( endRunnable!=null ){
                endRunnable.run();
            }
            return;
        }
        try{
            // A class that is missing, cannot be created or does not implement ActionCallback
            // raises an exception here. That exception falls to the catch block, so endRunnable
            // still runs.
            Class c = Class.forName(className);
            ActionCallback callback = (ActionCallback) c.newInstance();
            if ( callback!=null ){
                callback.handleAfterAction(activity,action,postContent,param,endRunnable);
            }else{
                DebugLog.logInfo("ContentValues","handleAfterAction after code not found:"+action);
                if ( endRunnable!=null ){
                    endRunnable.run();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            DebugLog.logError("ContentValues","handleAfterAction exception:"+e.toString());
            if ( endRunnable!=null ){
                endRunnable.run();
            }
        }
    }
}
