/*
 * Shows a tree of Node objects as a flat ListView with expand and collapse, search filtering, and
 * single or multi selection. setTreeData builds the sorted node list and its visible subset
 * through TreeMgr, possibly on a background thread, then installs both lists and the adapter
 * itself on the main thread. Clicks update node and selection state and then call applyFilter,
 * which recomputes visibleNodes from sortedNodes and redraws. Selection lives in maps keyed by
 * node id (always-selected, selectedMap, selectedNodeMap), and every bind reads a row's checked
 * state back from them.
 */
package com.lorsavio.lib.common.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavio.base.bean.IdName;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.tree.Node;
import com.lorsavio.lib.tool.bean.tree.TreeMgr;
import com.lorsavio.lib.tool.util.ListViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用树形结构适配器
 */
public class TreeListViewAdapter extends BaseAdapter {

    protected List<Node> visibleNodes = new ArrayList<Node>(); //列表可见的项目（已根据展开合并状态、搜索进行了筛选）
    private List<Node> sortedNodes; //排序后的所有节点
    protected int selectMode = 1;//1：单选，2：多选
    protected String filterText;//当前的过滤数据
    protected boolean filtering;//是否正在过滤
    protected Context context;
    protected int itemLayoutId;
    protected boolean recursiveSelect = true;//是否递归选择
    protected boolean circularImage = false;//头像是否圆形图片
    protected boolean typeIconOverlay = false;
    protected String typeIconDefault; //类型图标默认图片
    protected boolean alwaysChecked = false;//设置总是选中状态

    protected Map<String, IdName> alwaysSelectedMap = new HashMap<String, IdName>(); //表示总是选中的项目列表
    protected Map<String, IdName> selectedMap = new HashMap<String, IdName>(); //使用selectStatus的作为选择项目列表

    protected Map<String,IdName> selectedNodeMap = new HashMap<>();//不使用selectStatus，使用节点选中状态的选择项目列表

    protected OnTreeNodeClickListener clickListener;

    protected Node headerNode;//顶部固定域的节点

