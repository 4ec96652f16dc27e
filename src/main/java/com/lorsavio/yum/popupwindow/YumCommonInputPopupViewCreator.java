/*
 * Builds a popup with an optional title and a text box limited to 50 characters, and hands the
 * entered text to a listener on submit. bindDialog stores the dialog and the context and copies
 * title, hint, alert, readOnly and content out of the frame's JSON parameters. createContentView
 * inflates the layout with that context and reads those fields, so bindDialog must run first.
 * Submitting with empty text shows a toast and leaves the dialog open.
 */
package com.lorsavio.yum.popupwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.popupwindow.PopupContentProvider;
import com.lorsavio.lib.component.popupwindow.PopupFrame;
import com.lorsavio.lib.component.view.RemarkView;
import com.lorsavio.yum.R;

public class YumCommonInputPopupViewCreator implements PopupContentProvider {

    private Context context;
    private AlertDialog dialog;
    private TextView titleView;
    private RemarkView remarkView;
    private String title;
    private String hint;
    private String alertMessage;
    private String content;

    private boolean readOnly;

    private OnConfirmListener confirmListener;

    /**
     * Checks for null because dialog is only assigned in bindDialog.
     */
    private void dismissDialog()
    {
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    @Override
    public void bindDialog(AlertDialog dialog, PopupFrame popupFrame) {
        this.dialog = dialog;
        this.context = popupFrame.getContext();

        JSONObject paramObj = popupFrame.getParam();
        title = paramObj.getString("title");
        hint = paramObj.getString("hint");
        alertMessage = paramObj.getString("alert");
        // getBooleanValue yields false when readOnly is absent, so the box is editable by default.
        // The string keys yield null when absent, and the later isEmpty checks treat null as not
        // set.
        readOnly = paramObj.getBooleanValue("readOnly");
        content = paramObj.getString("content");
    }

    @Override
    public View createContentView() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.yum_ui_common_input_popuwindow, null);

        titleView = dialogView.findViewById(R.id.title);
        remarkView = dialogView.findViewById(R.id.message);

        View cancel = dialogView.findViewById(R.id.cancel);
        View submit = dialogView.findViewById(R.id.submit);

        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(hint)){
            remarkView.setHint(hint);
        }
        if(!TextUtils.isEmpty(content)){
            remarkView.setContent(content);
        }

        // The limit is always 50, whatever the parameters say. Read-only mode only blocks editing:
        // submit still passes along the preset content.
        remarkView.setMaxCount(50);
        remarkView.setCanModify(!readOnly);

        cancel.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismissDialog();
            }
        });

        submit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // This local hides the content field, so the field keeps the preset value passed
                // in through the parameters.
                String content = remarkView.getContent();
                if(TextUtils.isEmpty(content))
                {
                    // The toast text falls back in order: alert first, then hint, then the
                    // built-in prompt. For example, with no alert and the hint Reason, the toast
                    // reads Reason.
                    String msg = alertMessage;
                    if(TextUtils.isEmpty(msg)){
                        if(TextUtils.isEmpty(hint))
                        {
                            msg = "请输入备注";
                        } else {
                            msg = hint;
                        }
                    }

                    CommonTools.showErrorToast(context,msg);
                    return;
                }
                if(confirmListener!=null){
                    confirmListener.onConfirm(content);
                }
                // Dismisses after a non-empty submit whether or not a listener was set.
                dismissDialog();
            }
        });

        return dialogView;
    }

    public void setOnConfirmListener(OnConfirmListener listener)
    {
        this.confirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(String content);
    }
}
