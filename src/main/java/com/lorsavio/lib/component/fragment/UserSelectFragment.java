/*
 * Lists users held as string maps, with a name search and either single-tap picking or
 * multi-select toggling. setUsers fills a full list and a visible copy. The search rebuilds the
 * visible list from the full one, and both click handling and the adapter read positions from that
 * visible list. In multi-select mode the selection is a map from mobile number to name, shared by
 * the click handler, the check marks and getSelectedUsers. Configuration setters are read when
 * rows are inflated, so they belong before the list is first shown.
 */
package com.lorsavio.lib.component.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSelectFragment extends Fragment {
    /**
     * Every user given to setUsers. The search always filters from here.
     */
    private List<Map<String, String>> allUsers = new ArrayList<>();
    /**
     * Rows actually shown. These are the same map objects as in allUsers, so flags written into a
     * row's map are seen through both lists.
     */
    private List<Map<String, String>> visibleUsers = new ArrayList<>();
    private ListView listView;
    private MyAdapter adapter;
    private String imageRoot;
    private String tenantId;

    /**
     * Keyed by mobile number with the name as value, so two users sharing a number select and
     * deselect together.
     */
    private HashMap<String, String> selectedUsers = new HashMap<>();
    private boolean multiSelect;
    private OnItemClickListener itemClickListener;

    private boolean showRoleName;

    /**
     * Returns the field itself, so changes made by the caller show up in the check marks.
     */
    public HashMap<String, String> getSelectedUsers() {
        return selectedUsers;
    }

    public boolean isSelectionEmpty() {
        return selectedUsers.isEmpty();
    }

    /**
     * Copies the list entries into both lists, so later edits to the caller's list are not seen,
     * though the maps themselves are shared. Before onActivityCreated the adapter is null, and the
     * rows appear once it is set up.
     */
    public void setUsers(List<Map<String, String>> users) {
        visibleUsers.clear();
        allUsers.clear();
        allUsers.addAll(users);
        visibleUsers.addAll(users);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Merges into the existing selection, and an equal key replaces the earlier name.
     */
    public void addSelectedUsers(HashMap<String, String> selections) {
        if (selections != null) {
            this.selectedUsers.putAll(selections);
        }
    }

    /**
     * Read on inflate and on each tap. The checkbox is made visible only on rows inflated while
     * this is true.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setShowRoleName(boolean showRoleName) {
        this.showRoleName = showRoleName;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageRoot = ImageHelper.getImageBaseUrl();
        // Read once here for building thumbnail URLs, with an empty string when no tenant is
        // stored.
        tenantId = DbEditor.INSTANCE.getString("tenantId", "");

        SearchLayoutView searchLayoutView = (SearchLayoutView) getView().findViewById(R.id.search_layout);
        ImageView emptyView = (ImageView) getView().findViewById(R.id.panel_emptyview);
        listView = (ListView) getView().findViewById(R.id.panel_listview);
        searchLayoutView.setVisibility(View.VISIBLE);
        searchLayoutView.setHint("名称检索");

        listView.setEmptyView(emptyView);
        searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                // Case-sensitive substring match on the name. An empty keyword restores everyone,
                // and users without a name never match a non-empty keyword. For example, "an"
                // keeps "Jane" but not "Ann".
                visibleUsers.clear();
                if (TextUtils.isEmpty(keyword)) {
                    visibleUsers.addAll(allUsers);
                }
                else {
                    for (Map<String, String> map : allUsers) {
                        String name = map.get("name");
                        if (!TextUtils.isEmpty(name) && name.contains(keyword)) {
                            visibleUsers.add(map);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the filtered list, so this is the tapped row even while a
                // search is active.
                Map<String, String> userInfo = visibleUsers.get(i);
                if (multiSelect) {
                    String name = userInfo.get("name");
                    String phone = userInfo.get("mobile");
                    // Toggles by mobile number. The "{selected}" flag is also written into the
                    // user's map, but check marks here are drawn from selectedUsers.
                    if (selectedUsers.containsKey(phone)) {
                        selectedUsers.remove(phone);
                        userInfo.put("{selected}", "false");
                    }
                    else {
                        selectedUsers.put(phone, name);
                        userInfo.put("{selected}", "true");
                    }
                    adapter.notifyDataSetChanged();
                }
                else {
                    // In single mode nothing is recorded, and the map goes straight to the
                    // listener, if one is set.
                    if (itemClickListener != null) {
                        itemClickListener.click(userInfo);
                    }
                }
            }
        });

        // adapter stays null until this line, which is why setUsers checks it.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_select_fragment, null);
        return v;
    }

    public void onPositionSelected(int position) {

    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleUsers.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View itemView;
            if (view == null) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.user_select_fragment_item, null);
                holder = new ViewHolder();
                holder.tvName = itemView.findViewById(R.id.name);
                holder.imageView = itemView.findViewById(R.id.image);
                holder.tvPhone = itemView.findViewById(R.id.phone);
                holder.tvRoleName = itemView.findViewById(R.id.roleName);
                holder.checkView = itemView.findViewById(R.id.checkbox);
                // Checkbox and role name visibility are fixed when a row is inflated, and recycled
                // rows keep them.
                if (multiSelect) {
                    holder.checkView.setVisibility(View.VISIBLE);
                }

                if (showRoleName) {
                    holder.tvRoleName.setVisibility(View.VISIBLE);
                }

                itemView.setTag(holder);
            }
            else {
                itemView = view;
                holder = (ViewHolder) view.getTag();
            }

            Map<String, String> map = visibleUsers.get(i);
            String name = map.get("name");
            String phone = map.get("mobile");
            String roleName = map.get("role_name");
            holder.imageView.setPhone(phone);
            holder.imageView.setCircularImage(true);
            holder.tvName.setText(name);
            holder.tvPhone.setText(phone);
            holder.tvRoleName.setText(roleName);
            // The avatar text is the name's last character, or "#" when there is no name. For
            // "Wei", length 3 gives substring(2, 3), which is "i".
            if (TextUtils.isEmpty(name)) {
                holder.imageView.setText("#");
            }
            else {
                int length = name.length();
                if (length > 1) {
                    holder.imageView.setText(name.substring(length - 1, length));
                }
                else {
                    holder.imageView.setText(name);
                }
            }

            String icon = map.get("icon");
            String imageUrl = "";
            if (!StringUtils.isEmpty(icon)) {
                // A row whose "{isIconPathFull}" is "true" uses its icon as a complete URL.
                // Otherwise the icon is turned into a thumbnail URL under imageRoot for the
                // tenant. Without an icon, an empty URL is passed.
                boolean isFullPath = "true".equals(map.get("{isIconPathFull}"));
                if (!isFullPath) {
                    imageUrl = ImageHelper.buildThumbnailUrl(imageRoot, icon, tenantId, false);
                }
                else {
                    imageUrl = icon;
                }
            }
            holder.imageView.loadImage(imageUrl);

            // The checkbox is set on every bind, checked or not, so a recycled row does not keep
            // the previous user's state.
            if (multiSelect) {
                if (selectedUsers.containsKey(phone)) {
                    holder.checkView.setChecked(true);
                }
                else {
                    holder.checkView.setChecked(false);
                }
            }
            return itemView;
        }

        private class ViewHolder {
            private CommonImageView imageView;
            private TextView tvName;
            private TextView tvPhone;
            private TextView tvRoleName;
            private CheckableImageView checkView;
        }
    }

    /**
     * Receives the tapped user's map, and only in single-select mode.
     */
    public interface OnItemClickListener {
        void click(Map<String, String> userInfo);
    }
}