    public TreeListViewAdapter(Context context, int itemLayoutId) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Cached on the inflated row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public CommonImageView typeicon;
        public ImageView icon;
        public TextView name;
        public TextView mobile;
        public CheckBox check;
        public CheckBox multiCheck;
        public RelativeLayout linearBg;
    }

    /**
     * Builds the id, name and attached-object record that the selection maps store.
     */
    private IdName toIdName(Node node) {
        IdName an = new IdName();
        an.setId(node.id);
        an.setName(node.name);
        if (node.obj != null)
            an.setDataInfo(node.obj);
        return an;
    }

    /**
     * 显示树（此方法会阻塞当前的调用线程，如果在主线程调用，则导致页面卡死）
     *
     * @param datas             数据
     * @param defaultExpandLevel 默认打开层级
     */
    private void loadNodes(BaseActivity activity, ListView lv, List<Node> datas, int defaultExpandLevel, boolean needInitTree, Node headerNode) {
        // Without a ListView there is nothing to attach the adapter to, so nothing is built.
        if(lv==null){
            return;
        }
        try {

            // Stored on the main thread together with the lists so that later applyFilter calls
            // insert the same header.

            if(needInitTree) {
                // TreeMgr.initTreeData runs only when needInitTree is true; otherwise the nodes
                // are used as passed.
                TreeMgr.initTreeData(datas);//初始化树结构
            }
            final List<Node> sorted = TreeMgr.getSortedNodes(datas, defaultExpandLevel);
            // A null filter applies no search narrowing. The header node is then put at index 0 so
            // it sits above the tree.
            final List<Node> visible = TreeMgr.filterVisibleNode(sorted, null);
            if (headerNode != null) {
                visible.add(0, headerNode);
            }
            if (activity != null) { //有Activity时在其UI线程设置适配器并关闭进度框，否则通过主线程Handler设置适配器
                // The fields are assigned inside the posted Runnable, because this method may run
                // on an AsyncTask thread while getView reads them on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreeListViewAdapter.this.headerNode = headerNode;
                        sortedNodes = sorted;
                        visibleNodes = visible;
                        // setAdapter makes the ListView call getCount and getView, so the lists
                        // must be assigned before it.
                        lv.setAdapter(TreeListViewAdapter.this);
                        activity.dismissProgressDialog();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TreeListViewAdapter.this.headerNode = headerNode;
                        sortedNodes = sorted;
                        visibleNodes = visible;
                        lv.setAdapter(TreeListViewAdapter.this);
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception is only printed. No Runnable is posted, so the ListView keeps whatever
            // adapter it had.
            ex.printStackTrace();
        }
    }

    /**
     * Flips a multi-select node. A null tag on the tapped view is read as unchecked, so the tap
     * selects, and any non-null tag deselects. For nodes with useSelectStatus, the listener can
     * veto by returning false. The refresh passes force=false, so when filterText is null only
     * notifyDataSetChanged runs.
     */
    private void toggleSelect(View view, final Node element, boolean alwaysSelected, final int position) {
        if (!alwaysSelected) {
            boolean isCheck = view.getTag() == null;
            if (clickListener != null && element.useSelectStatus) {
                if (clickListener.onMultiSelect(element, position, isCheck)) {
                    setNodeSelected(element, isCheck);
                    applyFilter(filterText, false);
                }
            } else {
                setNodeSelected(element, isCheck);
                applyFilter(filterText, false);
            }
        }
    }

    /**
     * Sets the node's flag and its entry in selectedMap or selectedNodeMap, then repeats for each
     * child when recursiveSelect is on. Always-selected nodes keep their state, but only when
     * alwaysChecked is true, and recursion still reaches their children. Example: selecting a
     * group with two leaf children, none always-selected, adds three ids across the two maps.
     */
    private void setNodeSelected(Node node, boolean selected) {
        boolean alwaysSelected = alwaysChecked && alwaysSelectedMap.get(node.id) != null;//是否是总是选中的节点
        if (!alwaysSelected) {
            node.selected = selected;
            if (node.useSelectStatus) {
                if (selected) {
                    selectedMap.put(node.id, toIdName(node));
                } else {
                    selectedMap.remove(node.id);
                }
            }else{
                if (selected) {
                    selectedNodeMap.put(node.id, toIdName(node));
                } else {
                    selectedNodeMap.remove(node.id);
                }
            }
        }
        if (recursiveSelect && node.hasChild) {//递归选择
            for (Node n : node.childList) {
                setNodeSelected(n, selected);
            }
        }
    }

    /**
     * The filtering flag is cleared before loading. With async true, the build runs on AsyncTask's
     * shared executor and the call returns at once. With async false, it blocks the caller.
     */
    public void setTreeData(final BaseActivity activity, final ListView lv, final List<Node> datas, final int defaultExpandLevel, boolean async, final boolean needInitTree, final Node headerNode) {
        filtering = false;
        if (async) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    loadNodes(activity, lv, datas, defaultExpandLevel, needInitTree, headerNode);
                }
            });
        } else {
            loadNodes(activity, lv, datas, defaultExpandLevel, needInitTree, headerNode);
        }
    }

    /**
     * Binds one row. A recycled row still carries its previous node's listeners and check states,
     * so every visible state is written again here. The node is read from visibleNodes at
     * position; getView passes that same node as element.
     */
    protected View bindView(final Node element, final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, itemLayoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.linearBg = (RelativeLayout) convertView.findViewById(R.id.tree_element_background);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.tree_icon);
            viewHolder.typeicon = (CommonImageView) convertView.findViewById(R.id.tree_typeicon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tree_element_name);
            viewHolder.mobile = (TextView) convertView.findViewById(R.id.tree_element_subname);
            viewHolder.check = (CheckBox) convertView.findViewById(R.id.tree_element_check);
            viewHolder.multiCheck = (CheckBox) convertView.findViewById(R.id.tree_element_multi_check);

            // These colours are set only at inflation because recycled rows keep them.
            viewHolder.linearBg.setBackgroundColor(0xfffbfbfb);
            viewHolder.name.setTextColor(0xff000000);

            viewHolder.typeicon.setLocalCache(typeIconOverlay, typeIconDefault);
            viewHolder.typeicon.setCircularImage(circularImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Node node = visibleNodes.get(position);
        viewHolder.name.setText(node.name);
        if (node.hasChild) {
            if (node.expanded)
                viewHolder.icon.setImageResource(R.drawable.tree_icon_expended);
            else
                viewHolder.icon.setImageResource(R.drawable.tree_icon_notexpend);

            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        // A node with a default type icon is treated as a person row, so obj must be an IMUser or
        // the cast throws. Nodes without one show only the name.
        if (node.defaultTypeIconRes == 0) {
            viewHolder.typeicon.setVisibility(View.GONE);
            viewHolder.mobile.setVisibility(View.GONE);
        } else {
            viewHolder.typeicon.setVisibility(View.VISIBLE);

            IMUser user = (IMUser) node.obj;
            viewHolder.mobile.setText(user.getMobile());
            viewHolder.mobile.setVisibility(View.VISIBLE);

            // The avatar text is the last character of the name, so "张三" gives "三". A null or
            // empty name gives "#".
            if(TextUtils.isEmpty(user.getName())){
                viewHolder.typeicon.setText("#");
            }else {
                int len = user.getName().length();
                if (len > 1) {
                    viewHolder.typeicon.setText(user.getName().substring(len - 1, len));
                } else {
                    viewHolder.typeicon.setText(user.getName());
                }
            }

            viewHolder.typeicon.setPhone(user.getMobile());
            viewHolder.typeicon.setCircularImage(true);

            // A local resource image is set first, then loadUrl is asked to load typeIconPath into
            // the same view.
            if (node.typeIconRes != 0) {
                viewHolder.typeicon.setImageResource(node.typeIconRes);
            }

            viewHolder.typeicon.setPhone(user.getMobile());
            viewHolder.typeicon.setCircularImage(true);
            viewHolder.typeicon.loadUrl(node.typeIconPath);
        }
        // Mode 1 shows the single-select box and clears it on every bind, since single selection
        // is only reported to the listener and not kept. Mode 2 shows the multi-select box. Any
        // other value hides both.
        if (selectMode == 1) {
            viewHolder.check.setChecked(false);
            viewHolder.check.setVisibility(View.VISIBLE);
            viewHolder.multiCheck.setVisibility(View.GONE);
        } else if (selectMode == 2) {
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.multiCheck.setVisibility(View.VISIBLE);
        } else {
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.multiCheck.setVisibility(View.GONE);
        }
        if (!node.canSelected) {
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.multiCheck.setVisibility(View.GONE);
        }

        // Captured as final for the click listeners below. While a node is always-selected, the
        // selection maps do not affect its drawing.
        final boolean alwaysSelected = alwaysSelectedMap.get(node.id) != null;

        if (alwaysSelected) {
            if(alwaysChecked) {
                viewHolder.multiCheck.setButtonDrawable(R.drawable.checkbox_alwayschecked_1);
            }else{
                ListViewUtil.setCheckBoxState(viewHolder.multiCheck, true);
            }
        } else {
            // node.selected is recomputed from the maps on every bind. A selection therefore lasts
            // across scrolling and rebuilds only through the maps, not through the flag.
            boolean c1 = selectedMap.get(node.id) != null;
            boolean c2 = selectedNodeMap.get(node.id)!=null;
            if (c1 || c2) {
                node.selected = true;
            } else {
                node.selected = false;
            }
            if (node.selected && selectMode == 2) {
                ListViewUtil.setCheckBoxState(viewHolder.multiCheck, true);
            } else {
                ListViewUtil.setCheckBoxState(viewHolder.multiCheck, false);
            }
        }

        final ViewHolder viewHolder1 = viewHolder;

        // Tapping a parent expands or collapses it unless the listener's onClick returns true,
        // then refilters with force so the children appear or vanish. A leaf that is selectable
        // and uses selectStatus is selected according to selectMode. Other leaves are only
        // reported to onClick.
        viewHolder.linearBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (node.hasChild) {
                    if(clickListener!=null){
                        if(clickListener.onClick(node, position)){

                        }else{
                            node.setExpand(!node.expanded);
                            applyFilter(filterText, true);
                        }
                    }else {
                        node.setExpand(!node.expanded);
                        applyFilter(filterText, true);
                    }

                } else {
                    if(node.canSelected && node.useSelectStatus) {
                        if(selectMode==1) {
                            notifySingleSelect(node, true, position);
                        }else if(selectMode==2){
                            toggleSelect(viewHolder1.multiCheck, node, alwaysSelected, position);
                        }
                    }else{
                        if(clickListener!=null) {
                            clickListener.onClick(node, position);
                        }
                    }
                }
            }
        });
        // This replaces the previous row's listener. The setChecked(false) above runs while the
        // old listener is still attached, but notifySingleSelect ignores false, so that reset
        // reports nothing.
        viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                notifySingleSelect(node, b, position);
            }
        });
        // A click listener fires on taps, not on setChecked calls, so drawing the check state
        // while binding does not toggle selection.
        viewHolder.multiCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelect(view, node, alwaysSelected, position);
            }
        });
        return convertView;
    }

    /**
     * 获取选择结果
     */
    public Map<String, IdName> getSelectedMap() {
        // Returns the live map, not a copy. It holds only nodes with useSelectStatus; the others
        // are in selectedNodeMap, which isSelected also checks.
        return selectedMap;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes whenever filtering or expanding shifts the list.
        return position;
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Node node = visibleNodes.get(position);
        convertView = bindView(node, position, convertView, parent);
        // The indent is 50 pixels per level, so level 2 gets 100 px on the left. These values
        // replace any padding the layout set.
        convertView.setPadding(node.getViewLevel() * 50, 3, 3, 3);
        return convertView;
    }

    /**
     * 判断一个节点是否属于总是选中的项目
     */
    public boolean isAlwaysSelected(Node node){
        // True even when alwaysChecked is false; that flag only changes drawing and
        // setNodeSelected.
        return alwaysSelectedMap.get(node.id) != null;
    }

    /**
     * 判断某个节点是否被选择
     * @param node 某个节点
     */
    public boolean isSelected(Node node){
        boolean c1 = selectedMap.get(node.id) != null;
        boolean c2 = selectedNodeMap.get(node.id)!=null;
        return c1 || c2;
    }

    public boolean isFiltering() {
        return filtering;
    }

    public void filter(String str) {
        applyFilter(str, true);
    }

    /**
     * The text and the flag are stored even when the list is not rebuilt. A non-null str always
     * rebuilds from sortedNodes, and null rebuilds only when forced. The header node is added only
     * to visible lists, never to sortedNodes, so it is inserted again after each rebuild.
     */
    protected void applyFilter(String str, boolean force) {

        this.filterText = str;
        this.filtering = !TextUtils.isEmpty(str);

        if (str != null || force) { //如果没有手动强制刷新的话，则不过滤掉元素
            List<Node> result = TreeMgr.filterVisibleNode(sortedNodes, str);
            if(headerNode!=null) {//插入头部固定域节点
                result.add(0, headerNode);
            }
            this.visibleNodes = result;
        }
        notifyDataSetChanged();
    }

    public void setAlwaysChecked(boolean alwaysChecked) {
        this.alwaysChecked = alwaysChecked;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show on the next redraw.
     */
    public void setAlwaysSelectedMap(Map<String, IdName> alwaysSelectedMap) {
        this.alwaysSelectedMap = alwaysSelectedMap;
    }

    public void setRecursiveSelect(boolean recursiveSelect) {
        this.recursiveSelect = recursiveSelect;
    }

    public void setTypeIcon(boolean overlay, String defaultIcon) {
        this.typeIconOverlay = overlay;
        this.typeIconDefault = defaultIcon;
    }

    /**
     * Unlike setNodeSelected, this skips the always-selected guard and the recursion and does not
     * redraw, so the caller must refresh the list.
     */
    public void selectNode(Node node, boolean selected){
        node.selected = selected;
        if(node.useSelectStatus) {
            if (selected) {
                selectedMap.put(node.id, toIdName(node));
            } else {
                selectedMap.remove(node.id);
            }
        }else{
            if (selected) {
                selectedNodeMap.put(node.id, toIdName(node));
            } else {
                selectedNodeMap.remove(node.id);
            }
        }

    }

    /**
     * 树节点点击与选择监听
     */
    public interface OnTreeNodeClickListener {

        /**
         * @return 返回false表示继续执行节点的默认行为，否则表示已经拦截了节点的默认行为
         */
        boolean onClick(Node node, int position);

        /**
         * Called only when a node becomes selected through the single-select paths; deselection is
         * never reported.
         */
        void onSingleSelect(Node node, int position);

        /**
         * Return true to let the adapter apply the change and redraw; false leaves the node as it
         * was. Asked only for nodes with useSelectStatus.
         */
        boolean onMultiSelect(Node node, int position, boolean selected);
    }

    public void setClickListener(OnTreeNodeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Values other than 1 and 2 hide both check boxes. A change takes effect from the next bind.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Forwards only selections. A false value or a missing listener does nothing.
     */
    protected void notifySingleSelect(Node element, boolean selected, int pos) {
        if (selected && clickListener != null) {
            clickListener.onSingleSelect(element, pos);
        }
    }
}
