/*
 * Shows a labelled selection view whose click behaviour comes entirely from the row info. bind
 * stores the row info and createView reads it, so bind must come first. With no item click
 * listener a click does nothing; otherwise the listener receives the context, this row and the
 * form. Read-only rows get no click handler at all.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.EmpSelectViewRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class EmpSelectViewRow extends Row{

    private EmpSelectViewRowInfo rowInfo;
    protected FormSelectView selectView;

    @Override
    public View createView(final Context context) {
        selectView = new FormSelectView(context);
        selectView.setRequired(rowInfo.isRequired());

        if(!rowInfo.isReadOnly()){
            final Row.OnFormItemClickListner listner = this.rowInfo.getItemClickListner();
            if(listner==null){
                // The debounced listener has an empty body, so a click without a custom listener
                // has no effect.
                selectView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                    }
                });
            }else {
                selectView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        listner.onClick(context,EmpSelectViewRow.this,formView);
                    }
                });
            }
        }

        selectView.setLabel(this.rowInfo.getLabel());
        // rowInfo is set in bind, which must run before createView. Without a hint, the default
        // prompt is shown as content text rather than as a hint.
        String hint = this.rowInfo.getHint();
        if(hint==null) {
            hint = "点击选择";
        }
        selectView.setContent(hint);
        applyStyle(selectView.getLabelView(),selectView.getContentView());
        return selectView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public View getView() {
        return this.selectView;
    }

    @Override
    public boolean isEmpty() {
        // A value counts as empty when it is null or when its string form is empty.
        return value == null || TextUtils.isEmpty(value.toString());
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo data) {
        super.bind(formView,data);
        // The cast throws ClassCastException if the row info is of another type.
        rowInfo = (EmpSelectViewRowInfo)data;
    }

}
