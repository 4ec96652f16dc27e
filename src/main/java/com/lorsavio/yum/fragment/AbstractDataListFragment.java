/*
 * Base list fragment that inflates a shared layout, wires a top bar, a search box and a ListView,
 * and leaves data loading, row binding and filtering to subclasses. onCreateView inflates
 * getLayoutId(); onActivityCreated then stores the host activity, runs initViews and only
 * afterwards initData, so the adapter exists before any load finishes. The adapter reads
 * filteredList, so subclasses keep the full set in dataList, refill filteredList from it and
 * notify the adapter to change what is shown.
 */
package com.lorsavio.yum.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataListFragment<T> extends Fragment {
    /**
     * Set in onActivityCreated and used by subclasses for progress dialogs and starting
     * activities; null before that point.
     */
    protected BaseActivity activity;
    protected CommonAdapter adapter;
    private ListView listView;
    protected TopBar topBar;
    private SearchLayoutView searchLayout;
    protected DateTimeSelectionView dateSelectionView;

    /**
     * The full loaded set, kept so each search can rebuild filteredList from it.
     */
    protected List<T> dataList = new ArrayList<>();
    /**
     * The adapter holds this exact list object, so it must be cleared and refilled in place, never
     * reassigned.
     */
    protected List<T> filteredList = new ArrayList<>();


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity is not a BaseActivity.
        this.activity = (BaseActivity) getActivity();

        // initViews must run first: subclass load callbacks notify the adapter that initViews
        // creates.
        initViews();
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected void initViews() {
        this.topBar = getView().findViewById(R.id.panel_top);
        this.dateSelectionView = getView().findViewById(R.id.panel_date);
        this.searchLayout = getView().findViewById(R.id.panel_search);
        this.listView = getView().findViewById(R.id.listview);

        String title = getTitle();

        // The top bar is shown only for a non-empty title; a null or empty title leaves it as the
        // layout defines it.
        if(!TextUtils.isEmpty(title)){
            this.topBar.setTitle(title);
            this.topBar.setLeftVisible(false);
            this.topBar.setVisibility(View.VISIBLE);
        }

        String hint = getSearchHint();

        // The same rule applies to the search box: it appears only when the subclass supplies a
        // hint.
        if(!TextUtils.isEmpty(hint)){
            this.searchLayout.setHint(hint);
            this.searchLayout.setVisibility(View.VISIBLE);
        }

        adapter = new CommonAdapter<T>(this.activity, getItemLayoutId(), filteredList) {
            @Override
            protected void convert(ViewHolder holder, T item, int position) {
                // Forwards each row bind to the subclass, which receives the item taken from
                // filteredList at that position.
                AbstractDataListFragment.this.convertItem(holder, item, position);
            }
        };
        listView.setAdapter(adapter);

        this.searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String content) {
                // The raw search text goes to the subclass, which decides how items match it.
                filterData(content);
            }
        });
    }

    protected  abstract  void convertItem(ViewHolder holder, T item, int position);

    abstract protected void initData();

    abstract protected void filterData(String content);

    abstract  protected String getTitle();

    abstract  protected String getSearchHint();

    abstract  protected int getItemLayoutId();

    /**
     * A subclass overriding this must supply a layout with all four ids looked up in initViews, or
     * findViewById returns null there.
     */
    protected int getLayoutId(){
        return R.layout.fragment_common_listview;
    }
}
