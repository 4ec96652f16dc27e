/*
 * Shows a two-field popup for a size written as length*height, prefilled from the frame's data
 * parameter, and returns both parts to a listener once both are filled. bindDialog splits the
 * incoming text into the two value fields. It must run before createContentView, which inflates
 * the layout with the stored context and copies those values into the inputs. No numeric check is
 * made, so the listener receives the raw strings.
 */
package com.lorsavio.yum.popupwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.popupwindow.PopupContentProvider;
import com.lorsavio.lib.component.popupwindow.PopupFrame;
import com.lorsavio.yum.R;

public class YumInputSpecPopupViewCreator implements PopupContentProvider {

    private AlertDialog dialog;
    private Context context;
    private OnConfirmListener confirmListener;
    private EditText lengthInput;
    private EditText heightInput;

    /**
     * Both values start empty, so the inputs show nothing when data is absent or cannot be split
     * into two parts.
     */
    private String lengthValue = "";
    private String heightValue = "";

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
        String data = paramObj.getString("data");
        if(!TextUtils.isEmpty(data)){
            // The star is escaped because split takes a regular expression. For 120*80 the parts
            // are 120 and 80, and for 1*2*3 only the first two are used. For 120 alone, or for
            // 120*, the array has one element because split drops trailing empty strings, so both
            // values stay empty. For *80 the length is empty and the height is 80.
            String[] dataArr = data.split("\\*");
            if(dataArr.length>=2){
                lengthValue = dataArr[0];
                heightValue = dataArr[1];
            }
        }
    }

    @Override
    public View createContentView() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.yum_ui_input_spec_popuwindow, null);

        lengthInput = dialogView.findViewById(R.id.hInputView);
        heightInput = dialogView.findViewById(R.id.vInputView);
        View cancel = dialogView.findViewById(R.id.cancel);
        View submit = dialogView.findViewById(R.id.submit);

        lengthInput.setText(lengthValue);
        heightInput.setText(heightValue);

        // Places the cursor after any prefilled text, so typing continues from the end.
        lengthInput.setSelection(lengthInput.getText().toString().length());
        heightInput.setSelection(heightInput.getText().toString().length());

        cancel.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismissDialog();
            }
        });

        submit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Length is checked first, so when both fields are empty only the length prompt
                // appears and the dialog stays open.
                String hStr = lengthInput.getText().toString();
                if(TextUtils.isEmpty(hStr)){
                    CommonTools.showErrorToast(context, "请输入长");
                    return;
                }
                String vStr = heightInput.getText().toString();
                if(TextUtils.isEmpty(vStr)){
                    CommonTools.showErrorToast(context, "请输入高");
                    return;
                }
                // Arguments are passed in length, height order, matching the interface. They are
                // the inputs' text exactly as typed.
                if(confirmListener!=null){
                    confirmListener.onConfirm(hStr,vStr);
                }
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
        void onConfirm(String length,String height);
    }
}
