/*
 * Hosts an approval-request form. A form fragment, built from a creator passed in the launching
 * intent, fills the container, while two user pickers collect approvers and copy recipients.
 * onCreate loads the stored department and config, builds the views, then attaches the fragment,
 * whose view type decides whether the pickers show. Picker and fragment results come back through
 * onActivityResult by request code. On submit, the form values, the pickers' users and the
 * fragment's photo files are packed into one JSON request; on success the page closes, and the
 * fragment is cleared both on finish and on destroy.
 */
package com.lorsavio.workflow.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.fragment.WorkflowFragmentContract;
import com.lorsavio.workflow.support.IWFOldFragmentCreator;
import com.lorsavio.workflow.view.UserOperateView;

import java.io.File;
import java.util.List;

/**
 * 审批发起老版本页面
 */
public class ApproveStartOldActivity extends BaseWorkflowActivity {

    private TopBar topBar;
    /**
     * Null when the intent carries no creator or the creator returns null; every method that uses
     * it checks for null first, except postApproval, which runs only after submit has checked.
     */
    private WorkflowFragmentContract formFragment;

    private UserOperateView approverView;
    private UserOperateView copierView;
    private View dividerView;

    /**
     * Copied from the fragment's view type in bindFragment. A value of 1 hides both pickers, 0
     * makes an approver mandatory in submit, and any other value shows the pickers without that
     * check; it stays 0 when no fragment is attached.
     */
    private int approveMode;

    //是否显示上次选择按钮
    private boolean showLoadLastBtn;

    /**
     * Read once in onCreate from stored values, empty when unset, and sent as the creator's
     * department in postApproval.
     */
    private String deptGuid;
    private String deptName;

    private Context activityContext;

