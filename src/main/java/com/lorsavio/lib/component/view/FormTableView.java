/*
 * A vertical form section that lists JSON rows in a swipe-capable RecyclerView, with an optional
 * header above and footer below. setData must run first. It resolves the row layout by resource
 * name, creates the adapter, and decides whether the list wraps its rows or keeps a fixed height.
 * Each row is bound by matching JSON keys to view tags. Add and remove calls edit dataList, switch
 * between wrap and fixed height around maxShowCount, and refresh the adapter. A registered
 * ICovertDataView runs last on every bound row.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DensityUtils;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormTableView extends LinearLayout {
    private View headerView;
    private View footerView;
    private SwipeMenuRecyclerView recyclerView;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> dataList = new ArrayList<>();
    private Context context;
    private String emptyText;
    /**
     * True while the list grows with its rows. False once the height is fixed and the list
     * scrolls.
     */
    private boolean heightWrapContent;
    /**
     * Row count above which the list stops growing. setData and refreshList apply the limit only
     * when it is above zero.
     */
    private int maxShowCount;
    private ICovertDataView covertListener;

    public FormTableView(Context context) {
        this(context, null);
    }

    public FormTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, 0);
        // Focusable so that removeRow can move focus onto the table itself.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Used as a marker: row views whose content description equals this text are cleared when
        // their key is missing from a row's data.
        emptyText = context.getString(R.string.contentDescription_querymodule_emptyable);
        recyclerView = new SwipeMenuRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void bindRowData(View view, JSONObject data, int position) {
        // Each JSON key is looked up as a view tag in the row. Keys without a matching view are
        // skipped, and null values are shown as an empty string.
        for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
            String tag = it.next();

            View binderView = view.findViewWithTag(tag);
            if (binderView == null) {
                continue;
            }
            String value = data.getString(tag);
            if (value == null) {
                value = "";
            }
            setViewValue(binderView, value);
        }

        // Row views are recycled, so a marked view can keep text from an earlier row. If an
        // earlier row had a "remark" key and this row has none, the marked view tagged "remark" is
        // blanked.
        ArrayList<View> hasTextViews = new ArrayList<>();
        view.findViewsWithText(hasTextViews, emptyText, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View hasTextView : hasTextViews) {
            Object binderTag = hasTextView.getTag();
            if (binderTag != null && !data.containsKey(binderTag.toString())) {
                this.setViewValue(hasTextView, "");
            }
        }

        // Runs after the default binding, so it can override any value set above.
        if (covertListener != null) {
            covertListener.covertDataView(context, this, view, data, position);
        }
    }

    private void setViewValue(View view, String value) {
        // A TextView is checked first, so a TextView subclass that also implements ContentSetter
        // gets setText.
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ContentSetter) {
            ((ContentSetter) view).setContent(value);
        } else if (view instanceof CommonImageView) {
            // The raw value is turned into a URL by ImageHelper before loading.
            String imgUrl = ImageHelper.getImageUrl(value);
            ((CommonImageView) view).loadUrl(imgUrl);
        }
    }

    private void refreshList() {
        // With maxShowCount 5, adding a sixth row while wrapping freezes the height from the last
        // layout, which fits five rows. The list then scrolls instead of growing.
        if (heightWrapContent) {
            int dataSize = dataList.size();
            if (maxShowCount > 0 && dataSize > maxShowCount) {
                int height = recyclerView.getHeight();
                LayoutParams params = (LayoutParams) recyclerView.getLayoutParams();
                params.height = height;
                heightWrapContent = false;
                recyclerView.setLayoutParams(params);
            }
        }
        // Any open swipe menu is closed before the rows are rebound.
        recyclerView.smoothCloseMenu();
        adapter.notifyDataSetChanged();
        // Posted so the scroll runs after the data change is handled. It targets the last row,
        // which the calling add methods have just appended.
        post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(dataList.size() - 1);
            }
        });
    }

    /**
     * Needs an earlier setData with a row layout, since the adapter is created there.
     */
    public void addRow(JSONObject column) {
        dataList.add(column);
        refreshList();
    }

    public void addBlankRow() {
        // An empty object, so every marked view in the new row is cleared by bindRowData.
        JSONObject jo = new JSONObject();
        dataList.add(jo);
        refreshList();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<JSONObject> getDataList() {
        return dataList;
    }

    public View getFooterView() {
        return footerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getSize() {
        return dataList.size();
    }

    /**
     * The index must be within dataList, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeRow(int index) {
        requestFocus();
        dataList.remove(index);
        // Returns to wrapping once the count falls to maxShowCount or fewer.
        if (!heightWrapContent) {
            if (dataList.size() <= maxShowCount) {
                LayoutParams params = (LayoutParams) recyclerView.getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                heightWrapContent = true;
                recyclerView.setLayoutParams(params);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the rows in place. The height mode is not recalculated here.
     */
    public void setRows(List<JSONObject> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        adapter.notifyDataSetChanged();
    }

    public void setData(final TableRowInfo rowInfo) {
        dataList.clear();

        String headerResName = rowInfo.getHeaderResName();
        if (!TextUtils.isEmpty(headerResName)) {
            // The layout is looked up by name in the app package. The header is inserted at index
            // 0, above the list.
            int id = getResources().getIdentifier(headerResName, "layout", context.getPackageName());
            headerView = LayoutInflater.from(context).inflate(id, null);
            addView(headerView, 0);
        }
        String itemResName = rowInfo.getItemResName();
        List<JSONObject> valueList = rowInfo.getList();
        // The adapter and everything below it exist only when a row layout name is configured.
        // addRow, addBlankRow, removeRow and setRows depend on it.
        if (!TextUtils.isEmpty(itemResName)) { // 配置了明细行布局
            maxShowCount = rowInfo.getMaxShowCount();
            int id = getResources().getIdentifier(itemResName, "layout", context.getPackageName());
            if (valueList != null && !valueList.isEmpty()) {
                dataList.addAll(valueList);
            }
            LayoutParams rvParams = (LayoutParams) recyclerView.getLayoutParams();
            // With maxShowCount 5, 8 rows and a default height of 0, the list is fixed at 200dp
            // and scrolls.
            if (maxShowCount > 0 && dataList.size() > maxShowCount) {
                int height = rowInfo.getDefaultHeight();
                if (height <= 0) {
                    height = 200;
                }
                rvParams.height = DensityUtils.dpToPx(context, height);
                heightWrapContent = false;
            } else {
                rvParams.height = LayoutParams.WRAP_CONTENT;
                heightWrapContent = true;
            }
            recyclerView.setLayoutParams(rvParams);
            // Each row is bound by bindRowData with its data and position.
            adapter = new CommonAdapter<JSONObject>(context, id, dataList) {
                @Override
                protected void convert(ViewHolder holder, JSONObject data, int position) {
                    bindRowData(holder.getConvertView(), data, position);
                }
            };

            // Swipe-to-delete is installed only when deletion is enabled and the section is not
            // read-only.
            if (rowInfo.isEnableDelete() && !rowInfo.isReadOnly()) {
                // 菜单创建器：在Item要创建菜单的时候调用。
                SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
                    @Override
                    public void onCreateMenu(SwipeMenu closeMenu, SwipeMenu rightMenu, int position) {
                        SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                        deleteItem.setText("删除");
                        deleteItem.setBackgroundColor(0xFFFF0000);
                        deleteItem.setTextColor(0xFFFFFFFF);
                        // Full row height and 50dp wide, on the right side.
                        int height = LayoutParams.MATCH_PARENT;
                        deleteItem.setHeight(height);
                        int width = DensityUtils.dpToPx(context, 50.0F);
                        deleteItem.setWidth(width);
                        rightMenu.addMenuItem(deleteItem);
                    }
                };
                recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

                // 菜单Item点击监听。
                SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener() {
                    @Override
                    public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                        // The menu is closed before the row at the swiped position is removed.
                        recyclerView.smoothCloseMenu();
                        removeRow(position);
                    }
                };
                recyclerView.setSwipeMenuItemClickListener(mMenuItemClickListener);
            }

            if (rowInfo.isShowFooterView()) { // 底部栏，未配置布局时使用默认的「添加」按钮
                String footerResName = rowInfo.getFooterResName();
                if (TextUtils.isEmpty(footerResName)) {
                    footerView = LayoutInflater.from(context).inflate(R.layout.item_formtableview_footer, null);
                    View addButton = footerView.findViewById(R.id.item_footer_addbtn);
                    TextView contentView = (TextView) footerView.findViewById(R.id.item_footer_content);
                    String footerContent = rowInfo.getFooterContent();
                    contentView.setText(TextUtils.isEmpty(footerContent) ? "添加" : footerContent);
                    // The default footer's button appends a blank row. A custom footer gets no
                    // listener here, so callers wire it through getFooterView.
                    addButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addBlankRow();
                        }
                    });
                } else {
                    int id1 = getResources().getIdentifier(footerResName, "layout", context.getPackageName());
                    footerView = LayoutInflater.from(context).inflate(id1, null);
                }
                addView(footerView);
                // A thick divider strip is added below the footer.
                final View dividerView = new View(context);
                dividerView.setBackgroundColor(getResources().getColor(R.color.segment_color));
                int height = getResources().getDimensionPixelSize(R.dimen.divider_height_large);
                addView(dividerView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            }
            // The adapter is attached last, after the header, height and footer are set up.
            recyclerView.setAdapter(adapter);
        }
    }

    public void setListener(ICovertDataView listener) {
        this.covertListener = listener;
    }

    /**
     * Called after each row is bound, with the table, the row view, its data and its position.
     */
    public interface ICovertDataView extends Serializable {
        void covertDataView(Context context, FormTableView tableView, View rowView, JSONObject data, int position);
    }

}
