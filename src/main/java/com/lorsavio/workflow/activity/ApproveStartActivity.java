/*
 * Collects a workflow form together with chosen approvers and copiers, and submits them as one
 * request. A caller starts it through launch, which packs the title, mode, data bundle and picker
 * limit into the intent. onCreate reads these back, builds the top bar and the two user pickers,
 * then places a form fragment in the container. On submit, the form values and a workflow object
 * built from the pickers go to one of two endpoints, chosen by whether a form code is held. Picker
 * results come back through onActivityResult and are routed to the view or fragment that matches.
 */
package com.lorsavio.workflow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.fragment.FragmentRegistry;
import com.lorsavio.workflow.fragment.WFFormFragment;
import com.lorsavio.workflow.fragment.WorkflowFragment;
import com.lorsavio.workflow.view.UserOperateView;

import java.io.File;
import java.util.List;

public class ApproveStartActivity extends BaseActivity implements FormContainer {

    /**
     * Picker for approvers; its user ids and names become the workflow steps, and with type 0 at
     * least one approver is required before submit.
     */
    private UserOperateView approverView;
    /**
     * Picker for copiers; its ids are sent as cc only when it holds at least one user.
     */
    private UserOperateView copierView;
    /**
     * Form shown in R.id.container; it supplies the values, photos and workflow keys for
     * submission. It is null when the registry returns nothing for the given key, and then submit
     * does nothing.
     */
    private WorkflowFragment formFragment;
    /**
     * When non-null, back and cancel remove this fragment instead of closing the screen, and it
     * receives activity results before the form does.
     */
    private Fragment currentFragment;
    private String title;
    private String rightText;
    private String selectType;
    private int maxImgCount;
    /**
     * A value of 1 hides both pickers and 0 makes an approver mandatory; it is read from
     * EXTRA_TYPE with 0 as the default.
     */
    private int type;
    /**
     * Department id from local storage, sent with form-code submissions; it is an empty string
     * when nothing is stored.
     */
    private String deptGuid;

    private Context context;
    private DataInfo dataInfo;
    /**
     * Non-null only on the WFFormFragment path, where it decides which endpoint submitForm uses.
     */
    private String formCode;

    /**
     * Comes from the stored workflow config; it shows the approver picker's load-last button and
     * makes submit cache the chosen approvers.
     */
    private boolean showLoadLastBtn;
    private NestedScrollView scrollView;

    /**
     * Starts the screen for a WFFormFragment form. param is fixed at 3, so initFormFragment takes
     * neither the creator branch nor the asset branch, and the form is driven by formCode and
     * baseValue alone. A null requestCode starts the screen without expecting a result; otherwise
     * the caller receives RESULT_OK with isSteps after a successful submit.
     */
    public static void launch(Activity context, String title , DataInfo dataInfo, int type, UserSelectActivity.SelectType selectType, int maxImgCount, Integer requestCode, String formCode, JSONObject baseValue)
    {
        Intent intent = new Intent(context,ApproveStartActivity.class);
        fillIntentExtras(intent,title,dataInfo,type,selectType,maxImgCount);

        intent.putExtra("param",3);
        intent.putExtra("EXTRA_FORMCODE",formCode);
        // baseValue travels as a JSON string and is parsed back in initFormFragment; when it is
        // absent, the form gets a null base value.
        if (baseValue!=null)
            intent.putExtra("EXTRA_VALUE",baseValue.toJSONString());
        if (requestCode==null)
            context.startActivity(intent);
        else
            context.startActivityForResult(intent,requestCode);
    }

    /**
     * Writes the extras that onCreate reads. The select type is passed by its enum name because
     * the pickers take it as a string.
     */
    private static void fillIntentExtras(Intent intent,String title , DataInfo dataInfo, int type, UserSelectActivity.SelectType selectType, int maxImgCount) {
        intent.putExtra("EXTRA_TITLE",title);
        intent.putExtra("EXTRA_TYPE",type);
        if (dataInfo !=null) {
            intent.putExtra("EXTRA_BUNDLE", dataInfo);
        }
        if (selectType!=null) {
            intent.putExtra("selectType", selectType.name());
        }

        // Keeps the picker limit at 1 or more: for example, 0 or -3 is stored as 1, while 5 stays
        // 5.
        if (maxImgCount>0)
            intent.putExtra("EXTRA_MAXCOUNT_APPROVER",maxImgCount);
        else
            intent.putExtra("EXTRA_MAXCOUNT_APPROVER",1);
    }