    @Override
    public void finishWithAnimation() {
        // Clears the fragment before finishing; onDestroy clears it again, so clear runs on both
        // paths out of the page.
        if (formFragment != null) {
            formFragment.clear();
        }
        super.finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are routed: a request code equal to a picker's view id goes to
        // that picker, and any other code is passed on to the fragment.
        if (resultCode == RESULT_OK) {
            if (requestCode == approverView.getViewId()) {
                approverView.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == copierView.getViewId()) {
                copierView.handleActivityResult(requestCode, resultCode, data);
            } else {
                if (formFragment != null) {
                    formFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_start_old);
        activityContext = this;
        // Department and config are read before initViews because initViews uses showLoadLastBtn,
        // and initViews must run before initFragment because bindFragment writes to the top bar
        // and the pickers.
        deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        deptName = DbEditor.INSTANCE.getString("deptName", "");

        // Without stored config, showLoadLastBtn keeps its default of false, so the approver
        // picker hides its button and submit skips caching users.
        JSONObject cfgJson = DbEditor.INSTANCE.getJson("workflow_cfginfo");
        if (cfgJson != null) {
            showLoadLastBtn = cfgJson.getBooleanValue("showLoadLastBtn");
        }

        initViews();
        initFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (formFragment != null) {
            formFragment.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化表单Fragment
     */
    private void initFragment() {
        //表单的Fragment
        IWFOldFragmentCreator formFragmentCreator = (IWFOldFragmentCreator) getIntent().getSerializableExtra("EXTRA_DATA");
        // A missing or null creator leaves formFragment null; the page then shows no form and
        // submit returns at once.
        if (formFragmentCreator != null) {
            formFragment = formFragmentCreator.createFragment(ApproveStartOldActivity.this);
        }
        if (formFragment == null) {
            return;
        }
        formFragment.setActivity(ApproveStartOldActivity.this);
        formFragment.setType(0);
        bindFragment(formFragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.container, formFragment);
        // commitAllowingStateLoss lets the replace go through even if the activity state was
        // already saved, at the risk of the change being lost on restore.
        ft.commitAllowingStateLoss();
    }

    private void initViews() {
        topBar = findViewById(R.id.panel_top);
        TextView submitButton = findViewById(R.id.tv_submit);

        approverView = findViewById(R.id.approver_view);

        copierView = findViewById(R.id.copier_view);

        dividerView = findViewById(R.id.dividerView);

        // Depends on showLoadLastBtn having been set in onCreate before this method runs.
        approverView.setBtnVisible(showLoadLastBtn);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                //左侧返回按钮关闭该activity
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                if (formFragment != null) {
                    formFragment.onRightBtnClick();
                }
            }
        });

        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });
    }

    private void bindFragment(@NonNull WorkflowFragmentContract fragment) {
        topBar.setTitle(fragment.getTitle());
        approveMode = fragment.getViewType();
        int maxImgCount = fragment.getType();
        // Example: a fragment reporting view type 1 gets no pickers and submit skips the approver
        // check; view type 0 configures both pickers with the current user's id and the fragment's
        // getType value as their image limit, the approver tagged 1 and the copier 2.
        if (approveMode == 1) {
            approverView.setVisibility(View.GONE);
            copierView.setVisibility(View.GONE);
        } else {
            approverView.setLabelInfo("审批人");
            approverView.setData(1);
            approverView.setMaxImgCount(maxImgCount);
            approverView.setSelectType(UserSelectActivity.SelectType.ALL.name());
            approverView.setSelfUserId(BaseApplication.getCurrentUserId());

            copierView.setLabelInfo("抄送人");
            copierView.setData(2);
            copierView.setMaxImgCount(maxImgCount);
            copierView.setSelectType(UserSelectActivity.SelectType.ALL.name());
            copierView.setSelfUserId(BaseApplication.getCurrentUserId());
        }
    }

    /**
     * 表单提交
     */
    private void submit() {
        // An empty form or an absent fragment ends the submit silently, before any progress is
        // shown.
        if (formFragment == null || formFragment.isEmpty()) {
            return;
        }
        //0代表需指定审批人
        if(approveMode == 0 && approverView.isUserListEmpty()){
            showErrorToast("请选择审批人！");
            return;
        }

        if (formFragment == null) {
            return;
        }
        showProgress("提交数据中...");
        // The chosen approvers are cached only when the load-last button is shown, matching the
        // setting read in onCreate.
        if (showLoadLastBtn) {
            approverView.cacheUsers();
        }
        // The request is built inside a Runnable handed to the fragment's postToUi, after the
        // progress indicator is up.
        formFragment.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        postApproval();
                    }
                }
        );
    }

    /**
     * 发起审批
     */
    private void postApproval() {
        // The process key serves both as biz.code and as each step's form value.
        String formDefId = formFragment.getProcessKey();
        String processChineseName = formFragment.getBizCaption();

        //审批
        JSONObject approveJson = new JSONObject();
        approveJson.put("creatorId", BaseApplication.getCurrentUserId());
        final String userName = BaseApplication.getUserName();
        approveJson.put("creatorName", userName);
        approveJson.put("creatorDeptId", deptGuid);
        approveJson.put("creatorDeptName", deptName);
        // An empty caption falls back to the creator's name followed by 的申请.
        if (TextUtils.isEmpty(processChineseName)) {
            approveJson.put("processChineseName", userName + "的申请");
        } else {
            approveJson.put("processChineseName", processChineseName);
        }
        approveJson.put("processEnglishName", "processEnglishName");
        approveJson.put("processCategory", "processCategory");

        // The cc field is left out entirely when no copier was chosen, rather than being sent
        // empty.
        if (!copierView.isUserListEmpty()) {
            approveJson.put("cc", copierView.getAllUserMobile());
        }

        JSONObject bizJson = new JSONObject();
        JSONObject dataJson = formFragment.getValues();
        bizJson.put("code", formDefId);
        bizJson.put("steps", formFragment.isOnlyRead());
        bizJson.put("data", dataJson);
        approveJson.put("biz", bizJson);
        JSONArray array = new JSONArray();
        // The array is attached before it is filled; fastjson holds the reference, so the steps
        // added below appear in the output.
        approveJson.put("steps", array);
        // Each approver becomes one step, in picker order, with levelNo counting from 1: picking A
        // then B gives 1级审批人 for A and 2级审批人 for B.
        int levelNo = 1;
        for (IMUser user : approverView.getAllUserInfoList()) {
            JSONObject child = new JSONObject();
            array.add(child);
            child.put("form", formDefId);
            child.put("name", levelNo + "级审批人");
            child.put("actorId", user.getGuid());
            child.put("actorName", user.getName());
            child.put("actorDeptId", user.getDeptGuid());
            child.put("actorDeptName", user.getDeptName());

            levelNo++;
        }

        NetResultParser parser = new NetResultParser(activityContext);

        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // Finishing here also clears the fragment through finishWithAnimation.
                showWarningToast("上报成功");
                finishWithAnimation();
            }
        });
        List<File> files = formFragment.getPhotoFiles();
        // The JSON body and the fragment's photo files go out together in one call to the
        // create_multilevel_approval_process service.
        NetWorkMgr.INSTANCE.postJson(null, "create_multilevel_approval_process", approveJson.toJSONString(), files, parser, null, true);
    }

}
