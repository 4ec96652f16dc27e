/*
 * Shows the chain of departments a user has drilled into as a horizontal row of tabs, with the
 * first entry in blue, the rest in black, and a separator icon after every entry but the last.
 * Callers append entries with addTab and set or replace the root with setFirstData. Tapping an
 * earlier entry, or calling goBack, cuts the list after that entry and reports the entry to the
 * listener. The adapter reads the same items list that the view changes, so each change is
 * followed by notifyDataSetChanged.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录列表选中的部门Tab视图
 */
public class YumDeptTabView extends RecyclerView {

    private Context context;
    /**
     * Backing list shared with the adapter; it is changed in place and never replaced, so the
     * adapter always sees the current path.
     */
    private List<YumAddressBookItemInfo> items=new ArrayList<>();

    private CommonAdapter<YumAddressBookItemInfo> adapter;

    private OnItemClickListener listener;
    //第一项的颜色
    private int textBlue;
    //其他项的颜色
    private int textBlack;

    public YumDeptTabView(Context context) {
        this(context, null);
    }

    public YumDeptTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YumDeptTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Keeps entries 0..position and drops the rest. Only positions before the last one count, so
     * tapping the current (last) entry does nothing. Example: with [A,B,C,D] and position 1,
     * subList(2,4) is cleared, leaving [A,B], and B is reported at position 1.
     */
    private void selectTab(int position){
        int size = items.size();
        if(position<(size-1)&&position>=0){
            items.subList(position+1,size).clear();
            adapter.notifyDataSetChanged();
            if(listener!=null){
                YumAddressBookItemInfo item = items.get(position);
                listener.onItemClick(item,position);
            }
        }
    }

    private void initView() {
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        textBlue = getResources().getColor(R.color.text_blue);
        textBlack = getResources().getColor(R.color.text_black);

        adapter = new CommonAdapter<YumAddressBookItemInfo>(context, R.layout.yum_recycle_item_dept_tab, items) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, YumAddressBookItemInfo item, final int position) {
                TextView deptView = (TextView) holder.getView(R.id.deptView);
                View iconView = holder.getView(R.id.iconView);
                deptView.setText(item.getName());

                // The root tab, index 0, is drawn in the first colour and all deeper tabs in the
                // second.
                if (position == 0) {
                    deptView.setTextColor(textBlue);
                } else {
                    deptView.setTextColor(textBlack);
                }

                // The last entry is the current department, so its separator icon is hidden.
                if (position == items.size() - 1) {
                    iconView.setVisibility(GONE);
                } else {
                    iconView.setVisibility(VISIBLE);
                }

                // position is captured when the row is bound; it stays correct because every list
                // change rebinds all rows through notifyDataSetChanged.
                holder.getConvertView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(position);
                    }
                });
            }
        };

        setAdapter(adapter);
    }

    public void addTab(YumAddressBookItemInfo tab){
        items.add(tab);
        adapter.notifyDataSetChanged();
        // Scrolls so the newly added, deepest entry is visible.
        scrollToPosition(items.size()-1);
    }

    //返回上层节点
    public boolean goBack(){
        int size=items.size();
        // Second-to-last index. With 3 entries it is 1, so the last entry is dropped and the
        // listener is told about its parent. With 0 or 1 entries it is negative, nothing changes
        // and false is returned.
        int position=size-1-1;
        if(position>=0){
            selectTab(position);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Makes sure index 0 is a Default-level root with the given name. It creates the root on an
     * empty list, renames an existing Default root, or inserts a new root ahead of non-Default
     * entries. It does not scroll.
     */
    public void setFirstData(String name){
        if(items.isEmpty()){
            YumAddressBookItemInfo info = new YumAddressBookItemInfo();
            info.setName(name);
            info.setLevel(YumAddressBookLevel.Default);
            items.add(info);
        }else {
            YumAddressBookItemInfo info = items.get(0);
            if(info.getLevel()==YumAddressBookLevel.Default){
                info.setName(name);
            }else {
                YumAddressBookItemInfo info2 = new YumAddressBookItemInfo();
                info2.setName(name);
                info2.setLevel(YumAddressBookLevel.Default);
                items.add(0,info2);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static interface OnItemClickListener {
        public void onItemClick(YumAddressBookItemInfo item, int position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
