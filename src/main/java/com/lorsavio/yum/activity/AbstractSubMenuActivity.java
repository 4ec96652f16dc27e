package com.lorsavio.yum.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the Yum submenu screens: a fixed list of entries that a subclass fills in loadMenuItems
 * and dispatches in onMenuItemClick. Each entry is a map with "name", "code" and "icon" (a drawable
 * id as a string); an entry may also carry "count", shown as a badge when above 0.
 */
public abstract class AbstractSubMenuActivity extends BaseActivity {

    /**
     * The entries in display order.
     */
    protected List<Map<String, String>> menuItems = new ArrayList<>();

    /**
     * Entries by "code", filled after loadMenuItems when hasSpecialItems() is true. The maps are the
     * same objects as in menuItems, so a "count" put here shows after menuAdapter.notifyDataSetChanged().
     */
    protected Map<String, Map<String, String>> specialItems = new HashMap<>();

    /**
     * Null until the list is built in onCreate.
     */
    protected CommonAdapter<Map<String, String>> menuAdapter;

    /**
     * Adds the entries to menuItems.
     */
    protected abstract void loadMenuItems();

    /**
     * Called with the clicked entry's "code" and "name".
     */
    protected abstract void onMenuItemClick(String code, String name);

    /**
     * True when some entries get a count later, so they are looked up by code in specialItems.
     */
    protected abstract boolean hasSpecialItems();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);

        // Before initViews, which hands menuItems to the adapter.
        loadMenuItems();
        if (hasSpecialItems()) {
            for (Map<String, String> item : menuItems) {
                String code = item.get("code");
                if (!TextUtils.isEmpty(code)) {
                    specialItems.put(code, item);
                }
            }
        }
        initViews();
    }

    private void initViews() {
        View frameView = findViewById(R.id.panel_frame);
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchView = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        int bgColor = getResources().getColor(R.color.panelbg_gray);
        int itemSpace = DensityUtils.dpToPx(this, 10);
        frameView.setBackgroundColor(bgColor);
        // title is the EXTRA_TITLE the menu action passed.
        topBar.setTitle(title);
        // The list is fixed, so search is hidden.
        searchView.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        // A divider in the background colour leaves an even gap between items.
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(itemSpace);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
        layoutParams.leftMargin = itemSpace;
        layoutParams.rightMargin = itemSpace;
        layoutParams.topMargin = itemSpace;
        layoutParams.bottomMargin = itemSpace;
        listView.setLayoutParams(layoutParams);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        menuAdapter = new CommonAdapter<Map<String, String>>(this, R.layout.yum_list_item_submenu, menuItems) {
            @Override
            protected void convert(ViewHolder holder, Map<String, String> item, int position) {
                ImageView iconView = holder.getView(R.id.item_icon);
                holder.setText(R.id.item_name, item.get("name"));
                // Turns the stored string back into the drawable id.
                iconView.setImageResource(NumberUtil.parseInt(item.get("icon")));

                // The count is shown as sent; a missing, "0" or non-numeric count hides the badge.
                String count = item.get("count");
                TextView countView = holder.getView(R.id.item_count);
                if (NumberUtil.parseInt(count) > 0) {
                    countView.setText(count);
                    countView.setVisibility(View.VISIBLE);
                } else {
                    countView.setVisibility(View.GONE);
                }
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so position indexes menuItems directly.
                Map<String, String> item = menuItems.get(position);
                onMenuItemClick(item.get("code"), item.get("name"));
            }
        });
        listView.setAdapter(menuAdapter);
    }
}
