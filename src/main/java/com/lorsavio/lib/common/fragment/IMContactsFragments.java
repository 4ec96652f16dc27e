/*
 * Shows a flat contact list in sections, with a sidebar index and an optional name search, and
 * reports the tapped user through the inherited selection listener. When the host activity is
 * created, the views are wired first and the data is loaded second. The adapter wraps
 * filteredUsers directly, so loading and searching refill that same list in place and then notify
 * the adapter. allUsers keeps the full set loaded at start, and each search rebuilds the visible
 * list from it. setSearchEnabled only takes effect if it is called before onActivityCreated.
 */
package com.lorsavio.lib.common.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.adapter.IMUserSectionAdapter;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.common.view.Sidebar;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.ArrayList;
import java.util.List;

public class IMContactsFragments extends BaseUserSelectFragment{

    private BaseActivity activity;
    private boolean searchEnabled;

    /**
     * Full set of users from the last load; the source for every search.
     */
    private List<IMUser> allUsers = new ArrayList<>();
    /**
     * Backing list of the adapter; it must be changed in place and never reassigned, or the
     * adapter would keep showing the old list.
     */
    private List<IMUser> filteredUsers = new ArrayList<>();
    private IMUserSectionAdapter adapter;

    private void initData(){
        filteredUsers.clear();
        allUsers.clear();

        List<IMUser> users = ImUserHelper.getUsersByPermission(null,null);
        filteredUsers.addAll(users);
        allUsers.addAll(users);

        // In onActivityCreated this runs after initUI, so the adapter already exists; the check
        // only matters if the call order changes.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        if(readyListener != null){
            readyListener.ready();
        }
    }

    private void initUI(){
        Sidebar sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
        ListView listView = (ListView) getView().findViewById(R.id.list);
        View panelSearch = getView().findViewById(R.id.panel_search_layout);
        SearchLayoutView searchLayoutView = (SearchLayoutView) getView().findViewById(R.id.panel_search);
        // When search is off, the panel keeps the visibility set by the layout.
        if(searchEnabled) {
            panelSearch.setVisibility(View.VISIBLE);
            searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
                @Override
                public void onSearch(String keyword) {
                    filterUsers(keyword);
                }
            });
        }

        adapter = new IMUserSectionAdapter(getActivity(), R.layout.adapter_contacts_list, filteredUsers);
        listView.setAdapter(adapter);
        sidebar.setListView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(selectedListener != null) {
                    // The position indexes filteredUsers, so a tap during a search returns the
                    // user shown in that row.
                    IMUser selectedUser = filteredUsers.get(position);
                    selectedListener.onSelected(activity, selectedUser);
                }
            }
        });
    }


    /**
     * Case-sensitive substring match on the name; for example, "an" keeps "Zhang" and "Wang" but
     * drops "Li". A null or empty keyword restores every user, and users with a null name never
     * match a non-empty keyword.
     */
    private void filterUsers(String name){
        filteredUsers.clear();
        if(TextUtils.isEmpty(name)) {
            filteredUsers.addAll(allUsers);
        }else{
            for(IMUser user:allUsers){
                String userName = user.getName();
                if(userName != null && userName.contains(name)){
                    filteredUsers.add(user);
                }
            }
        }
        // Relies on the adapter created in initUI.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity, or this cast throws.
        activity = (BaseActivity) getActivity();
        initUI();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, null);
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }
}
