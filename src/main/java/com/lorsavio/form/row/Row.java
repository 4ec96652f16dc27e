/*
 * Provides the shared behaviour of form rows. Subclasses supply createView and getView, and the
 * base methods read, write and lock the value through that view when it implements ValueView,
 * doing nothing or returning null otherwise. setData binds the row to its parent form and config,
 * and must come before any method that uses rowInfo or key. Submission, emptiness checks, the
 * required-field alert and reactions to other rows' events are built on getValue and setContent.
 * The lifecycle hooks are empty defaults.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.form.view.FormModuleView;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class Row implements FormRow {
    protected FormModuleView formView;
    protected FormBaseRowInfo rowInfo;
    /**
     * Row code copied from the config in setData. It is used as the JSON field name when reading
     * and submitting.
     */
    protected String key;

    public abstract View createView(Context context);

    public abstract View getView();

    public void setReadOnly(boolean readOnly){
        View view=getView();
        if(view instanceof ValueView){
            ((ValueView) view).setReadOnly(readOnly);
        }
    }

    public void setValue(Object value){
        View view=getView();
        if(view instanceof ValueView){
            ((ValueView) view).setValue(value);
        }
    }

    public Object getValue(){
        View view=getView();
        if(view instanceof ValueView){
            return ((ValueView) view).getValue();
        }
        return null;
    }

    /**
     * A TextView is checked first, so a view that is both a TextView and a ValueView gets setText.
     * A null view is ignored.
     */
    public void setContent(String content){
        View view=getView();
        if(view!=null){
            if(view instanceof TextView){
                ((TextView)view).setText(content);
            }else if(view instanceof ValueView){
                ((ValueView)view).setContent(content);
            }
        }
    }

    @Override
    public void setData(FormModuleView fv, FormBaseRowInfo row){
        formView=fv;
        rowInfo=row;
        key=row.getCode();
    }

    @Override
    public String getKey(){
        return key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {}

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void initBaseData(@NonNull List<ObservableSource<Object>> list) {

    }

    @Override
    public void initSubmitData(@NonNull JSONObject json) {
        // The value is submitted unless the row is read-only, and submitOnReadonly forces it in
        // anyway. A read-only row without that flag is left out of the JSON entirely.
        if(!rowInfo.isReadonly()||rowInfo.isSubmitOnReadonly()){
            json.put(key,getValue());
        }
    }

    @Override
    public void initSubmitFiles(@NonNull List<File> files,@Nullable Map<String,List<File>> formFiles) {

    }

    @Override
    public boolean isEmpty(){
        // Emptiness is judged on the text form: null or an empty string counts as empty. A value
        // such as 0 becomes "0" and is not empty.
        Object value=getValue();
        if(value==null){
            return true;
        }
        String valueStr=value.toString();
        return TextUtils.isEmpty(valueStr);
    }

    @Override
    public String getEmptyAlert(){
        // An empty message is turned into null, so callers need to test only for null.
        String msg=rowInfo.getRequiredMsg();
        if(TextUtils.isEmpty(msg)){
            return null;
        }else{
            return msg;
        }
    }

    @Override
    public boolean useEmptyAlert(){
        return true;
    }

    /**
     * The listen key has the form componentId:field. For "dept:name", an event with code "dept"
     * and data {"name":"Sales"} sets this row's content to Sales. Parts after the second are
     * ignored, empty content leaves the row unchanged, and parse errors are printed and swallowed.
     */
    @Override
    public void onEvent(FormAssociatedEvent eventInfo){
        try{
            if(eventInfo!=null){
                String listenData=rowInfo.getListenKey();
                if(!TextUtils.isEmpty(listenData)){
                    String [] data=listenData.split(":");
                    if(data.length>=2){
                        String componentId=data[0];
                        // This local shadows the key field and holds the field name inside the
                        // event data.
                        String key=data[1];
                        if(componentId.equals(eventInfo.getCode())){
                            JSONObject jo= JSON.parseObject(eventInfo.getData());
                            if(jo!=null){
                                String content=jo.getString(key);
                                if(!TextUtils.isEmpty(content)){
                                    setContent(content);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public FormBaseRowInfo getRowInfo(){
        return rowInfo;
    }

    @Override
    public boolean isLinkLifecycle() {
        return false;
    }

    @Override
    public void readFrom(JSONObject jo) {
        // A missing or null entry leaves the current value in place.
        Object value=jo.get(key);
        if(value!=null)
            setValue(value);
    }

    public void clear(){

    }

    public void refresh(){

    }
}
