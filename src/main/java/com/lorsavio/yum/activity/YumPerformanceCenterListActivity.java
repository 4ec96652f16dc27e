/*
 * Lets the user pick a department under one accounting centre and returns the choice to the
 * caller. onCreate takes the centre id from the intent, builds the views and adapter, then
 * requests the department list. A success fills allDepts and filteredDepts with the same rows.
 * Searches rebuild filteredDepts from allDepts locally. Tapping a name sets RESULT_OK with the
 * department id and name and closes the screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumPerformanceCenterListActivity extends BaseActivity {
    /**
     * allDepts holds the last server result; filteredDepts is the list the adapter was built over
     * and is only cleared and refilled.
     */
    private List<JSONObject> allDepts = new ArrayList<>();
    private List<JSONObject> filteredDepts = new ArrayList<>();
    private String acctgCenterId;
    private CommonAdapter<JSONObject> deptAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // Read once and only used in the department query.
        acctgCenterId = getIntent().getStringExtra("EXTRA_DATA");

        initViews();
        loadDepts();
    }

    private void loadDepts() {
        showProgress("界面加载中...");
        final String call = "pssing-biz/v2/addr-book/dept?acctg_center_id="+acctgCenterId;

        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                // Both lists are cleared before refilling, so a reload replaces the earlier rows.
                allDepts.clear();
                filteredDepts.clear();
                List<JSONObject> depts = JsonUtils.parseObjectList(data);
                allDepts.addAll(depts);
                filteredDepts.addAll(depts);
                deptAdapter.notifyDataSetChanged();
            }
        });

        final String url = NetConfig.getBaseUrl();
        NetWorkMgr.INSTANCE.execCloudInterface(url, call, false, netResultParser);
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        topBar.setTitle("业绩中心");
        listView.setEmptyView(emptyView);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyWord) {
                filterDepts(keyWord);
            }
        });

        // adapter
        deptAdapter = new CommonAdapter<JSONObject>(this, R.layout.item_simple_content, filteredDepts) {
            @Override
            protected void convert(ViewHolder holder, final JSONObject item, int position) {
                // Only the text view takes the click, not the whole row, and each click selects
                // the row bound in this call.
                TextView txtContent = holder.getView(R.id.panel_content);
                txtContent.setText(item.getString("deptName"));
                txtContent.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        selectDept(item);
                    }
                });
            }
        };
        listView.setAdapter(deptAdapter);
    }

    /**
     * Case-sensitive substring match on deptName: with "Sales East" and "Finance" and keyword
     * "East", only the first is kept. An empty keyword restores all departments.
     */
    private void filterDepts(String keyWord) {
        if(TextUtils.isEmpty(keyWord)) {
            filteredDepts.clear();
            filteredDepts.addAll(allDepts);
        }
        else {
            filteredDepts.clear();
            for (JSONObject dept : allDepts) {
                String name = dept.getString("deptName");
                if(name.contains(keyWord)) {
                    filteredDepts.add(dept);
                }
            }
        }

        deptAdapter.notifyDataSetChanged();
    }

    /**
     * The caller reads the choice from the result Intent under "infoid" (deptId) and "infoname"
     * (deptName).
     */
    private void selectDept(JSONObject item) {
        Intent data = new Intent();
        data.putExtra("infoid", item.getString("deptId"));
        data.putExtra("infoname", item.getString("deptName"));
        setResult(RESULT_OK, data);
        finishWithAnimation();
    }
}
