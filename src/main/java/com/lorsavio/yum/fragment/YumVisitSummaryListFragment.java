/*
 * Lists visit summaries fetched from the server for the chosen date range, with local filtering by
 * store name and by audit status. allList holds the last server result, and displayList is the
 * filtered view bound to the adapter. loadData runs on every resume and keeps the current filters,
 * while the date query button reloads and resets them. filterList is the single place where both
 * filters are applied, and it is reached from the search box, the status picker and the reload
 * path. Tapping a row opens the detail screen with the row's JSON and the fragment type.
 */
package com.lorsavio.yum.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumVisitSummaryDetailActivity;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumVisitSummaryListFragment extends Fragment {

    private int type;
    private BaseActivity activity;
    private List<JSONObject> displayList = new ArrayList<>();
    private List<JSONObject> allList = new ArrayList<>();
    private CommonAdapter<JSONObject> listAdapter;

    private SearchLayoutView searchView;
    private DateTimeSelectionView dateSelectionView;
    private TextView statusView;

    /**
     * A null value means no status filter; otherwise it must equal the normalized audit status of
     * a row.
     */
    private String statusFilter;
    /**
     * statusOptions fixes the picker order that option indices refer to, and statusMap turns each
     * label into a filter value, with the all-option mapping to null.
     */
    private JSONObject statusMap = new JSONObject();
    private List<String> statusOptions = new ArrayList<>();

    private OptionsPickerView<String> optionsPicker;

    private int colorBlue;
    private int colorGreen;
    private int colorRed;

    /**
     * Rebuilds displayList from allList and then notifies the adapter. A missing store name counts
     * as empty, so it passes only when there is no name filter.
     */
    private void filterList(String filter) {
        displayList.clear();
        boolean hasFilter = !TextUtils.isEmpty(filter);
        String storeName;
        String auditStatus;
        boolean isStoreNameMatch;
        boolean isAuditStatusMatch;
        for (JSONObject item : allList) {
            storeName = item.getString("storeName");
            if (storeName == null) {
                storeName = "";
            }
            auditStatus = item.getString("auditStatus");
            // Both server wordings are mapped to the same labels as the picker and the row text,
            // so the status filter can match them.
            if ("合格".equals(auditStatus)) {
                auditStatus = "通过";
            } else if ("不合格".equals(auditStatus)) {
                auditStatus = "未通过";
            }
            // For example, filter "店" with statusFilter "通过" keeps a row with storeName "一号店" and
            // auditStatus "合格".
            isStoreNameMatch = hasFilter ? storeName.contains(filter) : true;
            isAuditStatusMatch = statusFilter != null ? statusFilter.equals(auditStatus) : true;

            if (isStoreNameMatch && isAuditStatusMatch) {
                displayList.add(item);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the summaries for the selected date range into both lists. A true argument also resets
     * the status filter and the search text.
     */
    private void loadData(final boolean isClearCondition) {
        activity.showProgress("加载界面中...");
        String url = NetConfig.getServerUrl();
        String param = "pssing-biz/visit-summary/list?start_date="
                + dateSelectionView.getFormatStartDate() + "&end_date=" + dateSelectionView.getFormatEndDate();
        // Type 0 queries by submitting employee and any other type by handling employee, in both
        // cases the current user.
        if (type == 0) {
            param = param + "&submit_emp_guid=" + BaseApplication.getCurrentUserId();
        } else {
            param = param + "&handle_emp_guid=" + BaseApplication.getCurrentUserId();
        }
        NetResultParser handler = new NetResultParser(activity);
        handler.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultStr) {
                List<JSONObject> list = JsonUtils.parseObjectList(resultStr);
                displayList.clear();
                allList.clear();
                displayList.addAll(list);
                allList.addAll(list);
                // displayList already holds the full result here. When the search box is empty it
                // only needs a notify; otherwise only the search text is cleared and the adapter
                // is not notified at this point.
                if (isClearCondition) {
                    statusFilter = null;
                    statusView.setText("全部");
                    if (searchView.isContentEmpty()) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        searchView.setContent("");
                    }
                } else {
                    // Re-applies the current search text and status to the fresh data, so a resume
                    // keeps what the user filtered.
                    filterList(searchView.getContent());
                }
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface(url, param, false, handler);
    }

    /**
     * Runs after initUI in onActivityCreated. The picker is built only on the first tap, so the
     * options exist by then.
     */
    private void initStatusOptions() {
        statusMap.put("全部", null);
        statusOptions.add("全部");
        statusMap.put("待审核", "待审核");
        statusOptions.add("待审核");
        statusMap.put("通过", "通过");
        statusOptions.add("通过");
        statusMap.put("未通过", "未通过");
        statusOptions.add("未通过");
    }

    /**
     * Builds the picker once and reuses it afterwards; the keyboard is hidden before showing it,
     * and a second show is skipped while it is already open.
     */
    private void showStatusPicker() {
        if (optionsPicker == null) {
            OnOptionsSelectListener listener = new OnOptionsSelectListener() {

                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    // options1 indexes statusOptions because the picker was given that list; the
                    // label is shown and its mapped value becomes the filter.
                    String status = statusOptions.get(options1);
                    statusFilter = statusMap.getString(status);
                    statusView.setText(status);
                    filterList(searchView.getContent());
                }
            };

            OptionsPickerBuilder pickerBuilder=new OptionsPickerBuilder(activity, listener);
            pickerBuilder.setCyclic(false,false,false);
            optionsPicker = pickerBuilder.build();

            optionsPicker.setPicker(statusOptions);

        }
        if (!optionsPicker.isShowing()) {
            CommonTools.hideSoftInput(activity);
            optionsPicker.show();
        }
    }

    private void initUI() {
        View view = getView();
        if (view == null) {
            return;
        }
        searchView = view.findViewById(R.id.searchView);
        dateSelectionView = (DateTimeSelectionView) view.findViewById(R.id.panel_timeview);
        View statusLayout = view.findViewById(R.id.statusLayout);
        statusView = (TextView) view.findViewById(R.id.statusView);
        ListView listView = (ListView) view.findViewById(R.id.panel_listview);
        listView.setEmptyView(view.findViewById(R.id.panel_emptyview));

        searchView.setHint("请输入名称");
        statusLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showStatusPicker();
            }
        });
        // The date arguments are not used; loadData reads the dates from dateSelectionView itself.
        dateSelectionView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
            @Override
            public void onQueryBtnClick(String startDate, String endDate) {
                loadData(true);
            }

        });
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String value) {
                filterList(value);
            }
        });
        // Row binder over displayList, so every filter change shows up after notifyDataSetChanged.
        listAdapter = new CommonAdapter<JSONObject>(activity, R.layout.yum_list_item_visitsummary, displayList) {

            @Override
            protected void convert(ViewHolder viewHolder, final JSONObject item, int position) {
                TextView nameView = viewHolder.getView(R.id.nameView);
                TextView timeView = viewHolder.getView(com.lorsavio.lib.im.R.id.timeView);
                TextView statusView = viewHolder.getView(R.id.statusView);
                String name = item.getString("storeName");
                String time = item.getString("dataTime");
                String status = item.getString("auditStatus");
                // Same normalization as filterList, so the label shown matches the status filter.
                if ("合格".equals(status)) {
                    status = "通过";
                } else if ("不合格".equals(status)) {
                    status = "未通过";
                }
                nameView.setText(name);
                timeView.setText("提交时间: " + time);
                statusView.setText(status);
                // Passed rows are green, failed rows red, and any other status, including pending
                // or missing, blue.
                if ("通过".equals(status)) {
                    statusView.setTextColor(colorGreen);
                } else if ("未通过".equals(status)) {
                    statusView.setTextColor(colorRed);
                } else {
                    statusView.setTextColor(colorBlue);
                }
                viewHolder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The row travels as a JSON string together with the fragment type, which
                        // the detail screen can use to tell submitter from handler.
                        Intent intent = new Intent(activity, YumVisitSummaryDetailActivity.class);
                        intent.putExtra("EXTRA_TYPE", type);
                        intent.putExtra("EXTRA_DATA", item.toJSONString());
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(listAdapter);
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (BaseActivity) getActivity();
        // Colors are resolved once here, before initUI creates the adapter whose rows use them.
        colorBlue = this.activity.getResources().getColor(R.color.text_blue);
        colorGreen = this.activity.getResources().getColor(R.color.text_green_2);
        colorRed = this.activity.getResources().getColor(R.color.text_red);
        initUI();
        initStatusOptions();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yum_fragment_visitsummary_list, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated, so the views and adapter exist; it refreshes the data and
        // keeps the active filters.
        loadData(false);
    }
}
