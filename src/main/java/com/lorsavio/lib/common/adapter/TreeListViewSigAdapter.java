/*
 * Variant of the tree adapter whose rows have no check boxes. Tapping a selectable leaf reports a
 * single selection to the listener, and tapping a parent expands or collapses it as in the base
 * class. It reuses the base class's tree lists, filtering and listener, and replaces only row
 * binding and indentation. Person rows get a taller minimum height and a subtitle showing the
 * mobile number, the role name or nothing, chosen by two project switches.
 */
package com.lorsavio.lib.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.tree.Node;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DensityUtils;

/**
 * 不带勾选框的树形结构适配器，点击可选节点即单选
 */

public class TreeListViewSigAdapter extends TreeListViewAdapter {

    /**
     * Both switches are read once per adapter instance, so a change needs a new adapter.
     */
    private boolean hideMobile = ProjectUtil.shouldHideMobile();
    private boolean showRoleName = ProjectUtil.shouldShowRoleName();

    public TreeListViewSigAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
    }

    @Override
    protected View bindView(final Node element, final int position, View convertView, ViewGroup parent) {
        // The check and multiCheck fields are not looked up and stay null, and no selection state
        // is drawn. Row colours come from the layout, since nothing sets them here.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, itemLayoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.linearBg = (RelativeLayout) convertView.findViewById(R.id.tree_element_background);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.tree_icon);
            viewHolder.typeicon = (CommonImageView) convertView.findViewById(R.id.tree_typeicon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tree_element_name);
            viewHolder.mobile = (TextView) convertView.findViewById(R.id.tree_element_subname);

            viewHolder.typeicon.setLocalCache(typeIconOverlay, typeIconDefault);
            viewHolder.typeicon.setCircularImage(circularImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Node node = visibleNodes.get(position);
        viewHolder.name.setText(node.name);
        if (node.hasChild) {
            if (node.expanded) {
                viewHolder.icon.setImageResource(R.drawable.tree_icon_expended);
            } else {
                viewHolder.icon.setImageResource(R.drawable.tree_icon_notexpend);
            }

            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        // Group rows get a 50dp minimum height and person rows 56dp to fit the subtitle. Both
        // branches set it because a recycled row may change kind.
        if (node.defaultTypeIconRes == 0) {
            viewHolder.linearBg.setMinimumHeight(DensityUtils.dpToPx(context,50f));
            viewHolder.typeicon.setVisibility(View.GONE);
            viewHolder.mobile.setVisibility(View.GONE);
        } else {
            viewHolder.linearBg.setMinimumHeight(DensityUtils.dpToPx(context,56f));
            viewHolder.typeicon.setVisibility(View.VISIBLE);

            // Person rows need node.obj to be an IMUser. hideMobile takes priority over
            // showRoleName. A null role name becomes empty text, so the recycled row's old
            // subtitle is not left showing.
            IMUser user = (IMUser) node.obj;
            if(hideMobile){
                viewHolder.mobile.setVisibility(View.GONE);
            }else{
                if(showRoleName){
                    String roleName = user.getRole_name();
                    if(roleName==null){
                        roleName ="";
                    }
                    viewHolder.mobile.setText(roleName);
                }else {
                    viewHolder.mobile.setText(user.getMobile());
                }
                
                viewHolder.mobile.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.getName())) {
                viewHolder.typeicon.setText("#");
            } else {
                int len = user.getName().length();
                if (len > 1) {
                    viewHolder.typeicon.setText(user.getName().substring(len - 1, len));
                } else {
                    viewHolder.typeicon.setText(user.getName());
                }
            }

            viewHolder.typeicon.setPhone(user.getMobile());
            viewHolder.typeicon.setCircularImage(true);

            if (node.typeIconRes != 0) {
                viewHolder.typeicon.setImageResource(node.typeIconRes);
            }

            viewHolder.typeicon.setPhone(user.getMobile());
            viewHolder.typeicon.setCircularImage(true);
            viewHolder.typeicon.loadUrl(node.typeIconPath);
        }

        viewHolder.linearBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (node.hasChild) {
                    if (clickListener != null) {
                        if (clickListener.onClick(node, position)) {

                        } else {
                            node.setExpand(!node.expanded);
                            applyFilter(filterText, true);
                        }
                    } else {
                        node.setExpand(!node.expanded);
                        applyFilter(filterText, true);
                    }

                } else {
                    // Unlike the base class, any selectable leaf counts as a single selection,
                    // whatever selectMode or useSelectStatus are.
                    if (node.canSelected) {
                        notifySingleSelect(node, true, position);
                    } else {
                        if (clickListener != null) {
                            clickListener.onClick(node, position);
                        }
                    }
                }
            }
        });
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = visibleNodes.get(position);
        convertView = bindView(node, position, convertView, parent);
        // Level 0 is already indented one step. Level 0 starts at 24dp and level 2 at 72dp, both
        // converted to pixels for the screen density.
        int padding = DensityUtils.dpToPx(context,24f);//缩进：24dp
        convertView.setPadding((node.getViewLevel()+1) * padding, 3, 3, 3);
        return convertView;
    }
}