    /**
     * Chooses the form fragment from the intent. With no EXTRA_KEY, a WFFormFragment is built and
     * fed either a serialized creator (param 1) or a form definition read from an asset path
     * (param 2). With a key, the fragment comes from FragmentRegistry and formCode is cleared, so
     * submission goes by table name. This must run after initViews, because scrollView is handed
     * to the fragment.
     */
    private void initFormFragment(){
        String formType = getIntent().getStringExtra("EXTRA_KEY");
        boolean isOldType = TextUtils.isEmpty(formType);
        if(isOldType){
            String value=getIntent().getStringExtra("EXTRA_VALUE");
            JSONObject baseValue=!TextUtils.isEmpty(value)?JSON.parseObject(value):null;
            int param=getIntent().getIntExtra("param",1);
            formCode=getIntent().getStringExtra("EXTRA_FORMCODE");
            formFragment=new WFFormFragment();
            ((WFFormFragment) formFragment).setScrollView(scrollView);
            ((WFFormFragment) formFragment).setBaseValue(baseValue);
            ((WFFormFragment) formFragment).setFormContainer(this);
            ((WFFormFragment) formFragment).setFormCode(formCode);
            if(param==1){
                ICreateForm ic=(ICreateForm)getIntent().getSerializableExtra("EXTRA_DATA");
                ((WFFormFragment) formFragment).setFormCreator(ic);
            }else if(param==2){
                String formPath=getIntent().getStringExtra("EXTRA_DATA");
                // A null read leaves the fragment without form info instead of failing on parse.
                String fc=FileUtil.readAsset(this,formPath);
                if(fc!=null){
                    FormInfo formInfo=JSON.parseObject(fc, FormInfo.class);
                    ((WFFormFragment) formFragment).setFormInfo(formInfo);
                }
            }
        }else{
            formCode = null;
            formFragment=FragmentRegistry.createFragment(formType);
        }
        if(formFragment !=null){
            // The fragment gets its type and data bundle before it is attached;
            // commitAllowingStateLoss lets the swap go through even after state has been saved.
            formFragment.setType(0);
            formFragment.setDataList(dataInfo);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container,formFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Wires the top bar, the two pickers and the cancel and submit buttons, and keeps scrollView
     * for the form fragment.
     */
    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTitle(TextUtils.isEmpty(title) ? "" : title);
        if(!TextUtils.isEmpty(rightText))
            topBar.setRightText(rightText);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                if(formFragment !=null)
                    formFragment.onRightBtnClick();
            }
        });
        scrollView=(NestedScrollView)findViewById(R.id.scrollView);

        approverView = (UserOperateView) findViewById(R.id.approver_view);
        // The approver and copier pickers share the limit and select type, but each is given its
        // own label and data value, 1 or 2.
        approverView.setLabelInfo("审批人");
        approverView.setData(1);
        approverView.setMaxImgCount(maxImgCount);
        approverView.setSelectType(selectType);

        copierView = (UserOperateView) findViewById(R.id.copier_view);
        copierView.setLabelInfo("抄送人");
        copierView.setData(2);
        copierView.setMaxImgCount(maxImgCount);
        copierView.setSelectType(selectType);

        // The pickers are hidden but still built, so submit can still query them; both are then
        // empty.
        if(type==1){
            approverView.setVisibility(View.GONE);
            copierView.setVisibility(View.GONE);
        }

        approverView.setBtnVisible(showLoadLastBtn);

        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finishWithAnimation();
            }
        });
        TextView tvSubmit = (TextView) findViewById(R.id.tv_submit);
        // Debounced, so a quick double tap cannot start two submissions.
        tvSubmit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                validateAndSubmit();
            }
        });
    }

    /**
     * Stops before any network work when the form reports itself empty, or when type 0 has no
     * approver. Other type values skip the approver check without hiding the pickers.
     */
    private void validateAndSubmit(){
        //表单信息不正确时直接返回，不要再提交到服务器了
        if(formFragment == null || formFragment.isEmpty())
            return;
        if((type==0)&&(approverView.isUserListEmpty())){
            CommonTools.showInfoToast(context,"请选择审批人！");
            return;
        }
        submitForm();
    }

    /**
     * Builds two JSON objects: data from the form, and wf with the submitter, process keys and
     * approver and copier info.
     */
    private void submitForm() {
        showProgress("提交数据中...");

        // Caches the approvers now so the load-last button can offer them next time.
        if(showLoadLastBtn)
            approverView.cacheUsers();

        JSONObject data = formFragment.getValues();

        JSONObject wf = new JSONObject();
        // cc is left out entirely when no copier is chosen.
        if(!copierView.isUserListEmpty()){
            wf.put("cc",copierView.getAllUserId());
        }
        wf.put("bizKey",formFragment.getBizKey());
        wf.put("empGuid",BaseApplication.getCurrentUserId());
        wf.put("empName", BaseApplication.getUserName());
        wf.put("type",formFragment.getWFType());
        wf.put("processKey",formFragment.getProcessKey());
        // Approver ids and names become the workflow steps; this may be empty when type is 1.
        wf.put("steps",approverView.getAllUserIdName());
        wf.put("bizCaption",formFragment.getBizCaption());

        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                Intent intent=new Intent();
                intent.putExtra("isSteps",true);
                // Tells a caller that used startActivityForResult that the steps were submitted.
                setResult(RESULT_OK,intent);
                showWarningToast("上报成功");
                finishWithAnimation();
            }
        });
        parser.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String code, String msg) {
                CommonTools.showInfoToast(context, msg);
            }
        });

        List<File> files = formFragment.getPhotoFiles();
        // Form-code submissions wrap data and wf in one body for the common form endpoint, while
        // registry fragments insert into their own table instead; photos are sent on both paths.
        if(formCode!=null){
            JSONObject json=new JSONObject();
            json.put("tenant_id",BaseApplication.getTenantId());
            json.put("form_guid",formCode);
            json.put("user_guid",BaseApplication.getCurrentUserId());
            json.put("dept_guid",deptGuid);
            json.put("data_json",data);
            json.put("wf_json",wf);
            NetWorkMgr.INSTANCE.submitByFormBody(null, "data-service/comm-form/insert-with-wf",json, files, parser);
        }else
            NetWorkMgr.INSTANCE.execCloudInsertForWorkflow(formFragment.getTableName(), null, data, wf, files, parser);
    }


    @Override
    public void finishWithAnimation() {
        if(currentFragment !=null)
            removeFragment(currentFragment);
        else{
            if(formFragment !=null)
                formFragment.clear();
            super.finishWithAnimation();
        }
    }

    public void removeFragment(Fragment fragment){
        // Cleared before the removal so that the next back press closes the screen.
        currentFragment =null;//将当前的fragment置空
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == approverView.getViewId()){
                approverView.handleActivityResult(requestCode,resultCode,data);
            }else if(requestCode == copierView.getViewId()){
                copierView.handleActivityResult(requestCode,resultCode,data);
            }else if(currentFragment !=null){
                currentFragment.onActivityResult(requestCode,resultCode,data);
            }else if(formFragment != null){
                formFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras and stored settings are read before initViews, which uses title, type,
        // maxImgCount, selectType and showLoadLastBtn; the form fragment comes last because it
        // needs scrollView.
        setContentView(R.layout.activity_approve_start);
        context = this;
        title = getIntent().getStringExtra("EXTRA_TITLE");
        rightText=getIntent().getStringExtra("EXTRA_RIGHT_TEXT");
        type = getIntent().getIntExtra("EXTRA_TYPE",0);
        // The default of 1 matches the minimum that launch enforces.
        maxImgCount = getIntent().getIntExtra("EXTRA_MAXCOUNT_APPROVER",1);
        selectType = getIntent().getStringExtra("selectType");
        dataInfo = (DataInfo)getIntent().getParcelableExtra("EXTRA_BUNDLE");

        deptGuid = DbEditor.INSTANCE.getString("deptGuid","");
        JSONObject cfgInfo = DbEditor.INSTANCE.getJson("workflow_cfginfo");
        if(cfgInfo!=null)
            showLoadLastBtn = cfgInfo.getBooleanValue("showLoadLastBtn");

        initViews();
        initFormFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The form is also cleared here, so a screen destroyed without going through
        // finishWithAnimation still clears it.
        if(formFragment !=null)
            formFragment.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
