/*
 * Shows the form for one visit step and submits it, then either finishes with a result or chains
 * into the next step. onCreate reads the visit id, store id, item code and step index from the
 * intent. It then sets up buttons and titles in initViews and loads the step's form into formView,
 * which initViews must have assigned first. Both buttons ask for confirmation and submit through
 * formView. On success, each records the item with YumVisitUtils.insertVisitItem before finishing.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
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
import com.lorsavio.yum.utils.YumVisitUtils;

public class YumVisitItemsSubmitActivity extends BaseActivity {
    /**
     * Zero-based step index from the param extra, defaulting to 0. Index 11 is treated as the last
     * step.
     */
    private int stepIndex;
    private String visitGuid;
    private String storeGuid;
    /**
     * Public keys so other screens can put the store-id and item-code extras that this screen
     * reads.
     */
    public static String storeIdExtra = "EXTRA_STOREID";
    public static String codeExtra = "EXTRA_CODE";
    private String itemCode;
    private FormView formView;

    private void loadForm(){
        ICreateForm f = YumVisitUtils.createVisitItemForm(this, stepIndex, false);
        // A null form ends the screen with an error toast instead of showing an empty form.
        Form form = f.createForm(null);
        if(form == null){
            showErrorToast("界面加载异常");
            finishWithAnimation();
            return;
        }
        formView.setForm(form);
        // Row values are set only after setForm, so the visit and store ids go into the loaded
        // form's rows.
        formView.setRowValue("visit_guid", visitGuid);
        formView.setRowValue("store_guid", storeGuid);
    }

    private void initViews(){
        TopBar topBar = (TopBar) this.findViewById(R.id.panel_top);
        LabelIconView btnNext = (LabelIconView) findViewById(R.id.btn_next);
        LabelIconView btnSubmit = (LabelIconView) findViewById(R.id.btn_submit);
        formView = (FormView) findViewById(R.id.panel_form);

        String stepName = YumVisitUtils.getVisitStepLabel(stepIndex);
        // Label for the following step. It is computed even on the last step, but used only when
        // the next button is visible.
        final String nextStepName = YumVisitUtils.getVisitStepLabel(stepIndex+1);

        topBar.setTitle(stepName);

        // For example, stepIndex 10 shows a next button labelled with step 11's name, while
        // stepIndex 11 hides it and leaves only submit.
        if(stepIndex >= 11) {
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setContent(nextStepName);
        }
        btnSubmit.setContent("提交"+stepName);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        btnNext.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                String content = "确认提交并跳转到"+nextStepName;
                CommonTools.showPromptDialogWithConfirm(YumVisitItemsSubmitActivity.this, null, content, new Runnable() {
                    @Override
                    public void run() {
                        NetResultParser netResultParser = new NetResultParser(YumVisitItemsSubmitActivity.this);
                        netResultParser.setSuccessCallback(new SuccessCallback() {
                            @Override
                            public void doWhenSucc(String json) {
                                // Records the current item first, then resolves the next step's
                                // code from stepIndex + 1.
                                YumVisitUtils.insertVisitItem(storeGuid, itemCode, visitGuid);
                                String code = YumVisitUtils.getVisitStepName(stepIndex + 1);
                                String time = YumVisitUtils.getVisitItemEndTime(code, visitGuid);
                                // The next step opens only if it has no recorded end time;
                                // otherwise an error toast names it. In both cases this screen
                                // finishes.
                                if(time == null){
                                    YumVisitUtils.startVisitItemSubmit(YumVisitItemsSubmitActivity.this, stepIndex+1, storeGuid, visitGuid, code);
                                    showWarningToast("上报成功");
                                    finishWithAnimation();
                                }else{
                                    String name = YumVisitUtils.getVisitStepLabel(stepIndex + 1);
                                    showErrorToast(name + "已完成，不可重复上报");
                                    finishWithAnimation();
                                }
                            }
                        });
                        formView.submit(netResultParser);
                    }
                });
            }
        });

        btnSubmit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                CommonTools.showPromptDialogWithConfirm(YumVisitItemsSubmitActivity.this, null, "是否确认提交", new Runnable() {
                    @Override
                    public void run() {
                        NetResultParser netResultParser = new NetResultParser(YumVisitItemsSubmitActivity.this);
                        // Parser error messages are turned off for this submit only; the next-step
                        // path keeps the parser default.
                        netResultParser.setShowErrorMessage(false);
                        netResultParser.setSuccessCallback(new SuccessCallback() {
                            @Override
                            public void doWhenSucc(String json) {
                                YumVisitUtils.insertVisitItem(storeGuid, itemCode, visitGuid);
                                Intent i = new Intent();
                                // The OK result carries isSteps set to true for whichever screen
                                // started this one for a result.
                                i.putExtra("isSteps", true);
                                setResult(RESULT_OK, i);
                                showWarningToast("上报成功");
                                finishWithAnimation();
                            }
                        });
                        formView.submit(netResultParser);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(formView != null) {
            // Results are forwarded to the form view, which stays null until initViews runs.
            formView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_visititems_submit);

        visitGuid = getIntent().getStringExtra("EXTRA_DATA");
        storeGuid = getIntent().getStringExtra(storeIdExtra);
        itemCode = getIntent().getStringExtra(codeExtra);
        stepIndex = getIntent().getIntExtra("param", 0);

        // initViews must run before loadForm, which writes into formView.
        initViews();
        loadForm();
    }
}
