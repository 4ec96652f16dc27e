/*
 * Shows a read-only list of employee JSON records (name, mobile, role), with an empty-state image
 * when there are none. The adapter is built over whatever list items holds when onActivityCreated
 * runs, so setItems must be called before then; a later replacement is not seen by the adapter.
 */
package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumUnPlanEmpDetailFragment extends Fragment {

    private Activity activity;

    private CommonAdapter<JSONObject> adapter;

    private List<JSONObject> items = new ArrayList<JSONObject>();

    /**
     * A null argument is ignored and the previous list kept. The reference is stored as given, not
     * copied.
     */
    public void setItems(List<JSONObject> items) {
        if (items != null){
            this.items = items;
        }
    }

    /**
     * Returns without building anything if the view does not exist yet.
     */
    private void initUI() {
        View view = getView();
        if (view == null){
            return;
        }
        ImageView emptyView = (ImageView) view.findViewById(R.id.panel_emptyview);
        ListView listView = (ListView) view.findViewById(R.id.panel_listview);
        listView.setEmptyView(emptyView);
        adapter = new CommonAdapter<JSONObject>(activity, R.layout.user_select_fragment_item,items){
            @Override
            protected void convert(ViewHolder helper, JSONObject item, int position) {
                TextView nameView = helper.getView(R.id.name);
                CommonImageView imageView = helper.getView(R.id.image);
                TextView phoneView = helper.getView(R.id.phone);
                TextView roleView = helper.getView(R.id.roleName);

                String emp_name = item.getString("emp_name");
                String mobile = item.getString("mobile");
                String role_name = item.getString("role_name");

                imageView.setPhone(mobile);
                imageView.setCircularImage(true);
                nameView.setText(emp_name);
                phoneView.setText(mobile);
                roleView.setText(role_name);

                // The avatar text is the last character of the name, or "#" when the name is
                // empty. Example: "Li Ming" gives "g"; a one-character name is shown whole.
                if (TextUtils.isEmpty(emp_name)){
                    imageView.setText("#");
                } else {
                    int length = emp_name.length();
                    if (length > 1){
                        imageView.setText(emp_name.substring(length-1,length));
                    } else {
                        imageView.setText(emp_name);
                    }
                }
                imageView.loadUrl(null);

            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        initUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_querylist_fragment2,null);
    }
}
