/*
 * Lists the employees returned for a given emp_id, with local search and callbacks to a listener
 * supplied by the caller. startActivity packs the title, employee id, right-button text and a
 * Serializable listener into the Intent. onCreate reads them back, builds the views and then
 * loads. loadEmps fills allEmps (the full set) and displayEmps (the adapter's backing list).
 * filterEmps rebuilds displayEmps from allEmps using YumEmpInfo.filter. Tapping a row or the right
 * button hands control back to the listener along with this activity.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumEmpInfo;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;

public class YumLowLevelEmpListActivity extends BaseActivity {

    /**
     * This list object is given to the adapter, so it is always cleared and refilled in place.
     * Assigning a new list would leave the adapter reading the old one.
     */
    private ArrayList<YumEmpInfo> displayEmps = new ArrayList<>();
    private ArrayList<YumEmpInfo> allEmps = new ArrayList<>();
    private CommonAdapter<YumEmpInfo> adapter;

    /**
     * type is both the top bar's right text and the switch that enables the right-button callback.
     */
    private String type;
    private OnItemClickListener listener;

    private String empId;

    /**
     * A null or empty word restores the full list; otherwise only entries accepted by filter are
     * kept. adapter is created in initViews, so this needs initViews to have run.
     */
    private void filterEmps(String word) {
        displayEmps.clear();
        if (TextUtils.isEmpty(word)) {
            displayEmps.addAll(allEmps);
        } else {
            for (YumEmpInfo emp : allEmps) {
                if (emp.filter(word)) {
                    displayEmps.add(emp);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static void startActivity(Context context, String title, String empId, String type, OnItemClickListener listener) {
        Intent intent = new Intent(context, YumLowLevelEmpListActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_DATA", empId);
        intent.putExtra("EXTRA_TYPE", type);
        // The listener travels as an Intent extra, which is why the interface extends
        // Serializable.
        intent.putExtra("param", listener);
        context.startActivity(intent);
    }

    private void loadEmps() {
        showProgress("加载界面中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String res) {
                // Both lists are cleared, then refilled with the same YumEmpInfo objects. The
                // server's positionName is stored as mainPostName.
                displayEmps.clear();
                allEmps.clear();
                JSONArray array = JSON.parseArray(res);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    YumEmpInfo emp = new YumEmpInfo();
                    emp.setEmpId(object.getString("empId"));
                    emp.setEmpName(object.getString("empName"));
                    emp.setMobile(object.getString("mobile"));
                    emp.setMainPostName(object.getString("positionName"));
                    emp.setDeptId(object.getString("deptId"));
                    emp.setDeptType(object.getString("deptType"));
                    displayEmps.add(emp);
                    allEmps.add(emp);
                }

                adapter.notifyDataSetChanged();
            }
        });

        String baseUrl = NetConfig.getBaseUrl();
        // The stored empId is appended to the query string unchanged.
        String url = "pssing-biz/v2/supervisior-emp?emp_id=" + empId;
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, netResultParser);
    }

    public interface OnItemClickListener extends Serializable {
        void onItemClick(BaseActivity activity, YumEmpInfo emp);

        void onRightBtnClick(BaseActivity activity, String empId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // The extras are read before initViews, which uses type and listener.
        empId = getIntent().getStringExtra("EXTRA_DATA");
        type = getIntent().getStringExtra("EXTRA_TYPE");
        listener = (OnItemClickListener) (getIntent().getSerializableExtra("param"));
        // initViews comes before loadEmps because the success callback notifies the adapter
        // created there.
        initViews();
        loadEmps();
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.panel_top);
        SearchLayoutView searchLayoutView = findViewById(R.id.panel_search);
        ListView listView = findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        // Falls back to a default title when the inherited title field is null, and writes the
        // result back to that field.
        String title = this.title;
        if (title == null) {
            title = "人员列表";
        }
        this.title = title;

        topBar.setTitle(title);
        topBar.setRightText(type);
        listView.setEmptyView(emptyView);

        searchLayoutView.setHint("请输入名称或者岗位");

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                // The right button does nothing unless both type and listener are non-null.
                if (type != null && listener != null) {
                    listener.onRightBtnClick(YumLowLevelEmpListActivity.this, empId);
                }
            }
        });

        searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String word) {
                filterEmps(word);
            }
        });

        adapter = new CommonAdapter<YumEmpInfo>(YumLowLevelEmpListActivity.this, R.layout.user_select_fragment_item, displayEmps) {
            @Override
            public void convert(ViewHolder vh, final YumEmpInfo data, int position) {
                CommonImageView imageView = vh.getView(R.id.image);
                TextView nameText = vh.getView(R.id.name);
                TextView phoneText = vh.getView(R.id.phone);
                TextView roleText = vh.getView(R.id.roleName);

                String name = data.getEmpName();
                String mobile = data.getMobile();
                String postName = data.getMainPostName();

                nameText.setText(name);
                roleText.setText(postName);
                phoneText.setText(mobile);
                imageView.setPhone(mobile);
                imageView.setCircularImage(true);
                // The avatar shows the last character of the name, or # when the name is empty.
                // For example, a three-character name shows its third character, and a
                // one-character name shows itself.
                if (TextUtils.isEmpty(name)) {
                    imageView.setText("#");
                } else {
                    int length = name.length();
                    if (length > 1) {
                        imageView.setText(name.substring(length - 1, length));
                    } else {
                        imageView.setText(name);
                    }
                }
                imageView.loadUrl(null);

                // The tap hands the listener this row's YumEmpInfo; with no listener the tap is
                // ignored.
                vh.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(YumLowLevelEmpListActivity.this, data);
                        }
                    }
                });
            }
        };

        listView.setAdapter(adapter);
    }
}
