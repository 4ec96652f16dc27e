/*
 * Loads a flat list of JSON nodes from the cloud interface named by interfaceName and indexes them
 * by guid, by parent and by root flag. It shows one tree level at a time, with a breadcrumb tab
 * bar and a search box. Tapping a row that has children drills into it; tapping a leaf, or any
 * row's check area, toggles selection. A toggle cascades down to every descendant and up to the
 * ancestors. The selection lives in selectedItems and is handed to OnSelectListener on confirm.
 * The title, hint and interfaceName setters have effect only if called before onActivityCreated,
 * because initUI and initData read them there.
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
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.view.YumDeptTabView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class YumTreeSelectFragment extends Fragment {

    /**
     * Backs the adapter. The list is cleared and refilled in place because the adapter was built
     * over this exact reference.
     */
    private List<JSONObject> displayItems = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;
    /**
     * Every loaded node keyed by guid. Insertion order is kept, so search results follow the
     * server's order.
     */
    private LinkedHashMap<String, JSONObject> allItems = new LinkedHashMap<>();
    /**
     * Nodes whose isRoot is 1; they are shown when currentParentGuid is null.
     */
    private List<JSONObject> rootItems = new ArrayList<>();
    /**
     * Every checked node keyed by guid, including ancestors marked by the upward cascade. A row's
     * checkbox is drawn from membership here.
     */
    private HashMap<String, JSONObject> selectedItems = new HashMap<>();
    /**
     * Children lists keyed by parentGuid, in load order. A row can be drilled into only when its
     * guid has a non-empty entry.
     */
    private HashMap<String, List<JSONObject>> childrenByParent = new HashMap<>();
    private BaseActivity activity;
    private YumDeptTabView deptTabView;
    private SearchLayoutView searchView;
    private OnSelectListener listener;
    /**
     * Level now shown; null means the root level.
     */
    private String currentParentGuid;

    /**
     * message is the warning shown on confirm with nothing selected; interfaceName is the
     * interface that initData calls.
     */
    private String hint,title,message,interfaceName;
    private View emptyView;

    /**
     * The progress dialog is not dismissed by the callback itself. loadItems closes it after the
     * root level is on screen.
     */
    private void initData(){
        activity.showProgress("加载数据中...");
        NetResultParser resultParser =new NetResultParser(activity);
        resultParser.setKeepProgress(true);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(final String resultJson) {
                // Parsing and indexing run on AsyncTask's shared executor to keep them off the
                // main thread. loadItems posts the UI update back itself.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<JSONObject> list= JsonUtils.parseObjectList(resultJson);
                        loadItems(list);
                    }
                });
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface(interfaceName,false,resultParser);
    }

    /**
     * Requires getView() to be non-null, so it is only called from onActivityCreated, after
     * onCreateView.
     */
    private void initUI(){
        View view = getView();

        TopBar topBar= view.findViewById(com.lorsavio.workflow.R.id.topBar);
        searchView = view.findViewById(R.id.searchView);
        deptTabView = view.findViewById(R.id.deptTabView);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        emptyView = view.findViewById(R.id.emptyView);
        topBar.setTitle(title);
        topBar.setRightText("确认");
        searchView.setHint(hint);

        // The first tab carries the title and stands for the root level.
        deptTabView.setFirstData(title);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                // Back first clears the search or steps the tabs back one level. Only when neither
                // applies is all state wiped and the activity finished.
                if(!handleBack()){
                    clear();
                    activity.finishWithAnimation();
                }
            }

            @Override
            public void rightBtnClick() {
                confirmSelection();
            }
        });
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                filterItems(text);
            }
        });
        deptTabView.setListener(new YumDeptTabView.OnItemClickListener() {
            @Override
            public void onItemClick(YumAddressBookItemInfo item, int position) {
                // A Default-level tab means root; any other tab makes its guid the level to show.
                // The list is refreshed directly only when the search box is empty; otherwise the
                // box is cleared.
                if(item.getLevel()==YumAddressBookLevel.Default){
                    currentParentGuid=null;
                }else{
                    currentParentGuid=item.getGuid();
                }
                if(searchView.isContentEmpty()){
                    refreshItems();
                }else{
                    searchView.setContent("");
                }
            }
        });

        adapter = new CommonAdapter<JSONObject>(activity, R.layout.yum_recycle_item_dept, displayItems) {
            @Override
            protected void convert(ViewHolder helper, final JSONObject item, int position) {
                bindItem(helper, item, position);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called by the adapter for each bound row. The checkbox is redrawn from selectedItems on
     * every bind, so rows scrolled back into view show the cascaded state.
     */
    private void bindItem(ViewHolder helper, final JSONObject item, int position) {
        TextView deptView = helper.getView(R.id.deptView);
        TextView queryBtn= helper.getView(R.id.queryBtn);
        View checkLayout= helper.getView(R.id.checkLayout);
        final CheckableImageView checkbox = helper.getView(R.id.checkbox);
        View iconView = helper.getView(R.id.iconView);
        View dividerView = helper.getView(R.id.dividerView);

        final String id=item.getString("guid");
        final String parentGuid=item.getString("parentGuid");
        final String name=item.getString("name");

        dividerView.setVisibility(View.GONE);
        deptView.setText(name);

        queryBtn.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        checkLayout.setVisibility(View.VISIBLE);
        checkbox.setChecked(selectedItems.containsKey(id));

        helper.getConvertView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //如果可以向下钻取
                List<JSONObject> childs= childrenByParent.get(id);
                // A row without children acts like its check area. A row with children pushes a
                // breadcrumb tab and becomes the level shown.
                if(childs==null||childs.isEmpty()){
                    toggleChecked(checkbox, parentGuid, id, item);
                }else{
                    YumAddressBookItemInfo itemInfo=new YumAddressBookItemInfo();
                    itemInfo.setGuid(id);
                    itemInfo.setName(name);

                    deptTabView.addTab(itemInfo);
                    currentParentGuid = id;
                    if (searchView.isContentEmpty()) {
                        refreshItems();
                    } else {
                        searchView.setContent("");
                    }
                }
            }
        });

        // The check area always toggles, so a parent can be selected without drilling into it.
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked(checkbox,parentGuid,id,item);
            }
        });
    }

    /**
     * An empty keyword restores the current level. Otherwise every loaded node of every level is
     * matched by case-sensitive substring: "ab" matches "cab" and "abc" but not "a-b".
     */
    private void filterItems(String keyword){
        if(TextUtils.isEmpty(keyword)){
            refreshItems();
        } else {
            //搜索
            displayItems.clear();
            for (JSONObject item : allItems.values()) {
                String name = item.getString("name");
                if (name != null && name.contains(keyword)) {
                    displayItems.add(item);
                }
            }
            if (displayItems.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A parent with no entry in childrenByParent gives an empty list and shows emptyView.
     */
    private void refreshItems() {
        displayItems.clear();
        String parent=currentParentGuid;
        if(parent==null){
            displayItems.addAll(rootItems);
        }else{
            List<JSONObject> childs= childrenByParent.get(parent);
            if(childs!=null){
                displayItems.addAll(childs);
            }
        }
        if (displayItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A partially checked row always becomes fully checked; otherwise the row's state flips. The
     * change is pushed down the subtree, then up from the parent. Only this row's checkbox is
     * updated here; other rows show the new state when next bound.
     */
    private void toggleChecked(CheckableImageView checkView,String parentGuid,String guid,JSONObject jsonObject){
        if(checkView.isPartiallyChecked()){
            //半选中状态
            setSubtreeChecked(guid, true, jsonObject);
            updateAncestorsChecked(parentGuid, true);
            checkView.setChecked(true);
        }else{
            //全选和全不选
            boolean checked=!checkView.isChecked();
            setSubtreeChecked(guid, checked, jsonObject);
            updateAncestorsChecked(parentGuid, checked);
            checkView.setChecked(checked);
        }
    }

    /**
     * Adds or removes guid and, recursively, every descendant found through childrenByParent. The
     * recursion depth equals the tree depth below guid.
     */
    private void setSubtreeChecked(String guid,boolean checked,JSONObject item) {
        if(checked){
            selectedItems.put(guid, item);
        }else{
            selectedItems.remove(guid);
        }

        List<JSONObject> childs= childrenByParent.get(guid);
        if(childs!=null&&!childs.isEmpty()){
            if(checked){
                for(JSONObject child:childs){
                    String id=child.getString("guid");
                    setSubtreeChecked(id,true,child);
                }
            }else{
                for(JSONObject child:childs){
                    String id=child.getString("guid");
                    setSubtreeChecked(id,false,child);
                }
            }
        }
    }

    /**
     * Walks up through parentGuid and stops at a guid not in allItems, for example a root's
     * parent. Checking marks every ancestor. Unchecking removes an ancestor only when no
     * descendant of it is still selected. Example: A has checked children B and C. Unchecking B
     * counts 1 under A, so A stays and the walk stops. Unchecking C then counts 0, so A is removed
     * and the walk continues to A's parent.
     */
    private void updateAncestorsChecked(String guid,boolean checked){
        JSONObject item = allItems.get(guid);
        if(item!=null){
            if(checked){
                //选择节点
                selectedItems.put(guid,item);
                updateAncestorsChecked(item.getString("parentGuid"),true);
            }else{
                //取消选择节点
                if(countSelectedDescendants(guid)==0){
                    //全部取消情况下才需要维护上级
                    selectedItems.remove(guid);
                    updateAncestorsChecked(item.getString("parentGuid"),false);
                }
            }
        }
    }

    /**
     * Runs on the background thread. Every node, roots included, is filed under its parentGuid. A
     * repeated guid keeps the last object in allItems, but each copy is added to the child and
     * root lists.
     */
    private void loadItems(List<JSONObject> list) {
        for(JSONObject jsonObject:list){
            String guid=jsonObject.getString("guid");
            allItems.put(guid,jsonObject);

            String parentGuid=jsonObject.getString("parentGuid");
            if(jsonObject.getIntValue("isRoot")==1){
                rootItems.add(jsonObject);
            }
            List<JSONObject> childs= childrenByParent.get(parentGuid);
            if(childs==null){
                childs=new ArrayList<>();
                childrenByParent.put(parentGuid,childs);
            }
            childs.add(jsonObject);
        }

        //只加载第一层级
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayItems.addAll(rootItems);
                adapter.notifyDataSetChanged();
                activity.dismissProgressDialog();
            }
        });
    }

    /**
     * The result includes ancestors selected by the upward cascade and any items passed to
     * addSelected. With no listener set, a non-empty confirm does nothing.
     */
    private void confirmSelection() {
        if (selectedItems.isEmpty()) {
            CommonTools.showWarningToast(activity, message);
        } else {
            if (listener != null) {
                List<JSONObject> list=new ArrayList<>(selectedItems.values());
                listener.onSelect(list);
            }
        }
    }

    /**
     * Counts selected nodes anywhere below guid, excluding guid itself. The grandChilds check only
     * skips recursive calls that would return 0.
     */
    private int countSelectedDescendants(String guid) {
        int count = 0;
        List<JSONObject> children = childrenByParent.get(guid);
        if (children != null) {
            for (JSONObject child : children) {
                String cId=child.getString("guid");
                if (selectedItems.containsKey(cId)) {
                    count++;
                }
                List<JSONObject> grandChilds = childrenByParent.get(cId);
                if (grandChilds != null && !grandChilds.isEmpty()) {
                    count += countSelectedDescendants(cId);
                }
            }
        }
        return count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns true when the back press was consumed. It must run after initUI, since searchView is
     * dereferenced without a check.
     */
    public boolean handleBack(){
        if(searchView.isContentEmpty()){
            if(deptTabView!=null){
                return deptTabView.goBack();
            }
            return false;
        }else{
            searchView.setContent("");
            return true;
        }
    }

    /**
     * Preselects by guid without cascading to children or ancestors; a repeated guid overwrites
     * the earlier entry.
     */
    public void addSelected(List<JSONObject> list){
        if(list!=null&&!list.isEmpty()){
            for(JSONObject jsonObject:list){
                String id=jsonObject.getString("guid");
                selectedItems.put(id,jsonObject);
            }
        }
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Empties every collection but leaves currentParentGuid and the tab bar as they are.
     */
    public void clear(){
        displayItems.clear();
        allItems.clear();
        rootItems.clear();
        selectedItems.clear();
        childrenByParent.clear();
    }

    public interface OnSelectListener {
        void onSelect(List<JSONObject> items);
    }

    /**
     * The host must be a BaseActivity. initUI must come first because loadItems notifies the
     * adapter it creates.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity=(BaseActivity)getActivity();

        initUI();
        initData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.yum_activity_address_book,null);
    }
}
