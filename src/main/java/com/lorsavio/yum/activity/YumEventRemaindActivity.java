/*
 * Builds a fixed menu of report links and opens the chosen one in a web page. onCreate reads an
 * optional title, then loadItems fills items with maps holding a name, a drawable id and a full
 * URL, and only then does initViews bind the adapter and click handler to that list. Supervisors
 * get four entries, each with its own report path. Other users get two entries, which use the
 * fallback report paths. Each URL joins the app base URL, a relative report path, and tenant,
 * department, employee and distributor query parameters.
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

public class YumEventRemaindActivity extends BaseActivity {
    private String pageTitle;

    /**
     * Each path ends with "&" so buildUrl can append its parameters directly.
     */
    private String dkcmdReportUrl = "/data-service/m-report-page/index.html?guid=77E9FEEA418DB9F3E050840A063950CD&";   // 低库存门店
    private String xnryReportUrl = "/data-service/m-report-page/index.html?guid=77E9FEEA418EB9F3E050840A063950CD&";     // 虚拟人员
    private String ttjReportUrl = "/data-service/m-report-page/index.html?guid=77E9FEEA418FB9F3E050840A063950CD&";      // 淘汰机
    private String dcryReportUrl = "/data-service/m-report-page/index.html?guid=77E9FEEA4190B9F3E050840A063950CD&";     // 低产人员
    /**
     * Used in place of the matching report path when the user is not a supervisor.
     */
    private String dkcmdFallbackUrl = "/data-service/m-report-page/index.html?guid=77EC55F05923F63FE050840A06397C3A&";  // 低库存门店
    private String ttjFallbackUrl = "/data-service/m-report-page/index.html?guid=77EC55F05924F63FE050840A06397C3A&";   // 淘汰机

    /**
     * Each map holds "name", "icon" (a drawable id as text) and "url". List order is both display
     * order and the order the click handler indexes.
     */
    private List<Map<String, String>> items = new ArrayList<>();
    private CommonAdapter<Map<String, String>> itemAdapter;

    /**
     * Appends tenant_id, dept_guid, emp_guid and distributor_guid to base URL plus path.
     * Department and distributor values come from local storage and default to empty strings, so
     * those parameters are still sent, just with no value.
     */
    private String buildUrl(String baseUrl) {
        return BaseApplication.getBaseUrl()
                + baseUrl
                + "tenant_id=" + BaseApplication.getTenantId()
                + "&dept_guid=" + DbEditor.INSTANCE.getString("deptGuid", "")
                + "&emp_guid=" + BaseApplication.getCurrentUserId()
                + "&distributor_guid=" + DbEditor.INSTANCE.getString("distributorGuid", "");
    }

    /**
     * items is never cleared, so calling this a second time would append duplicate entries. It
     * must run before initViews, because the adapter is created over this list and no data-change
     * notification follows.
     */
    private void loadItems() {
        boolean isSupervisor = YumVisitUtils.isSupervisor();

        Resources res = getResources();
        String packageName = this.getPackageName();

        //item1：低库存门店明细
        Map<String, String> item1 = new HashMap<>();
        item1.put("name", "低库存门店");
        // getIdentifier finds the drawable by name at runtime and returns 0 if none exists. The id
        // is stored as text because the map holds only strings, and convert parses it back.
        item1.put("icon", String.valueOf(res.getIdentifier("event_remaind_icon_dkcmd", "drawable", packageName)));
        if (isSupervisor) item1.put("url", buildUrl(dkcmdReportUrl));
        else item1.put("url", buildUrl(dkcmdFallbackUrl));
        items.add(item1);

        //item2：虚拟人员明细
        if (isSupervisor) {
            Map<String, String> item2 = new HashMap<>();
            item2.put("name", "虚拟人员");
            item2.put("icon", String.valueOf(res.getIdentifier("event_remaind_icon_xnry", "drawable", packageName)));
            item2.put("url", buildUrl(xnryReportUrl));
            items.add(item2);
        }

        //item3：淘汰机门店明细
        Map<String, String> item3 = new HashMap<>();
        item3.put("name", "淘汰机");
        item3.put("icon", String.valueOf(res.getIdentifier("event_remaind_icon_ttj", "drawable", packageName)));
        if (isSupervisor) item3.put("url", buildUrl(ttjReportUrl));
        else item3.put("url", buildUrl(ttjFallbackUrl));
        items.add(item3);

        //item4：低产人员明细
        if (isSupervisor) {
            Map<String, String> item4 = new HashMap<>();
            item4.put("name", "低产人员");
            item4.put("icon", String.valueOf(res.getIdentifier("event_remaind_icon_dcry", "drawable", packageName)));
            item4.put("url", buildUrl(dcryReportUrl));
            items.add(item4);
        }
    }

    private void initViews() {
        View panelBg = findViewById(R.id.panel_frame);

        TopBar mTopBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        // The same gray fills the background and the dividers, so the 10dp dividers appear as gaps
        // between rows.
        int bgColor = getResources().getColor(R.color.panelbg_gray);
        int spaceWidth = DensityUtils.dpToPx(this, 10.0F);

        panelBg.setBackgroundColor(bgColor);
        mTopBar.setTitle(TextUtils.isEmpty(pageTitle) ? "事件提醒" : pageTitle);
        // The menu is fixed, so the search bar is hidden.
        searchLayout.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(spaceWidth);
        // The cast requires the ListView's parent in the layout to be a FrameLayout; any other
        // parent type throws ClassCastException here.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listView.getLayoutParams();
        // The 10dp margin on every side matches the divider height.
        lp.leftMargin = lp.rightMargin = lp.topMargin = lp.bottomMargin = spaceWidth;
        listView.setLayoutParams(lp);

        mTopBar.setTopBarClickListener(new TopBarClickListener() {

            @Override
            public void rightBtnClick() {
            }

            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
        });

        itemAdapter = new CommonAdapter<Map<String, String>>(this, R.layout.yum_list_item_storedata_query, items) {
            @Override
            protected void convert(ViewHolder viewHolder, Map<String, String> item, int position) {
                ImageView iconView = (ImageView) viewHolder.getView(R.id.item_icon);

                viewHolder.setText(R.id.item_name, item.get("name"));
                // Turns the stored text back into the drawable id.
                iconView.setImageResource(NumberUtil.parseInt(item.get("icon")));
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the clicked position indexes items directly.
                String url = items.get(position).get("url");
                // The page title is the entry name plus "明细", e.g. "淘汰机明细".
                String reportName = items.get(position).get("name") + "明细";
                NaviWebViewActivity.startWebPage(YumEventRemaindActivity.this, url, reportName, true, false, false);
            }
        });

        listView.setAdapter(itemAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        pageTitle = getIntent().getStringExtra("EXTRA_TITLE");
        // Items are loaded before initViews so the adapter starts with a filled list.
        loadItems();
        initViews();
    }
}
