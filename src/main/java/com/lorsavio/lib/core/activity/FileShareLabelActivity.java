/*
 * Loads the file-share tags for the stored user and department from a cloud endpoint and shows
 * them as a list; tapping a tag opens FileShareActivity with that tag. The adapter wraps the tags
 * field directly, so the network callback refills that list in place and then notifies the
 * adapter. onCreate builds the views before starting the load, because the success callback relies
 * on the adapter already existing.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FileShareLabelActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private CommonAdapter<String> adapter;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled rather than replaced;
     * reassigning it would leave the adapter showing the old list.
     */
    private List<String> tags = new ArrayList<>();

    private void loadTags() {
        // Missing keys fall back to empty strings, which are still sent as query parameters.
        String userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        String deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String netResultVO) {
                // Cleared first so a repeated load replaces the previous entries instead of
                // appending duplicates.
                tags.clear();
                if (!TextUtils.isEmpty(netResultVO)) {
                    // The body is read as a JSON array whose elements are each taken as a string,
                    // e.g. ["a","b"] gives two tags.
                    JSONArray jsonArray = JSON.parseArray(netResultVO);
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        String temp = jsonArray.getString(i);
                        tags.add(temp);
                    }
                }

                // An empty or missing body still yields one placeholder entry, so after any
                // successful response the list has at least one row.
                if (tags.isEmpty()) {
                    tags.add("默认标签");
                }
                adapter.notifyDataSetChanged();
            }
        });
        JSONObject param = new JSONObject();
        param.put("emp_guid", userGuid);
        param.put("dept_guid", deptGuid);
        // The emp_guid and dept_guid values are turned into a query string and appended to the
        // endpoint path.
        String getCode = "file-service/v2/tag/list" + StringUtils.toQueryString(param);
        NetWorkMgr.INSTANCE.execCloudInterface(getCode, false, parser);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("文件共享");
        topBar.setTopBarClickListener(new TopBarClickListener() {

            @Override
            public void leftBtnClick() {
                FileShareLabelActivity.this.finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        SearchLayoutView searchLayoutView = (SearchLayoutView) findViewById(R.id.search_layout);
        // The shared query-list layout carries a search bar that this screen does not use.
        searchLayoutView.setVisibility(View.GONE);
        ImageView emptyImageView = (ImageView) findViewById(R.id.panel_emptyview);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        listView.setEmptyView(emptyImageView);
        // Each row just shows the tag text in panel_title.
        adapter = new CommonAdapter<String>(this, R.layout.item_file_share_label, tags) {
            @Override
            public void convert(ViewHolder holder, String s, int position) {
                holder.setText(R.id.panel_title, s);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout);
        // Must run before loadTags, since the load's success callback calls
        // adapter.notifyDataSetChanged.
        initViews();
        loadTags();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen tag string is handed to the next screen under the "EXTRA_DATA" key.
        Intent intent = new Intent(this, FileShareActivity.class);
        // The list adds no header rows, so position maps straight onto tags.
        intent.putExtra("EXTRA_DATA", tags.get(position));
        startActivity(intent);
    }
}
