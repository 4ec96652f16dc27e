/*
 * Shows every user from ImUserHelper in a checkbox list with a search box and a sidebar, so
 * members can be picked. The users are loaded in the background while a progress dialog is shown,
 * then handed to PickContactAdapter on the UI thread. Ticks go into the inherited selectedUsers
 * map, keyed by mobile. Users in the inherited initialMembers list are drawn in gray and kept
 * checked. The current user, matched on the stored "mobile" value, cannot be picked.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.common.view.Sidebar;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.adapter.ContactAdapter;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.List;

public class IMContactsSelectFragment extends AbstractIMContactsSelectFragment {
    /**
     * Stays null until the background load has finished and set it on the UI thread.
     */
    private PickContactAdapter contactAdapter;
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the XML root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.activity_group_pick_contacts, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        SearchLayoutView searchLayoutView = (SearchLayoutView) rootView.findViewById(R.id.panel_search);
        listView = (ListView) rootView.findViewById(R.id.list);
        Sidebar sidebar = (Sidebar) rootView.findViewById(R.id.sidebar);

        sidebar.setListView(listView);
        searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                // Search text is handed to the adapter's filter.
                contactAdapter.getFilter().filter(text);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
                // A tap anywhere on the row toggles its checkbox, which runs the checked-change
                // listener set in getView.
                CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                checkBox.toggle();
            }
        });

        activity.showProgress("加载界面中...");
        // The user query runs on AsyncTask's executor, off the main thread. The adapter is then
        // built and attached through runOnUiThread, and the progress dialog is dismissed there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<IMUser> alluserList = ImUserHelper.getUsersByPermission(null, null);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactAdapter = new PickContactAdapter(activity, R.layout.row_contact_with_checkbox, alluserList);
                        listView.setAdapter(contactAdapter);

                        activity.dismissProgressDialog();
                    }
                });

            }
        });
    }

    private class PickContactAdapter extends ContactAdapter {

        private Context context;

        private PickContactAdapter(Context context, int resource, List<IMUser> users) {
            super(context, resource, users);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            final IMUser userInfo = getItem(position);
            // Selections are keyed by mobile, so two users with the same mobile share one entry in
            // selectedUsers.
            final String userId = userInfo.getMobile();
            if (initialMembers != null && initialMembers.contains(userInfo)) {
                checkBox.setButtonDrawable(R.drawable.checkbox_bg_gray_selector);
            } else {
                checkBox.setButtonDrawable(R.drawable.checkbox_bg_selector);
            }

            // The listener is set before the state is restored below. On a recycled row, this
            // replaces the old listener, which is bound to another user, before setChecked can
            // fire it.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Members already in the group are forced back to checked, so they can never
                    // be unticked or added to selectedUsers.
                    if (initialMembers != null && initialMembers.contains(userInfo)) {
                        checkBox.setChecked(true);
                    } else {
                        // Ticking your own row is undone with a toast. The inner setChecked(false)
                        // re-enters this listener with isChecked false and changes nothing.
                        if(userId != null && userId.equals(DbEditor.INSTANCE.getString("mobile",""))) {
                            if(isChecked) {
                                ((CheckBox) buttonView).setChecked(false);
                                CommonTools.showToast(context,"您不能同自己聊天！",2);
                            }
                        }else if (isChecked) {
                            selectedUsers.put(userId, userInfo);
                        } else {
                            selectedUsers.remove(userId);
                        }
                    }
                }
            });
            // 设置check状态
            if (initialMembers != null && initialMembers.contains(userInfo)) {
                checkBox.setChecked(true);
            } else {
                // These setChecked calls re-run the listener. It puts back or removes the same
                // entry, so selectedUsers is unchanged.
                if (selectedUsers.get(userId) == null) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }

            return view;
        }



    }
}
