/*
 * Shows a person's profile looked up by mobile number and offers a phone call and a one-to-one
 * chat. onCreate reads the mobile, a no-send flag and a fallback display name. When no mobile is
 * given it uses the number stored under "mobile" and turns sending off. It then looks up the local
 * user record before bindViews fills the screen. The send button reuses the conversation stored
 * for the number, or inserts a new one, and then opens ChatActivity.
 */
package com.lorsavio.lib.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.utils.PushTypeHelper;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.utils.StringUtils;

/**
 * 个人基本界面的信息类
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    private String phoneNumber;//电话号码
    private boolean noSend;
    private String displayName;
    private IMUser user;
    /**
     * The extra keys "mobile", "NO_SEND" and "param" must match the ones onCreate reads.
     */
    public static void start(Activity activity, String mobile, boolean noSend, String displayName){
        Intent intent=new Intent(activity,UserInfoActivity.class);
        intent.putExtra("mobile",mobile);
        intent.putExtra("NO_SEND",noSend);
        intent.putExtra("param",displayName);
        activity.startActivity(intent);
    }

    private void bindViews(){
        TextView userName=(TextView)findViewById(R.id.userinfo_name);
        TextView userPosition=(TextView)findViewById(R.id.user_bm);
        TextView phone=(TextView)findViewById(R.id.user_phone);
        TextView role=(TextView)findViewById(R.id.user_role);
        CommonImageView icon=(CommonImageView)findViewById(R.id.user_icn);
        ImageView call=(ImageView)findViewById(R.id.call);
        View sendMessage=findViewById(R.id.send_messge);
        View panelContact = findViewById(R.id.panel_contact);
        View divider = findViewById(R.id.contactDivider);
        View panelRole = findViewById(R.id.panel_role);
        View roleDivider = findViewById(R.id.roleDivider);
        // 设置点击事件
        sendMessage.setOnClickListener(this);
        // The send entry is hidden when noSend is set or when HTML push is enabled; either
        // condition alone is enough.
        if (noSend) {
            sendMessage.setVisibility(View.GONE);
        }

        if (PushTypeHelper.isHtmlPushEnabled()) {
            sendMessage.setVisibility(View.GONE);
        }

        phone.setText(phoneNumber);
        // Hiding the mobile hides the call button, the contact panel and its divider. The number
        // is still written into the phone text view above.
        if (ProjectUtil.shouldHideMobile()) {
            call.setVisibility(View.GONE);
            panelContact.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Debounced so a double tap opens only one confirmation, and the number is dialled only
        // after the user confirms.
        call.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                AbstractBasicActivity.showConfirmDialog(view.getContext(), "提示",
                        "要给" + phoneNumber + "打电话么？", new Runnable() {
                        @Override
                        public void run() {
                                FileOpenUtils.callPhone(UserInfoActivity.this, phoneNumber);
                        }
                    });
            }
        });
        icon.setCircularImage(true);
        if(this.user != null) {
            // When the stored config's deptShowMode is "multi_3level", the three-level department
            // path is shown from the user's deptGuid. A missing config or any other mode shows the
            // plain department name.
            JSONObject cfg = DbEditor.INSTANCE.getJson("emplist_cfginfo");
            String mode = cfg == null ? null : cfg.getString("deptShowMode");
            if ("multi_3level".equals(mode)) {
                userPosition.setText(DepartmentInfo.getDeptPathBy3Level(this.user.getDeptGuid()));
            } else {
                userPosition.setText(this.user.getDeptName());
            }
            userName.setText(this.user.getName());
            icon.setPlaceholderText(this.user.getName(), phoneNumber);
            icon.loadUserIcon(this.user);

            // 设置用户角色
            String roleName = this.user.getRole_name();
            // An empty or null role hides both the role row and its divider.
            if (TextUtils.isEmpty(roleName)) {
                panelRole.setVisibility(View.GONE);
                roleDivider.setVisibility(View.GONE);
            } else {
                role.setText(roleName);
            }
        } else {
            // With no local record, the passed display name is shown (null if it was not
            // supplied), the icon loads with a null source, and the role row is hidden.
            userName.setText(displayName);
            icon.loadImage(null);
            panelRole.setVisibility(View.GONE);
            roleDivider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_userself_info);
        // 初始化可变参数
        noSend = getIntent().getBooleanExtra("NO_SEND", false);
        phoneNumber = getIntent().getStringExtra("mobile");
        displayName = getIntent().getStringExtra("param");
        // A null or empty mobile falls back to the stored number, or "" if none is stored. Sending
        // is then forced off whatever NO_SEND said.
        if(TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = DbEditor.INSTANCE.getString("mobile", "");
            noSend = true;
        }
        // The user is looked up before bindViews because bindViews chooses between the
        // record-based and fallback layouts.
        this.user = IMUser.getUser(phoneNumber);
        bindViews();

    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setTransparentStatusBar(this, findViewById(R.id.activity_user_info_panel_layout));
    }

    public void onBack(View view) {
        finishWithAnimation();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(android.view.View view) {
        //发送信息
        if (view.getId() == R.id.send_messge) {
                // When no conversation exists for the number, a new one is created with a
                // generated id, type NORMAL, available set, and the current time. Its name comes
                // from the user record, or from the display name when there is no record.
                // insertReplace stores it so the chat screen can find it by id.
                IMConversation conversation = IMConversation.getConversation(phoneNumber);
                if (conversation == null) {
                    conversation = new IMConversation();
                    conversation.setId(StringUtils.generateGuid());
                    conversation.setAssociatedId(phoneNumber);
                    conversation.setType(IMConversation.Type.NORMAL);
                    conversation.setAvailable(true);
                    if(user==null) {
                        conversation.setName(displayName);
                    }else{
                        conversation.setName(user.getName());
                    }
                    conversation.setLastOptime(System.currentTimeMillis());
                    DbOperations.insertReplace(conversation);

                }

                // The chat is opened with the conversation id, the number as associatedId, and the
                // Chat type's enum name.
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("conversationId", conversation.getId());
                intent.putExtra("associatedId", phoneNumber);
                intent.putExtra("chatType", IMMessage.ChatType.Chat.name());
                startActivity(intent);
        }
    }

}
