/*
 * Shows a searchable list of users and reports a tapped user to a listener. setUsers fills
 * allUsers, the full set, and filteredUsers, the subset MyAdapter draws. Each query from the
 * search box rebuilds filteredUsers from allUsers. setUsers may run before the view exists,
 * because initUI attaches the adapter to whatever filteredUsers holds at that point.
 */
package com.lorsavio.workflow.fragment;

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

import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.view.SearchLayoutView;

import java.util.ArrayList;
import java.util.List;

public class UserSelectFragment extends Fragment {
    private MyAdapter adapter;
    private ListView listView;

    private List<IMUser> allUsers  = new ArrayList<>();
    private List<IMUser> filteredUsers = new ArrayList<>();

    /**
     * Receives the chosen user; set through setItemClickListener, and taps do nothing while it is
     * null.
     */
    public interface OnItemClickListener{
        void click(IMUser imUser);
    }
    private OnItemClickListener clickListener;

    /**
     * Adapter over filteredUsers, so row positions refer to the filtered subset, not to allUsers.
     */
    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return filteredUsers==null?0:filteredUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredUsers.get(position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder{
            private TextView tvName;
            private TextView tvPhone;
            private CommonImageView imageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            View veiw = null;
            // New rows are inflated and their views cached in a ViewHolder tag; recycled rows
            // reuse it.
            if(convertView == null){
                holder = new ViewHolder();
                veiw = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_user_select,null);
                holder.tvName =(TextView) veiw.findViewById(R.id.name);
                holder.tvPhone =(TextView) veiw.findViewById(R.id.phone);
                holder.imageView=(CommonImageView) veiw.findViewById(R.id.image);

                holder.imageView.setCircularImage(true);

                veiw.setTag(holder);
            }else{
                veiw = convertView;
                holder = (ViewHolder) veiw.getTag();
            }


            IMUser item = filteredUsers.get(position);
            String name = item.getName();
            String phone = item.getMobile();
            String icon = item.getIcon();
            icon = ImageHelper.getShowImageUrl(icon);

            holder.tvName.setText(name);
            holder.tvPhone.setText(phone);
            // Hands name and mobile to the image view as placeholder text, then starts loading the
            // icon URL.
            holder.imageView.setPlaceholderText(item.getName(), item.getMobile());
            holder.imageView.loadUrl(icon);
            return veiw;
        }
    }

    private void initUI(){
        final SearchLayoutView searchLayoutView = (SearchLayoutView) getView().findViewById(R.id.search_layout);
        final ImageView emptyView= (ImageView) getView().findViewById(R.id.panel_emptyview);
        listView = (ListView) getView().findViewById(R.id.panel_listview);

        searchLayoutView.setVisibility(View.VISIBLE);
        searchLayoutView.setHint("名称检索");
        listView.setEmptyView(emptyView);

        // An empty query restores every user. Otherwise a user is kept when its name contains the
        // query as a case-sensitive substring, so "ab" keeps "xaby" but not "xAby". Users with
        // empty names are skipped for any non-empty query.
        searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String s) {
                filteredUsers.clear();
                if(TextUtils.isEmpty(s)){
                    filteredUsers.addAll(allUsers);
                }
                else{
                    for(IMUser user:allUsers){
                        String name = user.getName();
                        if(TextUtils.isEmpty(name))continue;
                        if(name.contains(s)){
                            filteredUsers.add(user);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filteredUsers, so the listener gets the user shown in that row
                // even after a search narrows the list.
                IMUser user = filteredUsers.get(position);
                if(clickListener!=null){
                    clickListener.click(user);
                }
            }
        });
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_user_select,null);
        return view;
    }

    /**
     * Replaces both lists with the new users, discarding any earlier search result. The adapter is
     * notified only once initUI has created it.
     */
    public void setUsers(List<IMUser> users) {
        filteredUsers.clear();
        allUsers.clear();
        allUsers.addAll(users);
        filteredUsers.addAll(users);

        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any earlier listener; null turns taps into no-ops.
     */
    public void setItemClickListener(OnItemClickListener listener){
        clickListener= listener;
    }
}
