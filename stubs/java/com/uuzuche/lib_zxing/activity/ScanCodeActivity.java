// Plain stand-in for lib_zxing's ScanCodeActivity (a camera scanner; device): the code is typed in, and returned as a scan result.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * There is no camera scanner in this build: the screen asks for the code (bar code or QR text)
 * to be typed in. "确定" with a code finishes with result code 1212 and the extras result_type 1
 * and result_string (the code); "取消" or Back finishes with RESULT_CANCELED and result_type 2.
 * The views carry the tags "scan_code_input", "scan_code_confirm" and "scan_code_cancel".
 */
public class ScanCodeActivity extends Activity {

    private static final int RESULT_SCANNED = 0x4bc;
    private static final String RESULT_TYPE = "result_type";
    private static final String RESULT_STRING = "result_string";
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("扫码");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(this);
        hint.setText("没有可用的扫码相机，请输入条码");
        hint.setPadding(0, padding, 0, padding / 2);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        input = new EditText(this);
        input.setTag("scan_code_input");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setTag("scan_code_cancel");
        cancel.setText("取消");
        Button confirm = new Button(this);
        confirm.setTag("scan_code_confirm");
        confirm.setText("确定");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the typed text reaches the result, with surrounding spaces trimmed; nothing
                // is decoded from a camera image as the library's scanner does.
                String code = input.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    input.setError("请输入条码");
                    return;
                }
                Intent data = new Intent();
                data.putExtra(RESULT_TYPE, RESULT_SUCCESS);
                data.putExtra(RESULT_STRING, code);
                setResult(RESULT_SCANNED, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }

    private void cancelScan() {
        Intent data = new Intent();
        data.putExtra(RESULT_TYPE, RESULT_FAILED);
        data.putExtra(RESULT_STRING, "");
        setResult(RESULT_CANCELED, data);
        finish();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
