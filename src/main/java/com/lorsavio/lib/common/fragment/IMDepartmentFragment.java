/*
 * Builds a tree of departments with their users nested beneath them and shows it through a tree
 * adapter, with optional keyword filtering. Once the host activity is created, the views are
 * bound, and then a background task reads stored settings, loads the departments allowed by the
 * permission, loads and permission-filters each department's users, and hands the combined node
 * list to the adapter. Picking a user reports it through the inherited selection listener. When
 * department taps are enabled and the tree is filtered, a tap opens a separate picker with request
 * code 1000, and its result comes back through onActivityResult and is reported the same way. The
 * setters must run before onActivityCreated.
 */
package com.lorsavio.lib.common.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.activity.DeptUserSelectActivity;
import com.lorsavio.lib.common.adapter.TreeListViewAdapter;
import com.lorsavio.lib.common.adapter.TreeListViewSigAdapter;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.tree.Node;
import com.lorsavio.lib.tool.bean.tree.TreeMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IMDepartmentFragment extends BaseUserSelectFragment {

    private BaseActivity activity;
    /**
     * Created inside the background task in initData, so it stays null until loading finishes.
     */
    protected TreeListViewSigAdapter treeAdapter;

    private boolean searchEnabled;
    private boolean deptClickable;
    private boolean showAll;

    /**
     * Filled from stored settings in initData when empty, then reused when the department picker
     * is launched.
     */
    private String permission;
    private ListView listView;
    protected SearchLayoutView searchLayout;
    private LinearLayout searchPanel;

    /**
     * Department nodes are keyed by their guid, point to the parent department's guid, cannot be
     * selected, sort by department code, and are appended to the given list.
     */
    private Node createDeptNode(DepartmentInfo dept, List<Node> treeData) {
        final String guid = dept.getGuid();
        final String name = dept.getName();
        final String parentDeptGuid = dept.getParent_guid();

        Node deptNode = new Node(guid, name, parentDeptGuid);
        deptNode.useSelectStatus = false;
        deptNode.canSelected = false;
        deptNode.typeLevel = 1;
        deptNode.parentTypeLevel = 1;
        deptNode.obj = dept;
        deptNode.sort = dept.getCode();

        treeData.add(deptNode);
        return deptNode;
    }

    /**
     * User nodes are keyed by mobile number and point to their department's guid, so they sit
     * under the department node with that id. They are selectable, sit at type level 2 under a
     * level-1 parent, and are flagged with sortByGB2312.
     */
    private Node createUserNode(IMUser user, List<Node> treeData){
        final String id = user.getMobile();
        final String name = user.getName();
        final String parentId = user.getDeptGuid();

        Node userNode = new Node(id, name, parentId);
        userNode.typeLevel = 2;
        userNode.parentTypeLevel = 1;
        userNode.canSelected = true;
        userNode.defaultTypeIconRes = R.drawable.tree_typeicon_emp;
        userNode.obj = user;
        userNode.typeIconPath = user.getUserIcon();
        userNode.sortByGB2312 = true;
        treeData.add(userNode);
        return userNode;
    }

    private void initData(){
        activity.showProgress("加载界面中...");
        // Everything below, including building the adapter and calling setTreeData, runs off the
        // main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(permission)) {
                    // A stored value is used only when no permission was already set; otherwise
                    // the default string is used.
                    permission = DbEditor.INSTANCE.getString("emp_permission", "NO_AUTHORIZATION");
                }

                final String userDeptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
                String propPermissionFilter = ImUserHelper.buildPropPermissionFilter();
                List<DepartmentInfo> globalDeptList = DepartmentInfo.getDeptInfo(permission, userDeptGuid);
                List<Node> treeData = new ArrayList<Node>();
                List<Node> childNodes = new ArrayList<Node>();

                final String ownDeptGuid = DbEditor.INSTANCE.getString("emp_dept_guid", "");
                // An empty stored own-department guid means access to every department, so the
                // permission sets stay empty and are never built.
                boolean deptAllPermission = TextUtils.isEmpty(ownDeptGuid);
                HashSet< String> deptGuidsPermissionSet = new HashSet<String>();
                HashMap<String, HashSet<String>> deptProductLineGuidsPermissionMapTemp = new HashMap<String, HashSet<String>>();
                if (!deptAllPermission)
                {
                    DepartmentInfo.initPermissionSet(
                            ownDeptGuid,
                            deptGuidsPermissionSet,
                            deptProductLineGuidsPermissionMapTemp);
                }
                final String distributorGuid = DbEditor.INSTANCE.getString("distributorGuid", "");

                // Each department becomes a node in treeData, while its filtered users go into
                // childNodes, so treeData holds only departments until after initTreeData.
                for (DepartmentInfo dept : globalDeptList)
                {
                    Node deptNode = createDeptNode(dept, treeData);
                    List<IMUser> users = ImUserHelper.getUsersByDept(dept.getGuid(), distributorGuid, propPermissionFilter);
                    // 权限过滤处理
                    users = ImUserHelper.filterUsersByPermission(
                            permission,
                            users,
                            deptAllPermission,
                            deptGuidsPermissionSet,
                            deptProductLineGuidsPermissionMapTemp);

                    for (IMUser user : users)
                    {
                        Node userNode = createUserNode(user, childNodes);
                        // Links the user under its department directly, apart from any lookup by
                        // parent id.
                        deptNode.addChild(userNode);
                    }
                }
                // Only department nodes pass through initTreeData; the user nodes, already linked
                // through addChild, are appended afterwards so the adapter gets one flat list.
                TreeMgr.initTreeData(treeData);
                treeData.addAll(childNodes);

                // Fired on the background thread, before the adapter exists.
                if(readyListener != null){
                    readyListener.ready();
                }

                treeAdapter = new TreeListViewSigAdapter(activity, R.layout.adapter_tree_item);
                treeAdapter.setTypeIcon(true, HtmlResZipUtil.imHeadDir);
                treeAdapter.setSelectMode(2);
                treeAdapter.setRecursiveSelect(true);
                treeAdapter.setClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                    @Override
                    public boolean onClick(Node node, int position) {
                        // Department taps are handled here only when deptClickable is set and the
                        // adapter reports an active filter; otherwise the method returns false
                        // without acting.
                        if(!deptClickable || !treeAdapter.isFiltering()){
                            return false;
                        }

                        Object dataObj = node.obj;
                        // Assumes the tapped node carries a DepartmentInfo, as createDeptNode
                        // sets.
                        DepartmentInfo dept = (DepartmentInfo) dataObj;
                        if (node.hasChild) {
                            // Passing this fragment with request code 1000 routes the picker's
                            // result to onActivityResult below.
                            DeptUserSelectActivity.launch(activity, IMDepartmentFragment.this, dept, permission, showAll, 1000);
                        } else {
                            activity.showErrorToast("此部门下无员工");
                        }

                        return true;
                    }

                    @Override
                    public void onSingleSelect(Node data, int position) {
                        // User nodes carry an IMUser in obj; a null obj is ignored.
                        final IMUser selectedUser = (IMUser) data.obj;
                        if(selectedUser != null && selectedListener != null){
                            selectedListener.onSelected(activity, selectedUser);
                        }
                    }

                    @Override
                    public boolean onMultiSelect(Node data, int position, boolean haveChecked) {
                        // Accepts every multi-select change without reporting anything.
                        return true;
                    }
                });

                treeAdapter.setTreeData(activity, listView, treeData, 0, false,
                        false, null);
            }
        });
    }

    protected void initViews() {
        listView = (ListView) getView().findViewById(R.id.list);
        searchPanel = (LinearLayout) getView().findViewById(R.id.panel_search_layout);
        searchLayout = (SearchLayoutView) getView().findViewById(R.id.panel_search);
        // Keywords go to the adapter's filter; searches made before loading finishes are ignored
        // because the adapter is still null.
        if(searchEnabled) {
            searchPanel.setVisibility(View.VISIBLE);
            searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
                @Override
                public void onSearch(String keyword) {
                    if(treeAdapter != null) {
                        treeAdapter.filter(keyword);
                    }
                }
            });
        }else{
            searchPanel.setVisibility(View.GONE);
        }
    }

    public void setDeptClickable(boolean deptClickable) {
        this.deptClickable = deptClickable;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity, or this cast throws.
        activity = (BaseActivity) getActivity();
        initViews();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
       // Reacts only to the department picker's request code and ignores resultCode; the user is
       // read from the "RESULT_DATA" extra.
       if(requestCode == 1000 && data != null){
            final IMUser selectedUser = (IMUser) data.getSerializableExtra("RESULT_DATA");
            if(selectedUser != null && selectedListener != null){
                selectedListener.onSelected(activity, selectedUser);
            }
       }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_deptpick_contacts, null);
    }
}
