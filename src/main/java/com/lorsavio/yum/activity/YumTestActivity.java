/*
 * Test screen with one button that opens the generic form screen for a form definition at the
 * given asset path. The debounced listener drops rapid repeat taps.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

public class YumTestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        TextView btn = (TextView) findViewById(R.id.btn);
        btn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                CommonFormActivity.startForm(YumTestActivity.this, "测试", "test", "formjson/test/test.json");
            }
        });
    }
}
