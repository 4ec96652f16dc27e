/*
 * Abstract base for visit-step submit screens. onCreate reads a title and an IVisitItemSubmitable
 * from the intent, builds the top bar, an optional HTML web view and a submit button that asks for
 * confirmation, then attaches a subclass-supplied VisitStepFragment to panel_content. Subclasses
 * implement createContentFragment and may override submitData, which by default only refreshes
 * that fragment.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.lib.common.visitstep.IVisitItemSubmitable;
import com.lorsavio.lib.common.visitstep.VisitStepFragment;
import com.lorsavio.lib.component.view.LabelIconView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

public abstract class YumBaseVisitItemSubmitActivity extends BaseActivity {

    private String title;
    private CommonWebView webView;
    /**
     * Null when the intent carries no EXTRA_DATA; the web view then stays hidden.
     */
    private IVisitItemSubmitable submitItem;
    private VisitStepFragment contentFragment;

    private void initViews(){
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        LinearLayout submitBtn = (LabelIconView)findViewById(R.id.btn_submit);
        this.webView = (CommonWebView)findViewById(R.id.form_webview);
        View dividerView = findViewById(R.id.form_divider);

        topBar.setTitle(TextUtils.isEmpty(title) ? "主界面" : title);

        configWebView();

        boolean isShowWebView = false;
        String scriptData = null;
        if (submitItem != null) {
            isShowWebView = submitItem.isShowWebView();
            scriptData = submitItem.getWebViewScript();
        }

        // The web view is shown only when the item asks for it and supplies a script; the script
        // is loaded as UTF-8 HTML with no base URL.
        if (isShowWebView && scriptData != null) {
            dividerView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.VISIBLE);

            this.webView.loadDataWithBaseURL(null,scriptData,"text/html","UTF-8",null);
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

        // submitData runs only after the user confirms the prompt.
        submitBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                CommonTools.showPromptDialogWithConfirm(YumBaseVisitItemSubmitActivity.this, null, "是否确认提交", new Runnable() {
                    @Override
                    public void run() {
                        submitData();
                    }
                });
            }
        });
    }

    private void configWebView(){
        WebSettings settings = this.webView.getSettings();
        settings.setUseWideViewPort(false);
    }

    /**
     * Overridable hook; this default does nothing beyond refreshing the fragment, and does nothing
     * at all when no fragment exists.
     */
    protected void submitData(){
        if (contentFragment != null) {
            contentFragment.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_base_visititem_submit);

        Intent intent = getIntent();
        title = intent.getStringExtra("EXTRA_TITLE");
        this.submitItem = (IVisitItemSubmitable) intent.getSerializableExtra("EXTRA_DATA");

        initViews();

        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of added again. setSubmitable runs in both cases because submitItem is re-read
        // from the intent.
        contentFragment = (VisitStepFragment) getSupportFragmentManager().findFragmentById(R.id.panel_content);
        boolean isRestored = contentFragment != null;
        if (!isRestored) {
            contentFragment = createContentFragment();
        }
        if (contentFragment != null) {
            contentFragment.setSubmitable(this.submitItem);
            if (!isRestored) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.panel_content, contentFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * May return null, in which case nothing is attached and submitData does nothing.
     */
    protected abstract VisitStepFragment createContentFragment();
}
