/*
 * Shows a form built from a serializable ICreateForm passed in the launching intent, optionally
 * with an HTML panel, and submits it after a confirmation dialog. onCreate reads the extras, then
 * initForm builds the Form or finishes the activity if that fails. initView runs only when a form
 * exists. A successful submit returns RESULT_OK with an "isSteps" extra to the caller and closes
 * the screen. Activity results are forwarded to the FormView.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;

public class YumCommonFormSubmitActivity extends BaseActivity {

    private FormView formView;
    private ICreateForm formCreator;
    private boolean hasSubmitLabel = false;
    private String title;
    private Form form;
    private View divider;
    private CommonWebView webView;

    /**
     * Both failure paths, a missing creator and a null form, show the same toast and finish. In
     * both cases form stays null, which onCreate checks before touching any views.
     */
    private void initForm() {
        if(formCreator == null) {
            showErrorToast("界面加载异常");
            finishWithAnimation();
        } else {
            form = formCreator.createForm(null);
            if(form == null) {
                showErrorToast("界面加载异常");
                finishWithAnimation();
            }
        }
    }

    private void initView() {
        TopBar topBar = findViewById(R.id.panel_top);
        webView = findViewById(R.id.form_webview);
        divider = findViewById(R.id.form_divider);

        formView = findViewById(R.id.panel_form);
        topBar.setTitle(TextUtils.isEmpty(title) ? "主界面" : title);
        formView.setForm(form);
        // Runs before any content is loaded, so the HTML is laid out with the wide viewport
        // already off.
        disableWideViewPort();
        // The web panel and its divider become visible only when the form requests it and supplies
        // a non-null script; otherwise they keep their layout visibility. The script is loaded as
        // inline HTML with a null base URL.
        if(form.isShowWebView()) {
            String script = form.getWebViewScript();
            if(script != null) {
                webView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                webView.loadDataWithBaseURL(null, script, "text/html", "UTF-8", null);
            }
        }
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        LabelIconView btnSubmit = findViewById(R.id.btn_submit);
        // The label becomes "提交" followed by the title only when the caller set
        // EXTRA_HASSUBMITLABEL and passed a non-empty title; otherwise the layout text stays.
        if(hasSubmitLabel && !TextUtils.isEmpty(title)) {
            btnSubmit.setContent("提交" + title);
        }
        // Taps are debounced, and submitForm runs only from the dialog's confirm action, never
        // straight from the tap.
        btnSubmit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                CommonTools.showPromptDialogWithConfirm(YumCommonFormSubmitActivity.this, null,
                        "是否确认提交", new Runnable() {
                            @Override
                            public void run() {
                                submitForm();
                            }
                        });
            }
        });
    }

    private void disableWideViewPort() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(false);//设置webview推荐使用的窗口，设置为false
    }

    private void submitForm() {
        // Submission is refused with a toast unless the form exists and reports isCanSubmit.
        if(form == null || !form.isCanSubmit()) {
            showErrorToast("暂未开放");
        } else {
            NetResultParser parser = new NetResultParser(this);
            // The parser's error messages are switched off, so only the success path acts here.
            parser.setShowErrorMessage(false);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String result) {
                    Intent intent = new Intent();
                    intent.putExtra("isSteps",true);
                    setResult(RESULT_OK, intent);
                    showWarningToast("上报成功");
                    finishWithAnimation();
                }
            });
            formView.submit(parser);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // formView is still null when onCreate returned early, so this guard keeps a late result
        // from touching it.
        if(formView != null) {
            formView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_common_form_submit);
        Intent intent = getIntent();
        formCreator = (ICreateForm) intent.getSerializableExtra("EXTRA_DATA");
        title = intent.getStringExtra("EXTRA_TITLE");
        hasSubmitLabel = intent.getBooleanExtra("EXTRA_HASSUBMITLABEL", false);
        initForm();
        // the activity is already finishing when no form could be created
        if(form == null) {
            return;
        }
        initView();
    }
}
