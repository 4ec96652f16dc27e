/*
 * Lets the user pick colleagues from a department tree and turns the picks into a chat.
 * initSelection sets the base member list and group context, then onActivityCreated builds the
 * tree on a background task, marking those base members as always selected. Clicking a department
 * while a search filter is active opens a multi-select screen for its staff, and onActivityResult
 * copies the returned picks back into the tree. submitSelection then either opens a one-to-one
 * chat, creates a new group, or adds members to an existing group. Mobiles reported through
 * onGroupMembersAdded are treated as already present and are skipped on submit.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.base.bean.IdName;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.activity.DeptUserMultiSelectActivity;
import com.lorsavio.lib.common.adapter.TreeListViewAdapter;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.tree.Node;
import com.lorsavio.lib.tool.bean.tree.TreeMgr;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class IMDepartmentSelectFragment extends Fragment {
    /**
     * Host activity, cast in onActivityCreated; the progress dialogs, toasts, request tags and
     * finishing all go through it.
     */
    private BaseIMActivity activity;
    private TreeListViewAdapter adapter;
    /**
     * Base members set by initSelection: the group's current members when a group id is given,
     * plus the user for the passed mobile. initData reads this list, so initSelection has to run
     * before onActivityCreated.
     */
    private List<IMUser> users;
    private String groupId;
    private String conversationId;
    /**
     * Mobiles already in the conversation as reported by onGroupMembersAdded; submitSelection
     * leaves out picked users whose mobile is listed here.
     */
    private List<String> existingMobiles = new ArrayList<>();
    private boolean selectable = true;
    /**
     * Department node whose staff were last handed to the multi-select screen; onActivityResult
     * writes the returned picks into its children.
     */
    private Node selectedNode;
    private ListView listView;

    /**
     * Gets or creates the conversation id for the partner and chat type, then starts ChatActivity
     * with CLEAR_TOP and finishes the host. Only group chats get a title: the name followed by the
     * member count in parentheses.
     */
    private void openChat(String partnerNo, IMConversation.Type chatType, int members, String groupName) {
        String cno = IMConversationUtils.getOrCreateConversationId(partnerNo, chatType, null);
        Intent chatIntent = new Intent(this.activity, ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.putExtra("associatedId", partnerNo);
        chatIntent.putExtra("chatType", chatType.getMessageChatType().name());
        chatIntent.putExtra("conversationId", cno);
        if (chatType == IMConversation.Type.GROUP) {
            chatIntent.putExtra("title", groupName + "(" + members + ")");
        }
        this.activity.startActivity(chatIntent);
        this.activity.finishWithAnimation();
    }

    /**
     * Picks one of three outcomes from the selection. With no group and one picked user, it opens
     * a normal chat. With no group and several picks, it creates a new group that includes the
     * current user. With a group id, it adds only the newly picked members to that group.
     */
    public void submitSelection(final ImClientCommandImpl commandImpl) {
        if (this.adapter == null) {
            CommonTools.showToast(this.activity, "请选择用户！", 2);
            return;
        }
        // The current user's mobile; selection keys are mobiles because user tree nodes use the
        // mobile as their id.
        final String mobile = DbEditor.INSTANCE.getString("mobile", "");
        final Map<String, IdName> selectUserMap = this.adapter.getSelectedMap();
        if (selectUserMap.isEmpty()) {
            CommonTools.showToast(this.activity, "请选择用户！", 2);
            return;
        }
        final boolean containSelf = selectUserMap.containsKey(mobile);
        // Picking only yourself is rejected. Otherwise self is removed here and added back only
        // when a new group is created.
        if (selectUserMap.size() == 1 && containSelf) {
            CommonTools.showToast(this.activity, "您不能同自己聊天！", 2);
            return;
        }
        if (containSelf) {
            selectUserMap.remove(mobile);
        }
        final Map<String, IMUser> checkedMap = new HashMap<>();
        for (IdName idName : selectUserMap.values()) {
            IMUser entity = (IMUser)idName.getDataInfo();
            // An entry with no attached user is resolved by looking up its id as a mobile.
            if (entity == null) {
                entity = ImUserHelper.getUserByMobile(idName.getId());
            }
            checkedMap.put(idName.getId(), entity);
        }
        // The candidate list starts from the base members, so with a group id it already holds the
        // current members.
        final List<IMUser> tempList = new ArrayList<>();
        for (final IMUser user : this.users) {
            tempList.add(user);
        }
        final List<String> removeList = new ArrayList<>();
        boolean removed = false;
        for (final IMUser user : checkedMap.values()) {
            // Picks already present go to removeList instead of the candidate list. Example:
            // existing {A}, picked {A, B}, users empty gives candidates [B] and removeList [A].
            if (this.existingMobiles.size() > 0 && this.existingMobiles.contains(user.getMobile())) {
                removeList.add(user.getMobile());
                removed = true;
            }
            else {
                tempList.add(user);
            }
        }
        // A single candidate means a one-to-one chat with two members, for example one pick and no
        // base members.
        if (tempList.size() == 1) {
            this.openChat(tempList.get(0).getMobile(), IMConversation.Type.NORMAL, 2, null);
        }
        else if (this.groupId == null) {
            this.activity.showProgressDialog("", true);
            // Self joins the new group's member list. The success callback receives the new
            // conversation id, saves the group locally with self as the recorded owner, and opens
            // it as a group chat.
            tempList.add(ImUserHelper.getUserByMobile(mobile));
            final NetResultParser parser = new NetResultParser(this.activity);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String newCno) {
                    IMGroupHelper.saveGroup(IMDepartmentSelectFragment.this.activity, newCno, tempList, mobile, mobile, (String)null, true, null, true, 0L);
                    IMDepartmentSelectFragment.this.openChat(newCno, IMConversation.Type.GROUP, tempList.size(), null);
                }
            });
            // Each request is tagged with a fresh GUID added to the activity's tag list and passed
            // along with the request.
            final String reqTag = StringUtils.generateGuid();
            this.activity.getTags().add(reqTag);
            commandImpl.createGroup(this.activity, null, tempList, parser, reqTag);
        }
        else {
            // Already-present members are removed from the map so only new members go to the
            // server.
            for (final String mobileS : removeList) {
                checkedMap.remove(mobileS);
            }
            if (removed) {
                // If every pick was already a member, a toast is shown and the screen closes
                // without a request. If only some were, a toast is shown and the rest are still
                // added.
                if (checkedMap.isEmpty()) {
                    CommonTools.showToast(this.activity, "添加的成员已存在！", 2);
                    this.activity.finishWithAnimation();
                    return;
                }
                CommonTools.showToast(this.activity, "添加的成员部分已存在！", 2);
            }
            this.activity.showProgressDialog("", true);
            final NetResultParser parser = new NetResultParser(this.activity);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String result) {
                    // After the server succeeds, the local group record is built from the added
                    // members. The progress dialog is then dismissed and the screen closed on the
                    // UI thread, returning the record as "addInfo".
                    final IMUserGroup entity = IMGroupHelper.createGroup(IMDepartmentSelectFragment.this.activity, IMDepartmentSelectFragment.this.groupId, checkedMap);
                    IMDepartmentSelectFragment.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IMDepartmentSelectFragment.this.activity.dismissProgressDialog();
                            final Intent intent = new Intent();
                            intent.putExtra("addInfo", entity);
                            // If finishWithResult throws, the result is set directly and the
                            // activity is finished with animation instead.
                            try {
                                IMDepartmentSelectFragment.this.activity.finishWithResult(intent);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                IMDepartmentSelectFragment.this.activity.setResult(BaseIMActivity.RESULT_OK, intent);
                                IMDepartmentSelectFragment.this.activity.finishWithAnimation();
                            }
                        }
                    });
                }
            });
            final String reqTag = StringUtils.generateGuid();
            this.activity.getTags().add(reqTag);
            commandImpl.updateGroupMembers(this.activity, this.groupId, checkedMap, parser, reqTag);
        }
    }
    
    /**
     * Stores the group and conversation context and builds the base member list. A null groupId
     * starts from an empty list, and a non-null mobile adds that user to it.
     */
    public void initSelection(final String groupId, final String cno, final String mobile) {
        this.groupId = groupId;
        this.conversationId = cno;
        if (groupId != null) {
            this.users = IMGroupHelper.getGroupMembers(groupId);
        }
        if (this.users == null) {
            this.users = new ArrayList<>();
        }
        if (mobile != null) {
            this.users.add(ImUserHelper.getUserByMobile(mobile));
        }
    }
    
    /**
     * Records the mobiles of newly linked members, but only when the event is for this fragment's
     * conversation. Events are ignored while no conversation id is set.
     */
    public void onGroupMembersAdded(final IMUserGroup entity) {
        DebugLog.logInfo("IMContactsSelectFragment", "onReceiveAddGroupMembersMessage");
        if (this.conversationId == null) {
            return;
        }
        if (this.conversationId.equals(entity.getConversationId())) {
            final List<IMUser> linkMembers = entity.getLinkMembers();
            for (final IMUser user : linkMembers) {
                this.existingMobiles.add(user.getMobile());
            }
        }
    }

    /**
     * Department nodes have their select box turned off and sit at type level 1. Their parent is
     * the parent department guid, and they sort by department code.
     */
    private Node addDeptNode(DepartmentInfo departmentInfo, List<Node> nodeList){
        String guid = departmentInfo.getGuid();
        String name = departmentInfo.getName();
        String desc = departmentInfo.getParent_guid();
        Node curNode = null;
        curNode = new Node(guid,name,desc);
        curNode.useSelectStatus = false;
        // 设置分组节点不需要存在选择项
        curNode.typeLevel = 1;
        curNode.parentTypeLevel = 1;
        curNode.obj = departmentInfo;
        curNode.sort = departmentInfo.getCode();

        nodeList.add(curNode);
        return curNode;
    }

    /**
     * User nodes use the mobile as id and the department guid as parent, sit at type level 2, and
     * sort by GB2312 name order. A non-empty icon path replaces the default employee icon.
     */
    private Node addUserNode(IMUser user, List<Node> nodeList){
        String guid = user.getMobile();
        String name = user.getName();
        String desc = user.getDeptGuid();
        String icon = user.getIcon();
        Node curNode = null;
        curNode = new Node(guid,name,desc);
        curNode.typeLevel = 2;
        curNode.parentTypeLevel = 1;
        curNode.defaultTypeIconRes = R.drawable.tree_typeicon_emp;
        curNode.obj = user;
        if(!TextUtils.isEmpty(icon)){
            curNode.typeIconPath = icon;
        }
        curNode.sortByGB2312 = true;
        nodeList.add(curNode);
        return curNode;
    }


    /**
     * Builds the tree off the main thread while a progress message shows.
     */
    private void initData(){
        activity.showProgress("加载界面中...");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String perm = DbEditor.INSTANCE.getString("emp_permission","NO_AUTHORIZATION");
                String deptGuid = DbEditor.INSTANCE.getString("deptGuid","");
                String posName = ImUserHelper.buildPropPermissionFilter();
                List<DepartmentInfo> rootDepartments = DepartmentInfo.getDeptInfo(perm,deptGuid);
                List<Node> treeNodeList = new ArrayList<>();
                List<Node> tempUserNodes = new ArrayList<>();

                List<IMUser> userList;
                Node deptNode;
                Node userNode;

                String emp_dept_guid = DbEditor.INSTANCE.getString("emp_dept_guid","");
                // An empty employee department guid counts as root and skips filling the
                // non-subordinate sets. Otherwise initPermissionSet fills them, and the user
                // filter uses them.
                boolean isRoot = TextUtils.isEmpty(emp_dept_guid);

                HashSet<String> nonSubordinateSet = new HashSet<>();
                HashMap<String, HashSet<String>> nonSubordinateDeptNodePid = new HashMap<>();

                if(!isRoot){
                    DepartmentInfo.initPermissionSet(emp_dept_guid,nonSubordinateSet, nonSubordinateDeptNodePid);
                }
                String distributorGuid = DbEditor.INSTANCE.getString("distributorGuid","");
                // For each department, its users are fetched with the distributor and position
                // filters, filtered by permission, and attached as children. User nodes are kept
                // in a separate list.
                for(DepartmentInfo info : rootDepartments){
                    deptNode = addDeptNode(info,treeNodeList);
                    //人
                    userList = ImUserHelper.filterUsersByPermission(perm,ImUserHelper.getUsersByDept(info.getGuid(),distributorGuid,posName),isRoot,nonSubordinateSet,nonSubordinateDeptNodePid);
                    for(IMUser user : userList){
                        userNode = addUserNode(user,tempUserNodes);
                        deptNode.addChild(userNode);
                    }
                }
                // Tree initialisation runs on the department nodes alone, and the user nodes are
                // appended afterwards, so the adapter receives both.
                TreeMgr.initTreeData(treeNodeList);
                treeNodeList.addAll(tempUserNodes);

                // The base members, keyed by mobile, become the adapter's always-selected set, so
                // they show as checked.
                final Map<String, IdName> uMap = new HashMap<>();
                IdName myself;
                for (IMUser user2 : users) {
                    myself = new IdName();
                    final String mobile2 = user2.getMobile();
                    myself.setId(mobile2);
                    myself.setName(user2.getName());
                    myself.setDataInfo(user2);
                    uMap.put(mobile2, myself);
                }
                adapter = new TreeListViewAdapter(activity, R.layout.adapter_tree_item_new);
                adapter.setTypeIcon(true, HtmlResZipUtil.imHeadDir);
                adapter.setSelectMode(2);
                adapter.setRecursiveSelect(true);
                adapter.setAlwaysChecked(true);
                adapter.setAlwaysSelectedMap(uMap);
                adapter.setClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {

                    @Override
                    public boolean onMultiSelect(final Node node, int position, final boolean isCheck) {
                        final String mobile = DbEditor.INSTANCE.getString("mobile", "");
                        if(mobile.equals(node.id)) {
                        	if(isCheck) {
                        		CommonTools.showWarningToast(activity, "您不能同自己聊天！");
                        		return false;
                        	}
                        }

                        return true;
                    }

                    @Override
                    public void onSingleSelect(Node node, int position) {

                    }

                    @Override
                    public boolean onClick(final Node node, final int position) {
                        // Only while a search filter is active does a click on a department get
                        // consumed. Its user children, with their selected and always-selected
                        // flags, are sent to the multi-select screen with request code 1. A
                        // department with no children, or with no user children, shows an error
                        // toast instead. Any other click returns false.
                        if (selectable && adapter.isFiltering() && node.obj instanceof DepartmentInfo) {
                            final DepartmentInfo entity = (DepartmentInfo)node.obj;
                            if (node.hasChild) {
                                final List<Node> childList = node.childList;
                                final List<IMUser> userList = new ArrayList<IMUser>();
                                for (final Node childNode : childList) {
                                    final Object obj = childNode.obj;
                                    if (obj instanceof IMUser) {
                                        final IMUser user = (IMUser)obj;
                                        final boolean sel = adapter.isSelected(childNode);
                                        final boolean alwaysSel = adapter.isAlwaysSelected(childNode);
                                        user.setSelected(sel);
                                        user.setAlwaysSelected(alwaysSel);
                                        userList.add(user);
                                    }
                                }
                                if (userList.isEmpty()) {
                                    activity.showErrorToast("此部门下无员工");
                                }
                                else {
                                    selectedNode = node;
                                    DeptUserMultiSelectActivity.launch(activity, IMDepartmentSelectFragment.this, entity, userList, 1);
                                }
                            }
                            else {
                                activity.showErrorToast("此部门下无员工");
                            }
                            return true;
                        }
                        return false;
                    }
                });
                adapter.setTreeData(activity, listView, treeNodeList, 0, false, false, null);
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (BaseIMActivity)getActivity();
        final View contentView = this.getView();
        final SearchLayoutView searchView = (SearchLayoutView)contentView.findViewById(R.id.panel_search);
        listView = (ListView)contentView.findViewById(R.id.list);
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String search) {
                if (adapter != null) {
                    adapter.filter(search);
                }
            }
        });
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(selectedNode != null && data != null) {
            ArrayList<String> selectList = data.getStringArrayListExtra("RESULT_DATA");
            if(selectList == null) {
                return;
            }

            List<Node> childList = selectedNode.childList;
            if(childList != null && !childList.isEmpty()) {
                for(Node userNode : childList) {
                    if(adapter.isAlwaysSelected(userNode)) {
                        continue;
                    }

                    boolean check = selectList.contains(userNode.id);
                    adapter.selectNode(userNode, check);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so it is not attached to the container here.
        return inflater.inflate(R.layout.activity_group_deptpick_contacts, null);
    }

}
