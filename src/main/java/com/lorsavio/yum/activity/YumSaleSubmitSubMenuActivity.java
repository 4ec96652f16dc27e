/*
 * Shows the sales-report menu as a list of three fixed entries. Each entry is a map holding a
 * label and a drawable id stored as a string. initMenuData must run before initViews, because the
 * adapter and the row click listener both read menuItems. A tap takes the entry at the tapped
 * position, and openMenuItem dispatches on its label to open one of three screens. For the submit
 * entry, a serializable listener goes to the store list screen. When that listener is called with
 * a store, it opens the submit screen for it.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 销量上报主菜单界面
 */
public class YumSaleSubmitSubMenuActivity extends BaseActivity {
    /**
     * Menu entries in display order, where row position equals list index. Each map has "name"
     * (the label and dispatch key) and "icon" (a drawable id as a decimal string).
     */
    private List<Map<String,String>> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        initMenuData();
        initViews();
    }

    /**
     * 初始化界面菜单栏目数据
     */
    private void initMenuData(){
        Resources resources = getResources();
        String packageName = getPackageName();

        Map<String,String> menu1 = new HashMap<>();
        menu1.put("name","销量上报");
        // getIdentifier resolves the drawable by name at runtime and returns 0 if no such resource
        // exists. The int is stored as a string because the map holds only strings.
        menu1.put("icon",String.valueOf(resources.getIdentifier("visititem_icon_cmsb", "drawable", packageName)));
        menuItems.add(menu1);

        Map<String,String> menu2 = new HashMap<>();
        menu2.put("name", "已上报查询");
        menu2.put("icon", String.valueOf(resources.getIdentifier("visititem_icon_gtjc", "drawable", packageName)));
        menuItems.add(menu2);

        Map<String,String> menu3 = new HashMap<>();
        menu3.put("name","串码查询");
        // The third entry reuses the second entry's drawable name.
        menu3.put("icon",String.valueOf(resources.getIdentifier("visititem_icon_gtjc", "drawable", packageName)));
        menuItems.add(menu3);
    }

    /**
     * 根据点击的菜单选项进入对应处理页面
     *
     * @param itemName：菜单选项名称
     */
    private void openMenuItem(String itemName) {
        // A null label returns without action, and an unknown label falls to the default toast.
        if (itemName == null) {
            return;
        }
        // A String switch compares with equals, so these cases must match the labels in
        // initMenuData exactly. Renaming only one side sends the tap to the "暂未开放" toast.
        switch (itemName) {
            case "销量上报":
                YumSaleSubmitActionClickListener onItemClickListener = new YumSaleSubmitActionClickListener();
                Intent intent = new Intent(this, YumCommonStoreListActivity.class);
                // The listener travels as a Serializable extra. Its class is static, so it carries
                // no reference to this activity.
                intent.putExtra("EXTRA_DATA", onItemClickListener);
                startActivity(intent);
                break;
            case "已上报查询":
                startActivity(new Intent(YumSaleSubmitSubMenuActivity.this, YumSaleSubmitListActivity.class));
                break;
            case "串码查询":
                startActivity(new Intent(YumSaleSubmitSubMenuActivity.this, YumSaleSubmitListActivity2.class));
                break;
            default:
                CommonTools.showInfoToast(YumSaleSubmitSubMenuActivity.this, "暂未开放");
                break;
        }
    }


    /**
     * 初始化界面
     */
    private void initViews() {
        View panel_frame = findViewById(R.id.panel_frame);
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchView = (SearchLayoutView)findViewById(R.id.panel_search);
        ListView listview = (ListView) findViewById(R.id.panel_listview);
        View emptyview = findViewById(R.id.panel_emptyview);

        int bgcolor = getResources().getColor(R.color.panelbg_gray);
        int itemspace = DensityUtils.dpToPx(this, 10);
        panel_frame.setBackgroundColor(bgcolor);
        // Uses the fixed heading when title is null or empty.
        topBar.setTitle(TextUtils.isEmpty(title) ? "销量上报" : title);
        // The search box is hidden because this menu has no filtering.
        searchView.setVisibility(View.GONE);
        listview.setEmptyView(emptyview);
        // Dividers in the background gray, with a height of itemspace, make the rows look like
        // separate cards 10dp apart.
        listview.setDivider(new ColorDrawable(bgcolor));
        listview.setDividerHeight(itemspace);  //listview间隔的宽
        // The cast requires the list's parent to be a FrameLayout; any other parent throws
        // ClassCastException here.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listview.getLayoutParams();
        layoutParams.leftMargin = itemspace;
        layoutParams.rightMargin = itemspace;
        layoutParams.topMargin = itemspace;
        layoutParams.bottomMargin = itemspace;
        // Setting the params again applies the 10dp margin on all four sides.
        listview.setLayoutParams(layoutParams);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });
        CommonAdapter adapter = new CommonAdapter<Map<String, String>>(this, R.layout.yum_list_item_storedata_query, menuItems) {
            @Override
            protected void convert(final ViewHolder helper, Map<String, String> nhk, final int position) {
                ImageView photosViews = helper.getView(R.id.item_icon);
                helper.setText(R.id.item_name, nhk.get("name"));
                String icon = nhk.get("icon");
                // Turns the stored decimal string back into the resource id that initMenuData put
                // in.
                photosViews.setImageResource(NumberUtil.parseInt(icon));
            }
        };
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes menuItems directly; no header rows are added, so positions
                // match the entries.
                Map<String, String> item = menuItems.get(position);
                String name = item.get("name");
                openMenuItem(name);
            }
        });
        listview.setAdapter(adapter);
    }

    /**
     * Opens YumSaleSubmitActivity with the given store as EXTRA_DATA, through the activity it is
     * handed.
     */
    private static class YumSaleSubmitActionClickListener implements YumCommonStoreListActivity.OnItemClickListener {
        @Override
        public void onItemClick(Activity activity, YumStoreInfo storeInfo) {
            Intent intent = new Intent(activity, YumSaleSubmitActivity.class);
            intent.putExtra("EXTRA_DATA", storeInfo);
            activity.startActivity(intent);
        }

        /**
         * A fixed serial id keeps the serialized form of this listener stable.
         */
        private static final long serialVersionUID = -5718117843314090305L;
    }
}
