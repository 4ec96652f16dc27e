/*
 * Submits a form built by a serialized fragment creator to the H5 form endpoint, together with
 * approver and copier lists. onCreate reads the department and config from local storage and wires
 * the top bar and pickers. It then asks the creator for the fragment and lets that fragment's
 * contract set the title, picker visibility and picker limit. Submit validates, shows progress and
 * hands the request build to the fragment's postToUi, which nests form values, submitter params
 * and workflow data in one JSON body. Picker results come back through onActivityResult.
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
import com.lorsavio.lib.net.utils.FilePostMgr;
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

public class ApproveStartH5FormTypeActivity extends BaseWorkflowActivity {

    private Context context;
    private TopBar topBar;
    private UserOperateView approverView;
    private UserOperateView copierView;
    private View dividerView;
    /**
     * Null when EXTRA_DATA holds no creator or the creator returns null; then nothing is shown and
     * submit does nothing.
     */
    private WorkflowFragmentContract formFragment;
    /**
     * 此处type是指是否显示审批人和抄送人，0为有，1为没有
     */
    private int type;
    /**
     * Department id and name come from local storage, as an empty string when absent, and are sent
     * in params.
     */
    private String deptGuid;
    private String deptName;
    private boolean showLoadLastBtn;//是否显示加载上次申请人选项

    /**
     * Must run after initViews, because applyFormConfig uses topBar and both pickers.
     */
    private void initFormFragment() {

        IWFOldFragmentCreator creator = (IWFOldFragmentCreator) getIntent().getSerializableExtra("EXTRA_DATA");
        if (creator != null) {
            formFragment = creator.createFragment(this);
        }

        if (formFragment == null) return;

        // The fragment gets the activity and type 0 before its contract is read and before it is
        // attached.
        formFragment.setActivity(this);
        formFragment.setType(0);
        applyFormConfig(formFragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container,formFragment);
        ft.commitAllowingStateLoss();
    }

    private void initViews() {
        topBar = findViewById(R.id.panel_top);

        TextView tvSubmit = findViewById(R.id.tv_submit);

        approverView = findViewById(R.id.approver_view);
        copierView = findViewById(R.id.copier_view);
        dividerView = findViewById(R.id.dividerView);

        approverView.setBtnVisible(showLoadLastBtn);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                if(formFragment != null) {
                    formFragment.onRightBtnClick();
                }
            }
        });


        tvSubmit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onSubmitClick();
            }
        });
    }

    /**
     * Takes the title, picker visibility and picker limit from the fragment, using
     * contract.getType() as the limit. The pickers are configured only when shown; with viewType 1
     * they stay hidden and empty, so steps go out as an empty array.
     */
    private void applyFormConfig(@NonNull WorkflowFragmentContract contract) {
        topBar.setTitle(contract.getTitle());
        type = contract.getViewType();
        int maxImgCount = contract.getType();

        if(type==1){
            approverView.setVisibility(View.GONE);
            copierView.setVisibility(View.GONE);
        }else {

            approverView.setLabelInfo("审批人");
            approverView.setData(1);
            approverView.setMaxImgCount(maxImgCount);
            // Both pickers allow selecting from ALL and are given the current user id.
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
     * An empty form returns silently, and type 0 needs at least one approver.
     */
    private void onSubmitClick() {
        if (formFragment == null || formFragment.isEmpty()) {
            return;
        }

        if ((type == 0) && (approverView.isUserListEmpty())) {
            showErrorToast("请选择审批人！");
            return;
        }

        if (formFragment == null) return;

        showProgress("提交数据中...");
        if (showLoadLastBtn) {
            approverView.cacheUsers();
        }

        // The JSON is built in a Runnable handed to the fragment's postToUi rather than inline, so
        // the values are read when that Runnable runs.
        formFragment.postToUi(new Runnable() {
            @Override
            public void run() {
                submitToServer();
            }
        });
    }

    /**
     * Body shape: params holds the tenant, submitter, department and form_guid (the fragment's
     * table name); data holds the form values; wf holds the process name, ccs and steps.
     */
    private void submitToServer() {
        String bizCaption = formFragment.getBizCaption();
        String formCode = formFragment.getTableName();

        JSONObject root = new JSONObject();
        JSONObject paramsJson = new JSONObject();
        JSONObject wfJson = new JSONObject();


        JSONObject data = formFragment.getValues();

        // The objects are attached before being filled; fastjson stores nested objects by
        // reference, so later puts still reach the body.
        root.put("params", paramsJson);
        root.put("data", data);
        root.put("wf", wfJson);

        paramsJson.put("tenant_id", BaseApplication.getTenantId());
        paramsJson.put("emp_guid", BaseApplication.getCurrentUserId());
        String userName = BaseApplication.getUserName();
        paramsJson.put("emp_name", userName);
        paramsJson.put("dept_guid", deptGuid);
        paramsJson.put("dept_name", deptName);
        paramsJson.put("form_guid", formCode);

        // Without a caption, the process name falls back to the user name plus a suffix; for
        // example, user name A gives A的申请.
        if (!TextUtils.isEmpty(bizCaption)) {
            wfJson.put("process_chinese_name", bizCaption);
        } else {
            wfJson.put("process_chinese_name", userName + "的申请");
        }

        //抄送人
        if (!copierView.isUserListEmpty()) {
            // ccs is added only when a copier exists, and each entry carries a name and a guid.
            JSONArray jsonArray = new JSONArray();
            wfJson.put("ccs", jsonArray);
            for (IMUser user : copierView.getAllUserInfoList()) {
                JSONObject userJson = new JSONObject();
                jsonArray.add(userJson);
                userJson.put("name", user.getName());
                userJson.put("guid", user.getGuid());
            }
        }

        //审核人
        JSONArray jsonArray = new JSONArray();
        // steps is always present, with one actorId and actorName entry per approver in list
        // order.
        wfJson.put("steps", jsonArray);
        for (IMUser user : approverView.getAllUserInfoList()) {
            JSONObject userJson = new JSONObject();
            jsonArray.add(userJson);
            userJson.put("actorId", user.getGuid());
            userJson.put("actorName", user.getName());
        }

        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // On success the screen closes without setting a result.
                showWarningToast("上报成功");
                finishWithAnimation();
            }
        });

        List<File> files = formFragment.getPhotoFiles();

        // Photos are sent with the body, tagged as FILETYPE_H5FORM.
        NetWorkMgr.INSTANCE.execCloudInterface(
                "data-service/h5-form/biz/insert-custom-with-wf", root, files, FilePostMgr.FILETYPE_H5FORM, parser);
    }


    @Override
    public void finishWithAnimation() {
        if (formFragment != null) {
            formFragment.clear();
        }
        super.finishWithAnimation();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == approverView.getViewId()) {
                approverView.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == copierView.getViewId()) {
                copierView.handleActivityResult(requestCode, resultCode, data);
            } else if (formFragment != null) {
                formFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and stored settings come before initViews, which reads showLoadLastBtn.
        setContentView(R.layout.activity_approve_start_old);

        context = this;

        deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        deptName = DbEditor.INSTANCE.getString("deptName", "");

        JSONObject cfgInfo = DbEditor.INSTANCE.getJson("workflow_cfginfo");
        if (cfgInfo != null) {
            showLoadLastBtn = cfgInfo.getBooleanValue("showLoadLastBtn");
        }

        initViews();
        initFormFragment();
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
}
