/*
 * Base for a contact picker that either opens a chat or adds members to a group. setGroupData
 * loads the group's current members, and onActivityCreated must have stored the host activity
 * before submitSelection runs. submitSelection drops picks that are already members. It opens a
 * one-to-one chat when only one person results, creates a new group that includes the current user
 * when groupId is null, and otherwise sends the added members and returns them to the caller as a
 * result.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractIMContactsSelectFragment extends Fragment {
    protected String groupId;
    protected String conversationId;
    protected List<IMUser> initialMembers;
    /**
     * Picks keyed by mobile number; submitSelection removes entries by mobile.
     */
    protected Map<String, IMUser> selectedUsers = new HashMap<>();
    public BaseActivity activity;

    /**
     * Mobiles already in the group, filled by onGroupDismissed; picks with these numbers are
     * skipped.
     */
    protected List<String> existingMobiles = new ArrayList<>();
    protected boolean multiSelect = false;
    protected boolean allowEmpty = true;

    final void openChat(final String id,  final IMConversation.Type convType, final int userCount, final String groupName) {
        // The conversation id is resolved from the peer mobile or group id first, so ChatActivity
        // receives it together with the associated id and chat type.
        String conversationId = IMConversationUtils.getOrCreateConversationId(id, convType, groupName);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("associatedId", id);
        intent.putExtra("chatType", convType.getMessageChatType().name());
        intent.putExtra("conversationId", conversationId);


        // The submit paths show a progress dialog, so it is closed before the chat starts and the
        // picker finishes.
        activity.dismissProgressDialog();
        startActivity(intent);
        activity.finishWithAnimation();
    }

    /**
     * Records the members of the group whose conversation matches conversationId; it does nothing
     * when conversationId is null, and repeated calls can add the same mobile more than once.
     */
    public void onGroupDismissed(IMUserGroup imUserGroup) {
        DebugLog.logInfo("IMContactsSelectFragment", "onReceiveAddGroupMembersMessage");
        if (conversationId == null) return;
        if (conversationId.equals(imUserGroup.getConversationId())) {
            List<IMUser> existingUsers = imUserGroup.getLinkMembers();
            for (IMUser subItem : existingUsers) {
                existingMobiles.add(subItem.getMobile());
            }
        }
    }

    public void submitSelection(ImClientCommandImpl delegate) {
        if (selectedUsers.isEmpty()) {
            CommonTools.showErrorToast(activity, "请选择用户！");
            return;
        }

        // Copies initialMembers so that appending picks leaves the original unchanged; with no
        // members and one new pick, tempList has size 1.
        final List<IMUser> tempList = initialMembers == null ? new ArrayList<IMUser>() : new ArrayList(initialMembers);
        List<String> existingSelectedMobiles = new ArrayList<>();
        boolean hasExisting = false;
        for (IMUser message : selectedUsers.values()) {
            if (existingMobiles.size() > 0 && existingMobiles.contains(message.getMobile())) {
                existingSelectedMobiles.add(message.getMobile());
                hasExisting = true;
            } else {
                tempList.add(message);
            }
        }

        // When only one person results, a direct chat is opened with that person, keyed by mobile.
        if (tempList.size() == 1) {
            openChat(tempList.get(0).getMobile(), IMConversation.Type.NORMAL, 2, tempList.get(0).getName());
        } else {
            // With no group yet, a new group is created from the picks plus the current user.
            if (groupId == null) {
                activity.showProgressDialog("", true);
                IMUser tmp;
                final String ownMobile = DbEditor.INSTANCE.getString("mobile", "");
                // The current user is looked up by the stored mobile; if unknown, a user is built
                // from the stored session values.
                tmp = ImUserHelper.getUserByMobile(ownMobile);
                if(tmp==null){
                    tmp = new IMUser();
                    tmp.setGuid(BaseApplication.getCurrentUserId());
                    tmp.setName(BaseApplication.getUserName());
                    tmp.setMobile(ownMobile);
                    tmp.setDeptGuid(DbEditor.INSTANCE.getString("deptGuid", ""));
                    tmp.setRole_name(DbEditor.INSTANCE.getString("rolesName", ""));
                }
                tempList.add(tmp);

                NetResultParser netResultParser = new NetResultParser(activity);
                netResultParser.setSuccessCallback(new SuccessCallback() {
                    /**
                     * result is the new group's id: it is stored by saveGroup and then opened as a
                     * group chat.
                     */
                    @Override
                    public void doWhenSucc(final String result) {
                        activity.showProgressDialog("", true);
                        // The group is saved locally before the chat opens; passing through a
                        // background thread and back defers openChat until this callback has
                        // returned.
                        IMGroupHelper.saveGroup(activity, result, tempList, ownMobile, ownMobile, null, true, null, true, 0L);
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The member count is tempList's size, which includes the
                                        // current user added before the request.
                                        openChat(result, IMConversation.Type.GROUP, tempList.size(), null);
                                    }
                                });
                            }
                        });
                    }
                });
                // A fresh request id is recorded in the activity's tags and sent with the request.
                String requestId = StringUtils.generateGuid();
                activity.getTags().add(requestId);
                delegate.createGroup(activity, null, tempList, netResultParser, requestId);
            } else {
                // Removing by mobile works only because selectedUsers is keyed by mobile; only new
                // members remain to be sent.
                for (String mobile : existingSelectedMobiles) {
                    selectedUsers.remove(mobile);
                }
                if (hasExisting) {
                    // If every pick was already a member, a warning is shown and the screen closes
                    // without a request; if only some were, it warns and continues.
                    if (selectedUsers.isEmpty()) {
                        CommonTools.showWarningToast(activity, "添加的成员已存在！");
                        activity.finishWithAnimation();
                        return;
                    } else {
                        CommonTools.showWarningToast(activity, "添加的成员部分已存在！");
                    }
                }
                activity.showProgressDialog("", true);
                NetResultParser netResultParser = new NetResultParser(activity);
                netResultParser.setSuccessCallback(new SuccessCallback() {
                    @Override
                    public void doWhenSucc(String result) {
                        // The detail built from groupId and the remaining picks goes back to the
                        // caller as "addInfo".
                        final IMUserGroup detail = IMGroupHelper.createGroup(activity, groupId, selectedUsers);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgressDialog();
                                Intent intent = new Intent();
                                intent.putExtra("addInfo", detail);
                                try {
                                    if (activity instanceof BaseIMActivity) {
                                        ((BaseIMActivity) activity).finishWithResult(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If finishing with the result throws, the result is set
                                    // directly and the screen closes.
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finishWithAnimation();
                                }
                                return;
                            }
                        });
                    }
                });
                String requestId = StringUtils.generateGuid();
                activity.getTags().add(requestId);
                delegate.updateGroupMembers(activity, groupId, selectedUsers, netResultParser, requestId);

            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every method above dereferences activity, so they must run after this assignment.
        activity = (BaseActivity) getActivity();
    }

    /**
     * Back press on the hosting screen: returns true when the fragment consumed it. The base
     * consumes nothing.
     */
    public boolean handleBack() {
        return false;
    }

    public void setOptions(boolean multiSelect,  boolean allowEmpty) {
        this.multiSelect = multiSelect;
        this.allowEmpty = allowEmpty;
    }

    /**
     * After this runs, initialMembers is never null; it holds the group's members when groupId is
     * given, and the owner is appended when found locally.
     */
    public void setGroupData(String groupId, String conversationId, String chatroomOwner) {
        this.groupId = groupId;
        this.conversationId = conversationId;
        if (groupId != null) {
            initialMembers = IMGroupHelper.getGroupMembers(groupId);
        }
        if (initialMembers == null) {
            initialMembers = new ArrayList<>();
        }
        if(chatroomOwner != null) {
            IMUser user = ImUserHelper.getUserByMobile(chatroomOwner);
            if (user != null) {
                initialMembers.add(user);
            }
        }
    }

}
