/*
 * Shows one workflow approval: the business form on top, the history of approval steps below it
 * and, when allowed, agree and reject buttons with a remark box. A caller opens it for result
 * through one of the start methods, which pass the task, business and process ids plus a way to
 * build the form. onCreate reads these extras, binds the views, installs the form fragment and
 * fetches the step history. The step response decides whether the approval controls appear. A
 * submit posts the decision, marks the linked notification as approved when a message id was
 * given, and finishes with result code 1000.
 */
package com.lorsavio.workflow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.domain.TaskStepInfo;
import com.lorsavio.workflow.fragment.FragmentRegistry;
import com.lorsavio.workflow.fragment.WFDFormFragment;
import com.lorsavio.workflow.fragment.WorkflowFragment;
import com.lorsavio.workflow.view.RemarkView;

import java.util.ArrayList;
import java.util.List;

public class ApproveDetailActivity extends BaseActivity implements FormContainer {
    private RecyclerView stepList;
    private LinearLayout agreeLayout;
    private RemarkView remarkView;
    private NestedScrollView scrollView;
    private WorkflowFragment formFragment;
    /**
     * Backing list of stepAdapter; loadSteps adds to it, and bindStepView reads its size to find
     * the last row.
     */
    private List<TaskStepInfo> steps = new ArrayList<>();
    private String taskId;
    private String businessId;
    private String rootProcessInstanceId;
    /**
     * Read from the msgId extra; when it is not null, a successful submit marks that notification
     * as approved.
     */
    private String msgId;
    /**
     * EXTRA_TYPE from the intent, or 0 if it is absent; only the value 1 lets the approval
     * controls appear.
     */
    private int type;
    private Context context;
    private String serverUrl;

    /**
     * When set, a back action removes this fragment instead of closing the screen.
     */
    private Fragment currentFragment;

    private com.zhy.adapter.recyclerview.CommonAdapter<TaskStepInfo> stepAdapter;

