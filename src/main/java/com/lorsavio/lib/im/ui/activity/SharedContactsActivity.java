/*
 * Hosts an AddressBookFragment for picking a contact, then, unless launched in select-only mode,
 * asks for confirmation and forwards a message or file to that contact's mobile as a NORMAL
 * conversation, returning RESULT_OK. Every static launcher passes its options through launch as
 * Intent extras, and onCreate unpacks them into fields before building the fragment. The group
 * fields and filter options used in setupFragment are inherited and are not set here.
 */
package com.lorsavio.lib.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.fragment.AddressBookFragment;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;

import java.io.File;

public class SharedContactsActivity extends BaseIMActivity {
    private IMMessage message;
    private File file;
    private IMMessage.Type messageType;
    private int shareType;
    private boolean isSelectedUser;

    /**
     * Attached to the fragment only when not in select-only mode; it routes every pick through the
     * confirmation dialog.
     */
    private AddressBookFragment.OnItemSelectedListener itemSelectedListener = new AddressBookFragment
            .OnItemSelectedListener() {
        @Override
        public void onItemSelected(IMUser item) {
            confirmSend(item);
        }
    };

    /**
     * Passes message, file and messageType together; which of them is set depends on the launcher
     * used (a message or a file path).
     */
    private void sendContact(IMUser item) {
        IMMessageOperateUtil.sendForwardMessage(this,item.getMobile(), IMConversation.Type.NORMAL,message,file,
                messageType);
        setResult(RESULT_OK);
        finishWithAnimation();
    }

    /**
     * The message type string must be an IMMessage.Type constant name, because onCreate converts
     * it with valueOf, which throws IllegalArgumentException for any other non-empty value.
     */
    public static void startWithFile(BaseActivity activity, String file, String messageType, Integer requestCode) {
        launch(activity,null,null,null,false,false,null,file,messageType
                ,false,requestCode);
    }

    public static void startWithMessage(BaseActivity activity, String groupId,String conversationId,String userId,
                                        boolean isFilterGroup, boolean isContainSelf, IMMessage message,
                                        Integer requestCode) {
        launch(activity,groupId,conversationId,userId,isFilterGroup,isContainSelf,message,null,null,false,requestCode);
    }

    /**
     * Null values are put into the extras unchanged; a null requestCode starts the screen without
     * expecting a result.
     */
    public static void launch(BaseActivity activity, String groupId,String conversationId,String userId,
                              boolean isFilterGroup, boolean isContainSelf, IMMessage message, String file,
                              String messageType, boolean isSelectedUser, Integer requestCode) {
        Intent intent = new Intent(activity, SharedContactsActivity.class);
        intent.putExtra("groupId",groupId);
        intent.putExtra("conversationId",conversationId);
        intent.putExtra("userId",userId);
        intent.putExtra("isFilterGroup",isFilterGroup);
        intent.putExtra("isContainSelf",isContainSelf);
        intent.putExtra("EXTRA_DATA",message);
        intent.putExtra("EXTRA_SENDFILEPATH",file);
        intent.putExtra("EXTRA_MESSAGETYPE",messageType);
        intent.putExtra("EXTRA_IS_SELECTEDUSER",isSelectedUser);
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * selectUsersOnly becomes EXTRA_IS_SELECTEDUSER, which stops setupFragment from attaching the
     * send listener.
     */
    public static void launchSelectUsers(BaseActivity activity, String groupId,String conversationId,String userId,
                                         boolean isFilterGroup, boolean isContainSelf, boolean selectUsersOnly,
                                         Integer requestCode) {
        launch(activity,groupId,conversationId,userId,isFilterGroup,isContainSelf,null,null,null,selectUsersOnly,requestCode);
    }

    private void setupFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AddressBookFragment fragment = new AddressBookFragment();
        // launch never puts EXTRA_TYPE, so screens started through these launchers get the default
        // type 2.
        fragment.setType(shareType);
        fragment.setGroupData(groupId,conversationId,userId);
        fragment.setOptions(filterGroup,containSelf);
        // 仅选择用户时不弹出发送确认
        if (!isSelectedUser) {
            fragment.setOnItemSelectedListener(itemSelectedListener);
        }
        // replace, not add, so the panel holds a single address book fragment each time onCreate
        // builds one.
        ft.replace(R.id.panel_frame, fragment);
        ft.commit();
    }

    private void hideTopBar() {
        findViewById(R.id.panel_top).setVisibility(View.GONE);
    }

    private void confirmSend(final IMUser item) {
        // Choosing cancel closes the whole screen without setting a result, rather than going back
        // to the list.
        CommonTools.showConfirmCancelDialog(this, "提示", "确认发送给" + item.getName(),"确定","取消",false,
                new Runnable() {
                    @Override
                    public void run() {
                        sendContact(item);
                    }
                } ,new Runnable() {
                    @Override
                    public void run() {
                        finishWithAnimation();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_simpleframe_withtop);
        // The extras must be read before setupFragment, which relies on shareType and
        // isSelectedUser.
        shareType = getIntent().getIntExtra("EXTRA_TYPE",2);
        message = (IMMessage) getIntent().getSerializableExtra("EXTRA_DATA");
        isSelectedUser = getIntent().getBooleanExtra("EXTRA_IS_SELECTEDUSER",false);
        String filePath = getIntent().getStringExtra("EXTRA_SENDFILEPATH");
        if (!TextUtils.isEmpty(filePath)) {
            file = new File(filePath);
        }
        String type = getIntent().getStringExtra("EXTRA_MESSAGETYPE");
        if (!TextUtils.isEmpty(type)) {
            // Converts the name back into the enum; an unknown name throws here instead of failing
            // later at send time.
            messageType = IMMessage.Type.valueOf(type);
        }
        hideTopBar();
        setupFragment();
    }
}
