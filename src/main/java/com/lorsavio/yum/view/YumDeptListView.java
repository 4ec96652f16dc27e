/*
 * Lists address-book entries by name, each with a query button whose visibility depends on the
 * entry's level and four flags. Row taps and query taps are passed to the registered listener
 * together with the entry and its position. setItems refills the single list the adapter holds.
 * setQueryFlags does not refresh the list, so the flags take effect on the next bind, for example
 * when setItems is called afterwards.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;

import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

public class YumDeptListView extends RecyclerView {

    private Context context;
    /**
     * The adapter keeps this same instance, so setItems changes its contents in place rather than
     * assigning a new list.
     */
    private List<YumAddressBookItemInfo> items=new ArrayList<>();

    private CommonAdapter<YumAddressBookItemInfo> adapter;

    /**
     * All four flags start false, so no row shows a query button until setQueryFlags is called.
     */
    private boolean queryDefault;
    private boolean queryPerformanceCenter;
    private boolean queryMiddleLevel;
    private boolean queryLowLevel;

    public YumDeptListView(Context context) {
        this(context,null);
    }

    public YumDeptListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YumDeptListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        setupList();
    }

    private void setupList()
    {
        // 添加分割线
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        adapter = new CommonAdapter<YumAddressBookItemInfo>(context,R.layout.yum_recycle_item_dept,items) {
            @Override
            protected void convert(final com.zhy.adapter.recyclerview.base.ViewHolder holder, final YumAddressBookItemInfo data, final int position) {
                TextView deptView = (TextView) holder.getView(R.id.deptView);
                TextView queryBtnView = (TextView) holder.getView(R.id.queryBtn);
                YumAddressBookLevel level = data.getLevel();
                deptView.setText(data.getName());
                if(level== YumAddressBookLevel.MiddleLevelEmp)
                {
                    if(queryMiddleLevel)
                    {
                        queryBtnView.setVisibility(View.VISIBLE);
                    }else
                    {
                        queryBtnView.setVisibility(View.GONE);
                    }
                }else if(level== YumAddressBookLevel.LowLevelEmp)
                {
                    if(queryLowLevel)
                    {
                        queryBtnView.setVisibility(View.VISIBLE);
                    }else
                    {
                        queryBtnView.setVisibility(View.GONE);
                    }
                }else if(level== YumAddressBookLevel.PerformanceCenter)
                {
                    if(queryPerformanceCenter)
                    {
                        queryBtnView.setVisibility(View.VISIBLE);
                    }else
                    {
                        queryBtnView.setVisibility(View.GONE);
                    }
                }else
                {
                    // For example, a Sales row stays hidden even when queryDefault is true, while
                    // a row with no level shows the button if queryDefault is true.
                    if(queryDefault&&level!= YumAddressBookLevel.Sales&&level!= YumAddressBookLevel.Area)
                    {
                        queryBtnView.setVisibility(View.VISIBLE);
                    }else
                    {
                        queryBtnView.setVisibility(View.GONE);
                    }
                }

                // New handlers are set on each bind and replace those left on a recycled holder.
                // The listener field is read at click time, so a listener set later still receives
                // clicks.
                queryBtnView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if(listener!=null)
                        {
                            listener.onQueryBtnClick(data,position);
                        }
                    }
                });

                holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if(listener!=null)
                        {
                            listener.onItemClick(data,position);
                        }
                    }
                });
            }
        };

        setAdapter(adapter);
    }

    /**
     * A null list simply empties the view.
     */
    public void setItems(List<YumAddressBookItemInfo> items) {
        this.items.clear();
        if(items!=null)
        {
            this.items.addAll(items);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Only stores the flags; rows already shown keep their button state until they are bound
     * again.
     */
    public void setQueryFlags(boolean queryDefault, boolean queryPerformanceCenter, boolean queryMiddleLevel, boolean queryLowLevel) {
        this.queryDefault=queryDefault;
        this.queryPerformanceCenter=queryPerformanceCenter;
        this.queryMiddleLevel=queryMiddleLevel;
        this.queryLowLevel=queryLowLevel;
    }

    /**
     * Both callbacks receive the entry and the adapter position it had when its row was bound.
     */
    public static interface OnItemClickListener{
        public void onItemClick(YumAddressBookItemInfo role, int position);
        public void onQueryBtnClick(YumAddressBookItemInfo role, int position);
    }
    private OnItemClickListener listener;
    public void setListener(OnItemClickListener listener)
    {
        this.listener=listener;
    }
}
