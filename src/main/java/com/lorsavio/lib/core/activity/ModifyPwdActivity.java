/*
 * Lets the user change their password by entering the old password, a new one and a confirmation,
 * checks them in a fixed order, then submits through one of three paths. An optional
 * IModifyPwdListener, read from the launching Intent's "param" extra, takes over the format check
 * and the submission when present. Without a listener, the mode from ProjectUtil.isPassing()
 * chooses between a JSON post and a cloud URL call. The old password is compared with the "pwd"
 * value in DbEditor, and both built-in paths write the new password back there on success.
 * onCreate must set listener and cloudMode before initViews, since the view setup reads both.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.FormEditTextView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.handle.CommonRequest;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 修改密码界面
 */
public class ModifyPwdActivity extends BaseActivity {
    private FormEditTextView oldPwdView;
    private FormEditTextView newPwdView;
    private FormEditTextView checkPwdView;

    //是否云模式，默认是本地模式
    private boolean cloudMode;
    /**
     * Null when the caller passed no "param" extra; null selects the built-in format check and
     * submit paths.
     */
    private IModifyPwdListener listener;

    private void initViews() {
        TopBar topBar=findViewById(R.id.panel_top);
        TextView submitView=findViewById(R.id.modify_submit);
        View checkLabelView=findViewById(R.id.checkLabelView);
        oldPwdView=findViewById(R.id.oldPwdView);
        newPwdView=findViewById(R.id.newPwdView);
        checkPwdView=findViewById(R.id.checkPwdView);

        topBar.setTitle("修改密码");

        oldPwdView.setLabel("旧密码");
        oldPwdView.setPasswordInput();

        newPwdView.setLabel("新密码");
        newPwdView.setPasswordInput();

        checkPwdView.setLabel("确认密码");
        checkPwdView.setPasswordInput();
        checkPwdView.setDividerViewVisible(false);

        // The confirmation label is hidden when a listener says so; with no listener, or one that
        // returns true, cloud mode alone decides.
        if(listener!=null&&!listener.showCheckLabelView()){
            checkLabelView.setVisibility(View.GONE);
        }else {
            if(cloudMode){
                checkLabelView.setVisibility(View.GONE);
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

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonTools.hideSoftInput(ModifyPwdActivity.this);
                String oldPsw=oldPwdView.getContent();
                final String newPsw=newPwdView.getContent();
                String checkPsw=checkPwdView.getContent();

                if(StringUtils.isEmpty(oldPsw)){
                    showErrorToast("旧密码不能为空！");
                }
                else if(StringUtils.isEmpty(newPsw)){
                    showErrorToast("新密码不能为空！");
                }else{
                    // A listener's checkPwd replaces the built-in format rule entirely, and no
                    // toast is shown here when it returns false. Without a listener, only local
                    // mode applies CommonRequest.checkPassword.
                    if(listener!=null){
                        if(!listener.checkPwd(ModifyPwdActivity.this,newPsw)){
                            return;
                        }
                    }else{
                        if(!cloudMode){
                            //本地业务才检验
                            if(!CommonRequest.checkPassword(newPsw)){
                                showErrorToast("密码格式为6至20位字母与数字的组合，区分大小写！");
                                return;
                            }
                        }
                    }
                    // These checks run in order and stop at the first failure: confirmation
                    // present, confirmation matches, old password equals the stored "pwd"
                    // (compared with "" when nothing is stored), new password differs from the
                    // old.
                    if(StringUtils.isEmpty(checkPsw)){
                        showErrorToast("再次输入的新密码不能为空！");
                    }else if(!newPsw.equals(checkPsw)){
                        showErrorToast("两次输入的新密码不相同，请重新输入！");
                    }else if(!oldPsw.equals(DbEditor.INSTANCE.getString("pwd",""))) {
                        showErrorToast("旧密码不正确，请重新输入！");
                    }else if(oldPsw.equals(newPsw)){
                        showErrorToast("新设置的密码不能与旧密码相同！");
                    }else{
                        // A listener's submit replaces both network paths, so the stored "pwd" is
                        // not updated by this class in that case.
                        if(listener!=null){
                            listener.submit(ModifyPwdActivity.this,oldPsw,newPsw);
                        }else{
                            if(cloudMode){
                                submitPwdByCloud(oldPsw,newPsw);
                            }else{
                                submitPwdByJson(oldPsw,newPsw);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Posts the stored "userGuid", both passwords and the current time in milliseconds as JSON
     * text to "modify_pwd". Only on the success callback does it save the new password with
     * putPromptly and close the screen.
     */
    private void submitPwdByJson(String oldPwd, final String newPwd){
        showProgress("数据上报中...");
        NetResultParser parser=new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultObject) {
                DbEditor.INSTANCE.putPromptly("pwd", newPwd);
                showWarningToast("密码修改成功！");
                finishWithAnimation();
            }
        });
        JSONObject params=new JSONObject();
        params.put("guid", DbEditor.INSTANCE.getString("userGuid",""));
        params.put("oldPwd", oldPwd);
        params.put("newPwd", newPwd);
        params.put("timestamp", new Date().getTime()+"");
        String postJson= JSON.toJSONString(params);
        NetWorkMgr.INSTANCE.postJson("mobi2","modify_pwd",postJson, parser,null,true);
    }


    private void submitPwdByCloud(String oldPwd,final String newPwd){
        showProgress("数据上报中...");
        NetResultParser parser=new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultObject) {
                // Stores the new password and clears "hold_pwd" and "hold_login"; the commit after
                // the three puts writes them together.
                DbEditor.INSTANCE.put("pwd",newPwd);
                DbEditor.INSTANCE.put("hold_pwd",false);
                DbEditor.INSTANCE.put("hold_login",false);
                DbEditor.INSTANCE.commit();
                showWarningToast("密码修改成功！");
                finishWithAnimation();
            }
        });
        // The passwords go in the query string, each passed through StringUtils.encode, along with
        // the current user id.
        String urlAddress = "pssing-biz/v3/modify-pwd?emp_id="  +
                BaseApplication.getCurrentUserId() +"&old_pwd=" + StringUtils.encode(oldPwd) + "&new_pwd=" + StringUtils.encode(newPwd);
        NetWorkMgr.INSTANCE.execCloudInterface(urlAddress,true,parser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd_activity);

        Intent intent=getIntent();
        // A missing extra gives null; an extra of another Serializable type would throw
        // ClassCastException at this cast.
        listener= (IModifyPwdListener) intent.getSerializableExtra("param");
        cloudMode= ProjectUtil.isPassing();
        initViews();
    }

    /**
     * Serializable so that an implementation can be carried in the Intent extra.
     */
    public interface IModifyPwdListener extends Serializable {
        boolean showCheckLabelView();
        boolean checkPwd(BaseActivity activity, String newPwd);
        void submit(BaseActivity activity, String oldPwd, String newPwd);
    }

}
