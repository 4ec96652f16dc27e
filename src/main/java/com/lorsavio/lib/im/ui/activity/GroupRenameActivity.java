/*
 * Shows a dialog-style screen whose edit box is prefilled with the current group name, and on
 * confirm sends a rename request through imClient, returning the new name under RESULT_GROUPNAME
 * with RESULT_OK on success. onCreate reads the group data and the logged-in mobile before
 * setupViews wires the buttons. The two group callbacks below flip the shared isMember flag for
 * this conversation, and the confirm handler checks that flag before anything else. Cancel aborts
 * tagged requests, and finishWithAnimation detaches the screen from messageHandler and
 * activityManager.
 */
package com.lorsavio.lib.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.StringUtils;

public class GroupRenameActivity extends IMBaseActivity {
    /**
     * 群组ID
     */
    private String groupId;
    /**
     * 群组名称
     */
    private String groupName;
    /**
     * 会话ID
     */
    private String conversationId;
    /**
     * 当前登录的手机号
     */
    private String userMobile;
    /**
     * 当前登录用户是否还是成员
     */
    private boolean isMember = true;

    /**
     * Needs the alert_dialog layout set first, so onCreate calls it only after setContentView and
     * after groupName is read.
     */
    private void setupViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        final EditText et = findViewById(R.id.clear_days);
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvConfirm = findViewById(R.id.tv_confirm);
        tvTitle.setText("群聊名称");
        if(groupName!=null) {
            et.setText(groupName);
            // Moves the cursor to the end of the prefilled text, e.g. a 6-character name puts it
            // at 6; an empty name leaves the cursor alone.
            int len =et.getText().length();
            if(len>0)
                et.setSelection(len);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels every request whose tag is in getTags, including a rename still in
                // flight, before closing.
                OkHttpMgr.getInstance().cancelTag(getTags());
                finishWithAnimation();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: membership, empty input, unchanged name, length. Empty
                // or unchanged input closes without a request and without setting a result.
                if(!GroupRenameActivity.this.isMember){
                    CommonTools.showToast(GroupRenameActivity.this,"你已被移出群聊！",2);
                    finishWithAnimation();
                    return;
                }
                final String name = et.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    finishWithAnimation();
                    return;
                }
                if(name.equals(groupName)){
                    finishWithAnimation();
                    return;
                }
                // Length is counted after trimming, in Java chars: 20 passes, 21 shows a toast and
                // keeps the dialog open for editing.
                if(name.length()>20){
                    CommonTools.showToast(GroupRenameActivity.this,"群聊名称过长！",2);
                    return;
                }
                showProgress("正在保存...");
                NetResultParser netParser = new NetResultParser(GroupRenameActivity.this);
                // Only the success path sets a result; no failure callback is set here, so on
                // failure the screen stays open.
                netParser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String jResult) {
                        Intent data = new Intent();
                        data.putExtra("RESULT_GROUPNAME", name);
                        setResult(RESULT_OK, data);
                        finishWithAnimation();
                    }
                });
                // 请求标记，取消时按标记取消请求
                String tag = StringUtils.generateGuid();
                // The tag is registered before the request is sent, so the cancel button can find
                // and cancel it.
                GroupRenameActivity.this.getTags().add(tag);
                GroupRenameActivity.this.imClient.renameGroup(GroupRenameActivity.this,groupId,name,netParser,tag);
            }
        });
    }

    @Override
    public void finishWithAnimation() {
        // Stops the group callbacks from arriving and removes this screen from the activity stack
        // before the real finish.
        if(messageHandler!=null)
            messageHandler.removeListener(this);
        activityManager.popOneActivity(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        // The stored mobile, defaulting to "", is how the callbacks below recognise the logged-in
        // user.
        userMobile = DbEditor.INSTANCE.getString("mobile","");
        groupId = getIntent().getStringExtra("EXTRA_GROUPID");
        groupName = getIntent().getStringExtra("EXTRA_GROUPNAME");
        conversationId = getIntent().getStringExtra("conversationId");
        setupViews();
    }

    @Override
    public void onGroupCreated(IMUserGroup group) {
        logDebug( "onReceiveRemoveGroupMemberMessage");
        // Only events for this conversation count: a matching link user mobile clears isMember, so
        // a later confirm shows a toast and closes instead.
        if(conversationId.equals(group.getConversationId()))
            if(isMember) {
                if(group.getLinkUser().getMobile().equals(userMobile))
                    isMember = false;
            }
    }

    @Override
    public void onGroupDismissed(IMUserGroup group) {
        logDebug( "onReceiveAddGroupMembersMessage");
        // Sets isMember back only if the user looked up by mobile is in the event's member list;
        // contains depends on IMUser equality.
        if(conversationId.equals(group.getConversationId()))
            if(!isMember) {
                IMUser user = ImUserHelper.getUserByMobile(userMobile);
                if (group.getLinkMembers().contains(user))
                    isMember = true;
            }
    }
}
