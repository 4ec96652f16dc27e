/*
 * A person picker that loads a tree of department and user nodes for a region and post and shows
 * one level at a time, with breadcrumb tabs to move back up. buildTree runs off the main thread
 * and indexes the nodes by parent into childrenByParent, rootItems and allUsers. It also enters
 * every user into its department's map in userSelectionsByDept, so all users start out selected.
 * Users or whole departments are ticked in those maps, and search lists matching users across the
 * whole tree. Submission sends the chosen guids and mobiles as comma-joined strings. regionId and
 * postId must be set before onActivityCreated, because initData builds its query from them then.
 */
package com.lorsavio.yum.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumNoticeSendActivity;
import com.lorsavio.yum.activity.YumPositionSelectActivity;
import com.lorsavio.yum.activity.YumRegionSelectActivity;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.view.YumDeptTabView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class YumAddressBookFragment2 extends Fragment {
    private BaseActivity activity;

    /**
     * The adapter's backing list; its contents are replaced in place for the current level or
     * search, and the object itself is never reassigned.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    /**
     * Every user node in the tree, flat; the only source searched by filterUsers.
     */
    private List<JSONObject> allUsers = new ArrayList<>();
    /**
     * Nodes flagged isRoot 1, shown when no department is open.
     */
    private List<JSONObject> rootItems = new ArrayList<>();

    /**
     * Parent department guid mapped to selected users by user guid; a user counts as selected only
     * when its guid is a key in its own parent's map.
     */
    private HashMap<String, HashMap<String, JSONObject>> userSelectionsByDept = new HashMap<>();
    /**
     * Parent guid mapped to that node's children, sorted in buildTree with departments first, then
     * by name.
     */
    private HashMap<String, List<JSONObject>> childrenByParent = new HashMap<>();

    private MultiItemTypeAdapter<JSONObject> adapter;
    private SearchLayoutView searchView;
    private YumDeptTabView deptTabView;
    private View emptyView;

    /**
     * The department whose children are shown; null means the root level.
     */
    private String selectedDeptGuid;

    /**
     * Sent as "guid" in the submission payload.
     */
    private String sourceGuid;
    private String regionId;
    private String postId;

    private void initData(){
        activity.showProgress("加载数据中...");

        NetResultParser async=new NetResultParser(activity);
        // The dialog is left open here and dismissed at the end of buildTree, after the tree is
        // ready.
        async.setKeepProgress(true);
        async.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(final String result) {
                // Parsing and indexing run on AsyncTask's shared executor so a large tree does not
                // block the main thread; buildTree posts back to the UI thread itself.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<JSONObject> list = JsonUtils.parseObjectList(result);
                        buildTree(list);
                    }
                });
            }
        });

        // regionId and postId are read now, so their setters must have been called before the
        // fragment's activity is created.
        String url = "pssing-biz/notice/tree-nodes/emps?region_id="+regionId+"&post_id="+postId;
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, async);

    }


    private void buildTree(List<JSONObject> list){
        // A single pass: each node goes under its parentGuid in childrenByParent, and is also
        // recorded in rootItems when flagged and in allUsers when it is a user.
        for(JSONObject item: list){
            String parentGuid = item.getString("parentGuid");

            String iconSkin = item.getString("iconSkin");
            // Every user is put in its parent's selection map here, which is why the picker opens
            // with all users selected.
            if("user".equals(iconSkin)){
                allUsers.add(item);

                HashMap<String, JSONObject> dictSelection = userSelectionsByDept.get(parentGuid);
                if(dictSelection==null){
                    dictSelection = new HashMap<>();
                    userSelectionsByDept.put(parentGuid,dictSelection);
                }
                dictSelection.put(item.getString("guid"),item);
            }

            int isRoot = item.getIntValue(("isRoot"));
            if(isRoot==1){
                rootItems.add(item);
            }

            // Root nodes are filed under their parentGuid too; a null parentGuid becomes a null
            // key in the HashMap.
            List<JSONObject> children = childrenByParent.get(parentGuid);
            if(children==null){
                children = new ArrayList<>();
                childrenByParent.put(parentGuid,children);
            }
            children.add(item);
        }

        //排序
        Iterator<List<JSONObject>> it = childrenByParent.values().iterator();
        // Sorts each sibling list so departments come before any other skin, and nodes with the
        // same skin sort by name. Example: [user "b", dept "z", user "a"] becomes [dept "z", user
        // "a", user "b"]. A null skin compares equal to anything.
        while (it.hasNext()){
            List<JSONObject> list2 = it.next();
            Collections.sort(list2, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject item1, JSONObject item2) {
                    String iconSkin1 = item1.getString("iconSkin");
                    String iconSkin2 = item2.getString("iconSkin");
                    if(iconSkin1==null || iconSkin2==null){
                        return 0;
                    }

                    if(iconSkin1.equals(iconSkin2)){
                        String name1 = item1.getString("name");
                        String name2 = item2.getString("name");
                        return name1.compareTo(name2);
                    }

                    if("dept".equals(iconSkin1)){
                        return -1;
                    }

                    return 1;
                }
            });
        }

        // displayList is only touched on the UI thread; it is filled with the roots, and then the
        // progress dialog kept open by initData is closed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayList.addAll(rootItems);
                adapter.notifyDataSetChanged();
                activity.dismissProgressDialog();
            }
        });
    }

    /**
     * Shows the current level: the roots when no department is open, otherwise that department's
     * children, or nothing if it has none. The empty view is toggled to match.
     */
    private void refreshDisplay(){
        displayList.clear();

        if(selectedDeptGuid==null){
            displayList.addAll(rootItems);
        }
        else {
            List<JSONObject> children = childrenByParent.get(selectedDeptGuid);
            if(children!=null){
                displayList.addAll(children);
            }
        }

        if(displayList.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }


        adapter.notifyDataSetChanged();
    }

    /**
     * Empty text returns to the current level. Otherwise every user whose name or mobile contains
     * the text is listed, regardless of department, and departments never appear. Name is checked
     * first and mobile only on a miss, so each user is added at most once. Example: "138" matches
     * mobile "13800000000".
     */
    private void filterUsers(String searchText){
        if(TextUtils.isEmpty(searchText)){
            refreshDisplay();
        }
        else {
            displayList.clear();

            for(JSONObject item: allUsers){
                String name = item.getString("name");
                if(name!=null && name.contains(searchText)){
                    displayList.add(item);
                }
                else {
                    String phone = item.getString("mobile");
                    if (phone!=null && phone.contains(searchText)) {
                        displayList.add(item);
                    }
                }
            }

            if(displayList.isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                emptyView.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds or removes one user in its parent's map, creating the map on first use.
     */
    private void selectUser(String parentGuid, String guid, boolean isSelected, JSONObject data){
        HashMap<String, JSONObject> dictSel = userSelectionsByDept.get(parentGuid);
        if(dictSel==null){
            dictSel = new HashMap<>();
            userSelectionsByDept.put(parentGuid,dictSel);
        }

        if(isSelected){
           dictSel.put(guid,data);
        }
        else {
            dictSel.remove(guid);
        }
    }

    /**
     * Recursive over the subtree. Selecting adds every direct user child to this department's map
     * and recurses into each sub-department. Deselecting clears this map and recurses into
     * sub-departments. The map is created even when the department has no children.
     */
    private void setDeptSelection(String deptGuid, boolean isSelected){

        HashMap<String, JSONObject> dictUsers = userSelectionsByDept.get(deptGuid);
        if(dictUsers==null){
            dictUsers = new HashMap<>();
            userSelectionsByDept.put(deptGuid,dictUsers);
        }

        List<JSONObject> children = childrenByParent.get(deptGuid);
        if(children==null || children.isEmpty()){
            return;
        }

        if(isSelected){
            for(JSONObject item: children){
                String guid = item.getString("guid");
                // Children whose skin is not "user" are treated as departments and recursed into.
                if("user".equals(item.getString("iconSkin"))){
                    dictUsers.put(guid,item);
                }
                else {
                    setDeptSelection(guid, true);
                }
            }
        }
        else {
            dictUsers.clear();

            for(JSONObject item: children){
                if("dept".equals(item.getString("iconSkin"))){
                    String guid = item.getString("guid");
                    setDeptSelection(guid,false);
                }
            }
        }
    }

    /**
     * Total users anywhere below a department. Example: two direct users plus a sub-department
     * holding three gives 5. An unknown guid gives 0.
     */
    private int countUsers(String deptGuid){
        int count = 0;
        List<JSONObject> children = childrenByParent.get(deptGuid);
        if(children!=null){
            for(JSONObject item: children){
                if("user".equals(item.getString("iconSkin"))){
                    count++;
                }
                else {
                    count += countUsers(item.getString("guid"));
                }
            }
        }
        return count;
    }

    /**
     * The same walk as countUsers, but a user counts only if its guid is in this department's own
     * map, matching how bindUserItem shows the tick.
     */
    private int countSelectedUsers(String deptGuid){
        int count = 0;
        List<JSONObject> children = childrenByParent.get(deptGuid);
        if(children!=null){
            HashMap<String,JSONObject> dictUsers = userSelectionsByDept.get(deptGuid);
            for(JSONObject item: children){
                String guid = item.getString("guid");
                if("user".equals(item.getString("iconSkin"))){
                    if(dictUsers!=null && dictUsers.containsKey(guid)){
                        count++;
                    }
                }
                else {
                    count += countSelectedUsers(guid);
                }
            }
        }
        return count;
    }

    private void bindUserItem(ViewHolder holder, final JSONObject data, int position){
        CommonImageView image = holder.getView(R.id.image);
        TextView nameView = holder.getView(R.id.name);
        TextView phoneView = holder.getView(R.id.phone);
        TextView roleNameView = holder.getView(R.id.roleName);
        final CheckableImageView checkView = holder.getView(R.id.checkbox);

        final String guid = data.getString("guid");
        String name = data.getString("name");
        String phone = data.getString("mobile");
        final String parentGuid = data.getString("parentGuid");

        // Visibility is reset on every bind because holders are recycled across rows.
        roleNameView.setVisibility(View.GONE);
        phoneView.setVisibility(View.VISIBLE);
        checkView.setVisibility(View.VISIBLE);

        nameView.setText(name);
        phoneView.setText(phone);

        // The tick mirrors the parent department's selection map; with no map the user shows as
        // unticked.
        HashMap<String, JSONObject> dict = userSelectionsByDept.get(parentGuid);
        if(dict==null){
            checkView.setChecked(false);
        }
        else {
            checkView.setChecked(dict.containsKey(guid));
        }

        image.setPhone(phone);
        image.setCircularImage(true);

        // Avatar text is "#" for an empty name, otherwise the last character, e.g. "abc" gives
        // "c".
        if(TextUtils.isEmpty(name)){
            image.setText("#");
        }
        else{
            int len = name.length();
            if(len>1){
                image.setText(name.substring(len-1,len));
            }
            else {
                image.setText(name);
            }
        }

        image.loadResolvedImage(guid);

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the checkbox as currently shown; it is recorded
                // in the map first and then drawn.
                boolean isChecked = !checkView.isChecked();

                selectUser(parentGuid,guid,isChecked,data);
                checkView.setChecked(isChecked);
            }
        });
    }

    private void bindDeptItem(ViewHolder holder, final JSONObject item, final int position){
        TextView deptView = holder.getView(R.id.deptView);
        TextView queryBtn = holder.getView(R.id.queryBtn);
        View checkLayout = holder.getView(R.id.checkLayout);
        final CheckableImageView checkView = holder.getView(R.id.checkbox);
        View iconView = holder.getView(R.id.iconView);
        View dividerView = holder.getView(R.id.dividerView);

        final String id = item.getString("guid");
        final String name = item.getString("name");
        String iconSkin = item.getString("iconSkin");


        deptView.setText(name);

        queryBtn.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        checkLayout.setVisibility(View.VISIBLE);

        // Three states from the counts: none selected shows unticked, all selected shows ticked,
        // and some selected shows ticked with the partial mark. Example: 5 users with 2 selected
        // is partial. A department with no users shows unticked.
        int totalCount = countUsers(id);
        int selectedCount = countSelectedUsers(id);
        if(selectedCount==0){
            checkView.setChecked(false);
        }
        else if(selectedCount == totalCount){
            checkView.setChecked(true);
        }
        else {
            checkView.setChecked(true);
            checkView.setPartiallyChecked(true);
        }

        // The divider is hidden on the last row and between two rows of the same skin, so it
        // appears only where departments give way to users. Example: departments at rows 0 to 2
        // and a user at row 3 put a divider under row 2 only.
        if(position>=displayList.size()-1){
            dividerView.setVisibility(View.GONE);
        }
        else {
            JSONObject nextItem = displayList.get(position+1);
            String nextIconSkin = nextItem.getString("iconSkin");
            if(iconSkin!=null && iconSkin.equals(nextIconSkin)){
                dividerView.setVisibility(View.GONE);
            }
            else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        // Tapping the row opens the department: it pushes a breadcrumb tab and makes this the
        // current level. With a search active, the search box is cleared instead of calling
        // refreshDisplay directly.
        holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //填充地址栏数据
                YumAddressBookItemInfo itemInfo = new YumAddressBookItemInfo();
                itemInfo.setGuid(id);
                itemInfo.setName(name);

                deptTabView.addTab(itemInfo);
                selectedDeptGuid = id;

                if(searchView.isContentEmpty()){
                    refreshDisplay();
                }
                else {
                    searchView.setContent("");
                }
            }
        });

        // The checkbox area has its own listener, separate from the row tap. A partial department
        // becomes fully selected; otherwise the tick is toggled for the whole subtree.
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkView.isPartiallyChecked()){
                    setDeptSelection(id,true);
                    checkView.setChecked(true);
                }
                else {
                    boolean isChecked = !checkView.isChecked();

                    setDeptSelection(id,isChecked);
                    checkView.setChecked(isChecked);
                }
            }
        });
    }

    /**
     * Gathers every selected user from all department maps into comma-joined guid and mobile
     * strings, in HashMap order rather than display order. Example: two users give "g1,g2" and
     * "m1,m2". A missing mobile is appended as "null".
     */
    private void submitSelection(){
        StringBuilder builderGuid = new StringBuilder();
        StringBuilder builderMobile = new StringBuilder();

        Iterator<HashMap<String,JSONObject>> it= userSelectionsByDept.values().iterator();
        while (it.hasNext()) {
            HashMap<String,JSONObject> dictUser = it.next();
            Iterator<JSONObject> it2 = dictUser.values().iterator();

            while (it2.hasNext()) {
                JSONObject user = it2.next();
                String guid = user.getString("guid");
                String mobile = user.getString("mobile");
                builderGuid.append(guid).append(",");
                builderMobile.append(mobile).append(",");
            }
        }

        // With nothing selected both builders are empty, so the user is warned and nothing is
        // sent; this check also keeps deleteCharAt below from running on an empty builder.
        if(builderGuid.length()<=0 || builderMobile.length()<=0){
            CommonTools.showErrorToast(activity,"请选择人员！");
            return;
        }

        //去掉最后一个逗号
        builderGuid.deleteCharAt(builderGuid.length()-1);

        //去掉最后一个逗号
        builderMobile.deleteCharAt(builderMobile.length()-1);


        activity.showProgress("提交数据中...");
        JSONObject param = new JSONObject();
        param.put("guid", sourceGuid);
        param.put("type", "passing");
        param.put("result", builderGuid.toString());
        param.put("mobiles", builderMobile.toString());

        NetResultParser async=new NetResultParser(activity);
        async.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // After a successful push, local state and the selections held by the region and
                // position pickers are cleared, and the notice-sending activities are closed.
                activity.showWarningToast("推送成功");

                clear();

                YumRegionSelectActivity.clearCachedRegions();
                YumPositionSelectActivity.clearSelection();
                YumNoticeSendActivity.finishAll();
            }
        });
        // The payload is posted as a JSON string to the "push_notice" interface.
        NetWorkMgr.INSTANCE.postJson(null,"push_notice",param.toJSONString(),async,null,true);

    }

    private void initUI(){
        final View rootView = getView();

        // The top bar id comes from the workflow module's resources, not this module's R.
        TopBar topBar = (TopBar) rootView.findViewById(com.lorsavio.workflow.R.id.topBar);

        searchView = rootView.findViewById(R.id.searchView);
        deptTabView = rootView.findViewById(R.id.deptTabView);
        RecyclerView rc = rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.emptyView);

        topBar.setTitle("人员选择");
        topBar.setRightText("确认");
        searchView.setHint("请输入人员名称或手机号");
        deptTabView.setFirstData("人员选择");

        rc.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        rc.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                // Back navigation is tried first (clear the search, or go up one tab); the
                // fragment clears its state and closes only when there is nothing left to undo.
                boolean handled = handleBackPressed();
                if(!handled){
                    clear();

                    activity.finishWithAnimation();
                }
            }

            @Override
            public void rightBtnClick() {
                submitSelection();
            }
        });

        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String content) {
                filterUsers(content);
            }
        });

        deptTabView.setListener(new YumDeptTabView.OnItemClickListener() {
            @Override
            public void onItemClick(YumAddressBookItemInfo item, int position) {
                // The Default-level tab is the root breadcrumb and returns to the root items.
                if(item.getLevel()== YumAddressBookLevel.Default){
                    selectedDeptGuid = null;
                }
                else {
                    selectedDeptGuid = item.getGuid();
                }

                if(searchView.isContentEmpty()){
                    refreshDisplay();
                }
                else {
                    searchView.setContent("");
                }
            }
        });

        // Both delegates share displayList and choose a layout by iconSkin: "dept" rows bind
        // through bindDeptItem and "user" rows through bindUserItem.
        adapter = new MultiItemTypeAdapter<JSONObject>(activity,displayList);
        adapter.addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                bindDeptItem(holder,item,position);
            }

            @Override
            public boolean isForViewType(JSONObject item, int position) {
                return "dept".equals(item.getString("iconSkin"));
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.yum_recycle_item_dept;
            }
        });

        adapter.addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                bindUserItem(holder,item,position);
            }

            @Override
            public boolean isForViewType(JSONObject item, int position) {
                return "user".equals(item.getString("iconSkin"));
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.user_select_fragment_item;
            }
        });
        rc.setAdapter(adapter);

    }

    /**
     * Returns true when it consumed the back action: a non-empty search is cleared first;
     * otherwise the tab view goes up one level. It returns false when the tab view is absent or
     * already at the root, so the caller can close the screen.
     */
    public boolean handleBackPressed(){
        if(searchView.isContentEmpty()){
            if(deptTabView!=null){
                return deptTabView.goBack();
            }
            else {
                return false;
            }
        }
        else {
            searchView.setContent("");
            return true;
        }
    }

    public void setSourceGuid(String sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Empties the tree and all selections. The adapter is not notified here, so callers that keep
     * the screen open must refresh it themselves.
     */
    public void clear(){
        displayList.clear();
        allUsers.clear();
        rootItems.clear();

        userSelectionsByDept.clear();
        childrenByParent.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (BaseActivity) getActivity();

        // initUI must run before initData, because buildTree notifies the adapter that initUI
        // creates.
        initUI();
        initData();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.yum_activity_address_book, null);
    }

}
