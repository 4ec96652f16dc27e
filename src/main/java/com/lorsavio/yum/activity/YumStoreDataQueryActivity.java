/*
 * Shows a fixed two-row menu of store data queries and opens the matching screen when a row is
 * tapped. onCreate fills menuItems before initViews, so the adapter is built on a populated list
 * that it holds by reference. Clicks dispatch by row position, not by name, so the order rows are
 * added in loadMenuItems decides which screen each row opens.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.querycreator.YumStoreDataPXJDBListQueryCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 门店数据查询
 */
public class YumStoreDataQueryActivity extends BaseActivity {
    /**
     * Each row maps "name" to the shown title and "icon" to a drawable resource id stored as a
     * decimal string.
     */
    private List<Map<String, String>> menuItems = new ArrayList<>();
    private com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>> adapter;
    /**
     * 加载菜单项数据
     */
    private void loadMenuItems() {
        Resources res = getResources();
        String packageName = getPackageName();

        Map<String, String> storeVisitItem = new HashMap<>();
        storeVisitItem.put("name", "门店拜访记录表");
        // The id from getIdentifier is stored as text and parsed back to an int by the adapter.
        storeVisitItem.put("icon", String.valueOf(res.getIdentifier("storedata_icon_mdbfjl", "drawable", packageName)));
        menuItems.add(storeVisitItem);

        // This row must stay second, because the click handler sends position 1 to the query list.
        Map<String, String> sellPointItem = new HashMap<>();
        sellPointItem.put("name", "卖点教学记录表");
        sellPointItem.put("icon", String.valueOf(res.getIdentifier("storedata_icon_pxjdb", "drawable", packageName)));
        menuItems.add(sellPointItem);

    }

    /**
     * 初始化页面方法
     */
    private void initViews() {

        View frameView = this.findViewById(R.id.panel_frame);
        TopBar topBarView = (TopBar) this.findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) this.findViewById(R.id.panel_search);
        ListView listView = (ListView) this.findViewById(R.id.panel_listview);
        View emptyView = this.findViewById(R.id.panel_emptyview);

        int bgColor = getResources().getColor(R.color.panelbg_gray);
        // One 10 dp value in pixels is used for the divider height and all four list margins, so
        // row gaps match the gap around the list.
        int dividerHeight = DensityUtils.dpToPx(this, 10f);
        frameView.setBackgroundColor(bgColor);
        topBarView.setTitle("门店数据查询");
        searchLayout.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(dividerHeight);

        // The casts require the list's parent to be a FrameLayout; any other parent type throws
        // ClassCastException. The params are set back so the new margins take effect.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        ((FrameLayout.LayoutParams) layoutParams).leftMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).rightMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).topMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).bottomMargin = dividerHeight;
        listView.setLayoutParams(layoutParams);

        topBarView.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        this.adapter = new com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>>(
                this, R.layout.yum_list_item_storedata_query, this.menuItems
        ) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder viewHolder, Map<String, String> item, int position) {
                ImageView itemIcon = (ImageView) viewHolder.getView(R.id.item_icon);
                viewHolder.setText(R.id.item_name, item.get("name"));
                // Parses the stored string back into the resource id for the row icon.
                itemIcon.setImageResource(NumberUtil.parseInt( item.get("icon")));
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the visit KPI screen and position 1 opens a query list built by
                // YumStoreDataPXJDBListQueryCreator; any other position does nothing.
                if(position == 0){
                    Intent intent = new Intent(YumStoreDataQueryActivity.this, YumStoreVisitKpiActivity.class);
                    startActivity(intent);
                }else if(position == 1){
                    YumStoreDataPXJDBListQueryCreator queryCreator = new YumStoreDataPXJDBListQueryCreator();
                    QueryModuleNavigator.openQueryListFrom(YumStoreDataQueryActivity.this, null, queryCreator);
                }
            }
        });

        listView.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout must be set before initViews looks up its panel views by id.
        setContentView(R.layout.common_querylist_layout2);

        this.loadMenuItems();
        this.initViews();
    }
}
