/*
 * Base screen for a titled, searchable list. onCreate sets the layout, reads the title extra,
 * wires the views and then calls the subclass's loadData. Subclasses keep loaded items in dataList
 * and fill displayList, which is what the adapter shows, then call refreshList to switch between
 * the list and the empty image and update the count label. A search clears displayList, lets
 * onSearchText refill it, then refreshes; the date panel's query button reloads through loadData.
 */
package com.lorsavio.lib.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataListActivity<T> extends BaseActivity {

    protected BaseActivity activity = this;
    private TopBar topBar;
    protected SearchLayoutView searchLayout;
    protected DateTimeSelectionView dateTimeView;
    private ListView listView;
    private ImageView no_data;

    private CommonAdapter<T> adapter;
    /**
     * refreshList requires this list to be non-null but never reads its contents.
     */
    protected List<T> dataList = new ArrayList<>();
    /**
     * The adapter holds this same list object, so it must be changed in place; assigning a new
     * list would leave the adapter showing the old one.
     */
    protected List<T> displayList = new ArrayList<>();
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may return another layout, but it must still contain every view id that
        // initViews looks up.
        setContentView(getLayoutResId());
        title = getIntent().getStringExtra("EXTRA_TITLE");

        initViews();
        loadData();
    }

    protected int getLayoutResId() {
        return R.layout.activity_common_listview;
    }


    protected void initViews() {
        topBar = findViewById(R.id.panel_top);
        searchLayout = findViewById(R.id.panel_search);
        dateTimeView = findViewById(R.id.panel_dateview);
        // A missing or empty title extra falls back to the default title.
        topBar.setTitle(TextUtils.isEmpty(title) ? "数据列表" : title);
        searchLayout.setHint(getSearchHint());
        // The count label starts at zero and is hidden when getItemName returns an empty string.
        searchLayout.setAlert(getItemName() + "数:0");
        searchLayout.setAlertVisible(!TextUtils.isEmpty(getItemName()));

        LinearLayout container = findViewById(R.id.panel_container);
        // Only a non-null result makes the container visible; this method never adds the returned
        // view to the container itself.
        View footerView = getFooterView(container);
        if (footerView != null)
            container.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.panel_listview);
        no_data = findViewById(R.id.no_data);

        adapter = new CommonAdapter<T>(this, getItemLayoutId(), displayList) {
            @Override
            protected void convert(ViewHolder viewHolder, T item, int position) {
                convertItem(viewHolder, item, position);
            }
        };
        listView.setAdapter(adapter);

        if (isSearchVisible())
            searchLayout.setVisibility(View.GONE);
        // The date panel appears only when a subclass overrides isDateVisible to return true.
        if (isDateVisible()) {
            dateTimeView.setVisibility(View.VISIBLE);
        }

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                AbstractDataListActivity.this.onRightBtnClick();
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String word) {
                // Clearing first means onSearchText only has to add the matching items;
                // refreshList then updates visibility and the count.
                displayList.clear();
                onSearchText(word);
                refreshList();
            }
        });

        dateTimeView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
            @Override
            public void onQueryBtnClick(String timeBegin, String timeEnd) {
                // The begin and end times are not passed on, so loadData has to read them from
                // dateTimeView.
                loadData();
            }
        });
    }

    /**
     * 作用：搜索文本响应后的处理
     *
     * @param str 搜索字符串
     *            使 @link #refreshList() 方法能在列表中正确显示数据
     */
    protected abstract void onSearchText(String str);

    protected abstract String getSearchHint();

    protected abstract String getItemName();

    public void refreshList() {
        // Does nothing until initViews has created the adapter.
        if (adapter != null && dataList != null) {
            // For example, with three rows shown the label reads the item name followed by 数:3 and
            // the empty image is hidden; with no rows the list is hidden instead and the label
            // shows 0.
            if (displayList != null && !displayList.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                no_data.setVisibility(View.GONE);
                searchLayout.setAlert(getItemName() + "数:" + displayList.size());
            } else {
                listView.setVisibility(View.GONE);
                no_data.setVisibility(View.VISIBLE);
                searchLayout.setAlert(getItemName() + "数:0");
            }
            adapter.notifyDataSetChanged();
        }
    }

    protected abstract void loadData();

    protected void setRightText(String text){
        // topBar is set in initViews, so this must not be called before it.
        topBar.setRightText(text);
    }

    protected abstract int getItemLayoutId();

    protected abstract void convertItem(ViewHolder holder, T item, final int position);

    // Returning true hides the search panel.
    protected abstract boolean isSearchVisible();

    protected boolean isDateVisible() {
        return false;
    }

    protected abstract View getFooterView(ViewGroup container);

    protected abstract void onRightBtnClick();
}
