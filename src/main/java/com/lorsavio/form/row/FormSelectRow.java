/*
 * Builds a selection row and configures it from FormSelectRowInfo. The widget is either a
 * remote-query select view from RemoteSelectViewFactory or a FormExpandSelectView. Activities the
 * widget wants to open are launched through the parent form on behalf of this row, and their OK
 * results come back to the widget.
 */
package com.lorsavio.form.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.lorsavio.form.bean.FormSelectRowInfo;
import com.lorsavio.form.view.FormExpandSelectView;
import com.lorsavio.form.view.topbar.GotoActionListener;
import com.lorsavio.form.view.topbar.RemoteSelectViewFactory;
import com.lorsavio.form.view.topbar.SelectView;

import java.util.List;

public class FormSelectRow extends Row {
    /**
     * Selection widget chosen in createView. getView, clear and onActivityResult use it without a
     * null check.
     */
    private SelectView iView;

    @Override
    public View createView(Context context){
        // Any exception while configuring is printed and swallowed, so the returned view may be
        // only partly configured.
        try{
            FormSelectRowInfo fi=(FormSelectRowInfo)rowInfo;
            if(fi!=null){
                // The factory result is used only when it implements SelectView; otherwise the
                // expandable local view is used instead.
                if("RemoteQuery".equals(fi.getOptionDataType())){
                    View view=RemoteSelectViewFactory.create(context);
                    if(view instanceof SelectView){
                        iView =(SelectView)view;
                    }else{
                        iView=new FormExpandSelectView(context);
                    }
                }else{
                    iView=new FormExpandSelectView(context);
                }
                iView.setLabel(fi.getLabel());
                iView.setRequired(fi.isRequired());
                iView.setHint(fi.getPlaceholder());
                iView.setCanInputNew(fi.isCanInputNew());
                Object items=fi.getItems();
                // Options arrive either as a list or as a JSON array string. For example,
                // "[\"A\",\"B\"]" becomes the list A, B.
                if(items instanceof List){
                    iView.setOptions((List<String>)items,fi.getDataSource());
                }else{
                    String itemsStr=(String)items;
                    List<String>itemsList= JSON.parseArray(itemsStr,String.class);
                    iView.setOptions(itemsList,fi.getDataSource());
                }
                iView.setGotoActionListener(new GotoActionListener() {
                    @Override
                    public void gotoAction(Intent intent,Integer requestCode) {
                        // Activity launches are handed to the parent form, with this row passed as
                        // the owner.
                        formView.startRowActivity(FormSelectRow.this,intent,requestCode);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return iView.getView();
    }

    @Override
    public View getView() {
        return iView.getView();
    }

    @Override
    public void clear() {
        iView.setContent(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed selections are ignored. Only RESULT_OK results are passed on,
        // together with the row's code.
        if(resultCode== Activity.RESULT_OK){
            iView.handleSelectResult(requestCode,resultCode,data,rowInfo.getCode());
        }
    }
}
