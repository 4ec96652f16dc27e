/*
 * Builds a role-dependent list of report links and opens the tapped one in an in-app web page.
 * onCreate reads the optional title extra, then initData fills reportItems from the stored
 * rolesName. Only after that does initViews bind the list to the ListView, so the data must exist
 * before the adapter is created. Each entry is a map with name, icon (a drawable id kept as a
 * string) and url keys, and every url is built by emp_guid, which appends tenant and user
 * identifiers to a report path. A tap looks up the entry at the clicked position and hands its url
 * and name to NaviWebViewActivity.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumReportManageActivity extends BaseActivity
{
    /**
     * Backs the adapter directly, so row i in the ListView is entry i here; the item click handler
     * relies on that match.
     */
    private List<Map<String,String>> reportItems = new ArrayList<>();
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // May be null; initViews falls back to a fixed title when it is null or empty.
        title = getIntent().getStringExtra("EXTRA_TITLE");
        initData();
        initViews();
    }

    /**
     * Always adds the sales entry, but adds the stock and model-share entries only for the two
     * recognised role groups. A user in neither group therefore sees a single row, while a user in
     * either group sees three.
     */
    private void initData()
    {
        final String rolesName = DbEditor.INSTANCE.getString("rolesName", "");
        final Resources resources = getResources();
        final String packageName = getPackageName();
        // 销量统计链接
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("icon", String.valueOf(resources.getIdentifier("report_manage_sales", "drawable", packageName)));
        // Supervisor is tested before rep/purchaser here, so a rolesName passing both checks gets
        // the supervisor sales report. The two later blocks test in the opposite order and would
        // give that same user the rep/purchaser stock and model reports.
        if(YumVisitUtils.isSupervisorRole(rolesName)){
            String url = emp_guid("/data-service/m-report-page/index.html?guid=6664A8A79C9043CBBB01A3BE968EBD6G&");
            itemMap.put("name", "督导累计销量");
            itemMap.put("url", url);
        }else if(YumVisitUtils.isRepOrPurchaser(rolesName)){
            String url = emp_guid("/data-service/m-report-page/index.html?guid=5044A8A79C9043CBBB01A3BE968EB3DE&");
            itemMap.put("name", "基层累计销量");
            itemMap.put("url", url);
        }else {
            String url = emp_guid("/data-service/m-report-page/index.html?guid=787D0E382E8EC7C9E050840A0639264D&");
            itemMap.put("name", "门店销量");
            itemMap.put("url", url);
        }
        reportItems.add(itemMap);
        // 库存链接
        Map<String, String> itemMap3 = new HashMap<>();
        itemMap3.put("name", "库存情况");
        itemMap3.put("icon", String.valueOf(resources.getIdentifier("report_manage_sales", "drawable", packageName)));
        // Without a matching role the map is built but never added, so the list simply has no
        // stock row.
        if(YumVisitUtils.isRepOrPurchaser(rolesName)){
            String stockUrl = emp_guid("/data-service/m-report-page/index.html?guid=BF77982915DA4F06B254C12DCDF1499A&");
            itemMap3.put("url", stockUrl);
            reportItems.add(itemMap3);
        }else if(YumVisitUtils.isSupervisorRole(rolesName)){
            String stockUrl = emp_guid("/data-service/m-report-page/index.html?guid=BD840280428946CFBC3EF5DF50E65BFC&");
            itemMap3.put("url", stockUrl);
            reportItems.add(itemMap3);
        }
        // 机型占比链接
        Map<String, String> itemMap2 = new HashMap<>();
        itemMap2.put("name", "机型占比");
        itemMap2.put("icon", String.valueOf(resources.getIdentifier("report_manage_sales", "drawable", packageName)));
        if(YumVisitUtils.isRepOrPurchaser(rolesName)){
            String url2 = emp_guid("/data-service/m-report-page/index.html?guid=3bb8c15b25df4353931247c21cdc0221&");
            itemMap2.put("url", url2);
            reportItems.add(itemMap2);
        }else if(YumVisitUtils.isSupervisorRole(rolesName)){
            String url2 = emp_guid("/data-service/m-report-page/index.html?guid=f2796d68b5f944d984d40fad855bb793&");
            itemMap2.put("url", url2);
            reportItems.add(itemMap2);
        }
    }

    private void initViews()
    {
        View panel_frame = findViewById(R.id.panel_frame);
        TopBar panel_top = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchLayoutView = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView panel_listview = (ListView) findViewById(R.id.panel_listview);
        View empty = findViewById(R.id.panel_emptyview);
        int bgColor = getResources().getColor(R.color.panelbg_gray);
        int dp_10 = DensityUtils.dpToPx(YumReportManageActivity.this, 10.0f);

        panel_frame.setBackgroundColor(bgColor);
        panel_top.setTitle(TextUtils.isEmpty(title) ? "报表管理" : title);
        searchLayoutView.setVisibility(View.GONE);
        panel_listview.setEmptyView(empty);
        // Painting the divider in the background colour at 10dp high makes the rows look like
        // separate cards on the grey panel.
        panel_listview.setDivider(new ColorDrawable(bgColor));
        panel_listview.setDividerHeight(dp_10);
        // The cast assumes the ListView's parent in this layout is a FrameLayout; any other parent
        // type throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams_listView = (FrameLayout.LayoutParams) panel_listview.getLayoutParams();
        layoutParams_listView.leftMargin = dp_10;
        layoutParams_listView.rightMargin = dp_10;
        layoutParams_listView.topMargin = dp_10;
        layoutParams_listView.bottomMargin = dp_10;
        panel_listview.setLayoutParams(layoutParams_listView);
        panel_top.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        CommonAdapter<Map<String, String>> adapter = new CommonAdapter<Map<String, String>>(YumReportManageActivity.this, R.layout.yum_list_item_storedata_query, reportItems) {
            @Override
            protected void convert(ViewHolder viewHolder, Map<String, String> item, int position) {
                ImageView item_icon = (ImageView) viewHolder.getView(R.id.item_icon);
                viewHolder.setText(R.id.item_name, item.get("name"));
                // Turns the stored string back into a drawable resource id, the reverse of
                // String.valueOf in initData.
                item_icon.setImageResource(NumberUtil.parseInt(item.get("icon")));
            }
        };
        panel_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This local title shadows the activity field, so the web page is titled with the
                // report's name, not the screen title.
                final String originUrl = reportItems.get(position).get("url");
                final String title = reportItems.get(position).get("name");
                NaviWebViewActivity.startWebPage(YumReportManageActivity.this, originUrl, title, true, false, false);
            }
        });
        panel_listview.setAdapter(adapter);
    }

    /**
     * Every report path passed in ends with '&', so the result reads base +
     * '/data-service/...?guid=G&' + 'tenant_id=T&emp_guid=U', which is one well-formed query
     * string.
     */
    private String emp_guid(String url)
    {
        return BaseApplication.getCloudBaseUrl() + url + "tenant_id=" + BaseApplication.getTenantId() + "&emp_guid=" + BaseApplication.getCurrentUserId();
    }
}