    /**
     * Fills one row of the step timeline. Row 0 is the initiator, with the creation time and no
     * remark or state; later rows are approvers, with opinion, end time and state. Dates arrive as
     * epoch-millisecond strings and are formatted as yyyy-MM-dd HH:mm:ss; a null date leaves the
     * text after the label empty.
     */
    private void bindStepView(com.zhy.adapter.recyclerview.base.ViewHolder holder, final TaskStepInfo stepInfo, int pos) {
        TextView nameTv = (TextView) holder.getView(R.id.tv_name);
        TextView remarkTv = (TextView) holder.getView(R.id.tv_remark);
        TextView timeTv = (TextView) holder.getView(R.id.tv_time);
        TextView stateTv = (TextView) holder.getView(R.id.tv_state);
        ImageView img1 = (ImageView) holder.getView(R.id.image1);
        ImageView img2 = (ImageView) holder.getView(R.id.image2);
        ImageView img3=(ImageView)holder.getView(R.id.img_status);

        // The first step is the initiator, the following ones are approvers
        if(pos==0)
        {
            img1.setVisibility(View.INVISIBLE);
            nameTv.setText("发起人："+stepInfo.getAssigneeName());
            remarkTv.setVisibility(View.GONE);
            String createDate=stepInfo.getCreateDate();
            String createDate_str="";
            if(createDate!=null){
                long l= NumberUtil.parseLong(createDate);
                createDate_str=DateUtil.formatMillis(l,"yyyy-MM-dd HH:mm:ss");
            }
            timeTv.setText("发起时间："+createDate_str);
            stateTv.setVisibility(View.GONE);
            stateTv.setText(stepInfo.getState());
        }else{
            img1.setVisibility(View.VISIBLE);
            nameTv.setText("审批人："+stepInfo.getAssigneeName());
            String opinion=TextUtils.isEmpty(stepInfo.getOpinion())?"":stepInfo.getOpinion();
            remarkTv.setText("备注："+opinion);
            String endDate=stepInfo.getEndDate();
            String endDate_str="";
            if(endDate!=null){
                long l= NumberUtil.parseLong(endDate);
                endDate_str=DateUtil.formatMillis(l,"yyyy-MM-dd HH:mm:ss");
            }
            timeTv.setText("审批时间："+endDate_str);
            stateTv.setVisibility(View.VISIBLE);
            stateTv.setText(stepInfo.getState());
        }
        // The last row gets the blue circle and hides img2, and every other row gets the green
        // circle; with 3 steps only pos 2 is marked this way. Since img1 is hidden only on row 0,
        // a list with one step hides both.
        if(pos==steps.size()-1)
        {
            img3.setImageResource(R.drawable.ic_flow_blue_circle);
            img2.setVisibility(View.INVISIBLE);
        }else{
            img3.setImageResource(R.drawable.ic_flow_green_circle);
            img2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the screen with a form key that FragmentRegistry turns into a ready form fragment; no
     * param extra is set because the key path never reads it.
     */
    public static void startWithKey(Activity act, String formKey, String businessId, String taskId, String rootProcessInstanceId, int type, int code) {
        Intent intent=new Intent(act,ApproveDetailActivity.class);
        intent.putExtra("EXTRA_KEY",formKey);
        intent.putExtra("businessId",businessId);
        intent.putExtra("taskId",taskId);
        intent.putExtra("rootProcessInstanceId",rootProcessInstanceId);
        intent.putExtra("EXTRA_TYPE",type);
        act.startActivityForResult(intent,code);
    }

    /**
     * Opens the screen with param 2, so the WFD form is built from the file path given in
     * EXTRA_DATA.
     */
    public static void startWithAssetPath(Activity act, String formCode, String businessId, String taskId, String rootProcessInstanceId, int type, int code,String filePath) {
        Intent intent=new Intent(act,ApproveDetailActivity.class);
        intent.putExtra("businessId",businessId);
        intent.putExtra("taskId",taskId);
        intent.putExtra("rootProcessInstanceId",rootProcessInstanceId);
        intent.putExtra("EXTRA_TYPE",type);
        intent.putExtra("param", 2);
        intent.putExtra("EXTRA_FORMCODE",formCode);
        intent.putExtra("EXTRA_DATA", filePath);
        act.startActivityForResult(intent,code);
    }

    /**
     * Opens the screen with param 3, so the WFD form gets only its form code, with neither a
     * creator nor a file path.
     */
    public static void startWithFormCode(Activity act, String formCode, String businessId, String taskId, String rootProcessInstanceId, int type, int code) {
        Intent intent=new Intent(act,ApproveDetailActivity.class);
        intent.putExtra("businessId",businessId);
        intent.putExtra("taskId",taskId);
        intent.putExtra("rootProcessInstanceId",rootProcessInstanceId);
        intent.putExtra("EXTRA_TYPE",type);
        intent.putExtra("param", 3);
        intent.putExtra("EXTRA_FORMCODE",formCode);
        act.startActivityForResult(intent,code);
    }

    /**
     * Opens the screen with param 1; the creator is sent as a serializable extra and read back by
     * initFormFragment.
     */
    public static void startWithCreator(Activity act, String formCode, String businessId, String taskId, String rootProcessInstanceId, int type, int code,ICreateForm creator) {
        Intent intent=new Intent(act,ApproveDetailActivity.class);
        intent.putExtra("businessId",businessId);
        intent.putExtra("taskId",taskId);
        intent.putExtra("rootProcessInstanceId",rootProcessInstanceId);
        intent.putExtra("EXTRA_TYPE",type);
        intent.putExtra("param",1);
        intent.putExtra("EXTRA_FORMCODE",formCode);
        intent.putExtra("EXTRA_DATA",creator);
        act.startActivityForResult(intent,code);
    }

    /**
     * Fetches the step history of the root process instance and adds it to steps without clearing
     * first, which matches the single call from onCreate.
     */
    private void loadSteps()
    {
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setKeepProgress(true);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // An empty body leaves the approval controls in the GONE state set by initViews.
                if(TextUtils.isEmpty(result)) return;
                List<TaskStepInfo> stepInfos=JSON.parseArray(result,TaskStepInfo.class);
                if(stepInfos!=null)
                {
                    steps.addAll(stepInfos);
                    stepAdapter.notifyDataSetChanged();
                }

                // Approval buttons only show when the last step is this task and still pending
                boolean show=false;
                // For example, with type 1, this screen's taskId equal to the last step's taskId
                // and that step in state 已创建, both controls become visible; any other type, an
                // empty list or a different last task hides them.
                if(type==1&&stepInfos!=null&&!stepInfos.isEmpty())
                {
                    TaskStepInfo stepInfo=stepInfos.get(stepInfos.size()-1);
                    String id=stepInfo.getTaskId();
                    if(taskId!=null&&taskId.equals(id))
                    {
                        show="已创建".equals(stepInfo.getState());
                    }
                }
                if(show)
                {
                    agreeLayout.setVisibility(View.VISIBLE);
                    remarkView.setVisibility(View.VISIBLE);
                }else
                {
                    agreeLayout.setVisibility(View.GONE);
                    remarkView.setVisibility(View.GONE);
                }
            }
        });
        NetPostMgr.INSTANCE.execCloudInterface(serverUrl,"workflow-service2/wf/process_detail?rootProcessInstanceId="+rootProcessInstanceId,false,false,netResultParser);
    }

    /**
     * Chooses the form fragment. A non-empty EXTRA_KEY goes through FragmentRegistry; otherwise a
     * WFDFormFragment is built from EXTRA_FORMCODE and the param flag, which defaults to 1 when
     * absent. Flag 1 supplies a creator, flag 2 a file path, and any other value only the form
     * code.
     */
    private void initFormFragment()
    {
        String formId = getIntent().getStringExtra("EXTRA_KEY");
        if(TextUtils.isEmpty(formId))
        {
            int flag=getIntent().getIntExtra("param",1);
            String formCode=getIntent().getStringExtra("EXTRA_FORMCODE");
            WFDFormFragment wfdFormFragment=new WFDFormFragment();
            this.formFragment=wfdFormFragment;
            // The form gets the outer scroll view and this activity as its FormContainer.
            wfdFormFragment.setScrollView(scrollView);
            wfdFormFragment.setFormCode(formCode);
            wfdFormFragment.setFormContainer(this);
            if(flag==1)
            {
                ICreateForm creator = (ICreateForm) getIntent().getSerializableExtra("EXTRA_DATA");
                wfdFormFragment.setFormCreator(creator);
            }else if(flag==2)
            {
                String assetPath = getIntent().getStringExtra("EXTRA_DATA");
                wfdFormFragment.setAssetPath(assetPath);
            }
        }else {
            this.formFragment = FragmentRegistry.createFragment(formId);
        }
        // When the registry gives null, the screen shows no form, but the steps still load.
        if(this.formFragment!=null)
        {
            // Every form here is set to type 1 and bound to the business id before it replaces the
            // contents of the container.
            this.formFragment.setType(1);
            WorkflowFragment fragment =this.formFragment;
            fragment.setBusinessId(businessId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }

    private void initViews() {
        TopBar topBar = (TopBar) this.findViewById(R.id.panel_top);
        agreeLayout = (LinearLayout) findViewById(R.id.layout_agress);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        remarkView=(RemarkView)findViewById(R.id.panel_remark);
        stepList = (RecyclerView) findViewById(R.id.panel_recyclerView);
        agreeLayout.setVisibility(View.GONE);
        remarkView.setVisibility(View.GONE);
        stepList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });
        stepAdapter = new com.zhy.adapter.recyclerview.CommonAdapter<TaskStepInfo>(this, R.layout.list_item_approve_detail, steps) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, TaskStepInfo item, int pos) {
                bindStepView(holder, item, pos);
            }
        };
        stepList.setAdapter(stepAdapter);
        TextView tvDisAgree = (TextView) findViewById(R.id.tv_disagree);
        tvDisAgree.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submitApproval(false);
            }
        });
        TextView tvAgree = (TextView) findViewById(R.id.tv_agress);
        tvAgree.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submitApproval(true);
            }
        });
    }

    /**
     * Posts the decision for this task: agree goes to complete_task and reject goes to
     * withdraw_task. Both send the same body of task id, the current user guid from DbEditor
     * (empty when unset), an empty type and the remark text. On success the server's text is shown
     * as a toast, and the screen closes with result code 1000 for the caller's onActivityResult.
     */
    private void submitApproval(boolean result)
    {
        showProgress("更新数据中...");
        String userGuid = DbEditor.INSTANCE.getString("userGuid","");
        JSONObject object = new JSONObject();
        try {
            object.put("taskId", taskId);   // 任务Id
            object.put("userId", userGuid);
            object.put("type", "");
            object.put("note", remarkView.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                if(msgId!=null)
                {
                    NotificationsInfo.turnState(msgId,"已审批");
                }
                CommonTools.showWarningToast(context,result);
                setResult(1000);
                finishWithAnimation();
            }
        });
        if(result)
        {
            NetWorkMgr.INSTANCE.execCloudInterface(serverUrl,"workflow-service2/wf/complete_task",object,netResultParser);
        }else{

            NetWorkMgr.INSTANCE.execCloudInterface(serverUrl,"workflow-service2/wf/withdraw_task",object,netResultParser);
        }
    }

    /**
     * Clears currentFragment before the removal, and commits allowing state loss so the removal
     * can still run after the activity state has been saved.
     */
    public void removeFragment(Fragment fragment)
    {
        this.currentFragment=null;
        FragmentTransaction transaction=this.getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void finishWithAnimation() {
        if(currentFragment!=null)
        {
            this.removeFragment(currentFragment);
        }else{
            super.finishWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_detail);
        // Kept for the toast shown in the callback of submitApproval.
        context = this;
        serverUrl= NetConfig.getServerUrl();
        type = getIntent().getIntExtra("EXTRA_TYPE", 0);
        taskId=getIntent().getStringExtra("taskId");
        businessId=getIntent().getStringExtra("businessId");
        rootProcessInstanceId=getIntent().getStringExtra("rootProcessInstanceId");
        msgId=getIntent().getStringExtra("msgId");
        // Order matters: initViews creates the scroll view, the adapter and the approval views
        // that initFormFragment and the loadSteps callback use.
        initViews();
        initFormFragment();
        loadSteps();
    }
}
