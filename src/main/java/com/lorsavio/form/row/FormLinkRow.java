/*
 * Embeds a second, read-only form inside one row of the parent form. The nested form's id comes
 * from the row configuration or, when present, from the parent form's base value. initBaseData
 * hands the parent an observable that, once subscribed, fetches the nested form's row
 * configuration on a background thread, loads it into a FormModuleView on the UI thread, and then
 * fetches the saved record for it. The emitter carried along that chain is signalled when the
 * chain stops early or when the record request completes. Most other row operations pass straight
 * to the nested view.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.bean.FormLinkRowInfo;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.List;

public class FormLinkRow extends Row {
    /**
     * Nested form view, created in createView and used by nearly every other method, so createView
     * must run before them.
     */
    private FormModuleView view;
    private String formGuid;
    /**
     * Suffixes added to the row key to look up values in the parent's base value. For key
     * "contract", the nested form id is read from "contract{KEY_FORMID}" and the record guid from
     * "contract{KEY_DETAIL}".
     */
    public static final String KEY_FORMID="{KEY_FORMID}";
    public static final String KEY_DETAIL="{KEY_DETAIL}";

    /**
     * Runs off the UI thread because the config request is synchronous. Each early exit (no form
     * id, a failed response or an empty message) emits one item and completes, so a subscriber
     * waiting on this row is not left pending. A null emitter, as passed by reset, means nothing
     * is signalled.
     */
    private void initFormCfg(final ObservableEmitter<Object> e){
        if(TextUtils.isEmpty(formGuid)){
            if(e!=null){
                e.onNext("FormLinkRow initBaseData");
                e.onComplete();
            }
            return;
        }
        String api = "data-service/comm-form/get-config"+"?form_guid=" + formGuid;
        NetPostMgr.ResponseInfo info2=NetPostMgr.INSTANCE.execCloudInterfaceSync(api,false);
        if(info2!=null&&info2.getState()==1){
            String msg=info2.getMsg();
            if(!TextUtils.isEmpty(msg)){
                JSONObject mjo=JSON.parseObject(msg);
                String itemStr2=mjo.getString("items");
                final List<JSONObject> rows=JsonUtils.parseObjectList(itemStr2);
                final FormInfo fi=new FormInfo();
                fi.setRows(rows);
                // Loading and changing the view must happen on its UI thread. The detail fetch is
                // chained here so it starts only after the rows exist for readFrom to fill.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.load(fi,false,formView);
                        view.setReadOnly(true);
                        initFormDetail(e);
                    }
                });
            }else if(e!=null){
                e.onNext("FormLinkRow initBaseData");
                e.onComplete();
            }

        }else{
            if(e!=null){
                e.onNext("FormLinkRow initBaseData");
                e.onComplete();
            }
        }
    }

    /**
     * Requests the saved record for the nested form and copies it into the nested view. The
     * emitter is completed from the parser's complete callback, not the success callback.
     */
    private void initFormDetail(final ObservableEmitter<Object> e){
        NetResultParser parser=new NetResultParser(view.getContext());
        parser.setKeepProgress(true);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                JSONObject jo=JSON.parseObject(s);
                view.readFrom(jo);
            }
        });
        parser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                if(e!=null){
                    e.onNext("FormLinkRow initBaseData");
                    e.onComplete();
                }
            }
        });
        JSONObject data=formView.getBaseValue();
        String guid=null;
        if(data!=null){
            // When the parent has no base value or no such entry, guid stays null and string
            // concatenation puts the text null into the query.
            guid=data.getString(key+KEY_DETAIL);
        }
        String tenantId= NetPostMgr.INSTANCE.getTenantId();
        String userId=NetPostMgr.INSTANCE.getUserId();
        String deptId=NetPostMgr.INSTANCE.getDeptId();
        String api="data-service/comm-form/fetch"+"?tenant_id="+tenantId
                +"&form_guid="+formGuid
                +"&user_guid="+userId
                +"&dept_guid="+deptId
                +"&guid="+guid;
        NetPostMgr.INSTANCE.execCloudInterface(api,true,false,parser);
    }

    @Override
    public View createView(Context context){
        // formView.getBaseValue below requires setData to have run first. A form id in the base
        // value overrides the one in the row configuration.
        view=new FormModuleView(context);
        FormLinkRowInfo fi=(FormLinkRowInfo)rowInfo;
        if(fi!=null){
            formGuid=fi.getFormGuid();
        }
        JSONObject jo=formView.getBaseValue();
        if(jo!=null&&jo.containsKey(key+KEY_FORMID)){
            formGuid=jo.getString(key+KEY_FORMID);
        }
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setReadOnly(readOnly);
    }

    /**
     * Left empty: the nested view is filled from the record fetched in initFormDetail, not from
     * the parent's data.
     */
    @Override
    public void readFrom(JSONObject jo) {

    }

    @Override
    public void initBaseData(@NonNull List<ObservableSource<Object>> list){
        // Nothing runs until the observable is subscribed, and each subscription starts a new
        // config fetch on a background thread.
        Observable<Object> observable=Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        initFormCfg(e);
                    }
                });

            }
        });
        list.add(observable);
    }

    /**
     * Overload that takes a file list and passes it to the nested view. The single-argument
     * initSubmitData inherited from Row is still in place.
     */
    public void initSubmitData(JSONObject json,List<File> files) {
        view.initSubmitData(json,files);
    }

    @Override
    public boolean isEmpty() {
        // Empty here means the nested view reports an unfilled required row.
        return  view.hasEmptyRequired();
    }

    @Override
    public void onEvent(FormAssociatedEvent fe) {
        view.onEvent(fe);
    }

    @Override
    public void clear(){
        view.clearRows();
    }

    public boolean validate(){
        return view.validate();
    }

    @Override
    public void refresh(){
        view.refresh();
    }

    /**
     * Switches to another nested form and reloads its config and record in the background. The
     * emitter is null, so no completion is reported to anyone.
     */
    public void reset(String formGuid){
        this.formGuid=formGuid;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                initFormCfg(null);
            }
        });
    }
}
