/*
 * Binds each MenuItem into a RecyclerView cell: a Glide-loaded icon, the name and an unread badge.
 * A click first checks through MenuDataCodeMgr that the menu's data is ready. It then resolves the
 * item's action string to an IMenuAction, registers that action with the work fragment (when there
 * is one) as its result listener, runs it and records a click statistic. When no action matches, a
 * warning toast is shown instead.
 */
package com.lorsavio.lib.main.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.menu.MenuActionResolver;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.lib.main.menu.MenuDataCodeMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.IMenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.statistic.util.StatisticMgr;
import com.lorsavio.utils.DensityUtils;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class MenuAdapter extends CommonAdapter<MenuItem> {

    private int iconSize;
    private BaseActivity context;
    private String imageBaseUrl="http://assets.example/icons/";

    private AbstractWorkFragment workFragment;

    public MenuAdapter(BaseActivity context, List<MenuItem> datas, AbstractWorkFragment fragment) {
        super(context, R.layout.item_work_menu, datas);
        this.context=context;
        // 25 dp is converted to pixels once here and then used as Glide's override size for every
        // icon.
        iconSize= DensityUtils.dpToPx(context,25f);
        this.workFragment=fragment;
    }

    @Override
    protected void convert(final ViewHolder holder, final MenuItem item, int position) {

        ImageView iv_item=holder.getView(R.id.iv_item);
        // An empty icon name gives a null model, so Glide does not request a URL made of the
        // prefix and suffix alone.
        String iconUrl=TextUtils.isEmpty(item.getIcon())?null:imageBaseUrl+item.getIcon()+"@2x.png";
        RequestOptions options = new RequestOptions()
                .override(iconSize);
        RequestBuilder<Drawable> request= com.bumptech.glide.Glide.with(context).load(iconUrl);
        request.apply(options);
        request.into(iv_item);

        holder.setText(R.id.tv_item, item.getName());

        // Visibility is set in both branches because cells are reused, and a badge left from an
        // earlier item would otherwise stay visible.
        if(item.isShowUnreadIcon()){//显示未读消息图标
            holder.setVisible(R.id.panel_unreadIcon,true);
        }else{
            holder.setVisible(R.id.panel_unreadIcon,false);
        }

        holder.getView(R.id.item_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检测菜单是否可用
                boolean isAvailable=MenuDataCodeMgr.checkMenuDataReady(context,item.getGuid());
                // When the data is not ready, the click does nothing further here.
                if(isAvailable){
                    IMenuAction action=MenuActionResolver.resolve(item.getAction());
                    // null means the action string matches no handler this build knows of, so the
                    // user gets a "version too old" warning instead.
                    if(action!=null){
                        if(MenuAdapter.this.workFragment!=null){
                            // Registered before the action runs, so any result the action triggers
                            // returns to this action and not to an earlier one.
                            MenuAdapter.this.workFragment.setResultListener(action);
                        }
                        action.menuAction(MenuAdapter.this.context,item);
                        // Recorded only after the action has run; clicks that are blocked or
                        // unresolved are not counted.
                        StatisticMgr.INSTANCE.addMenuClickData(item.getGuid(),item.getName(),TimeUtil.getCurrentTimeString());
                    }else{
                        CommonTools.showWarningToast(MenuAdapter.this.context,"程序版本过低，不支持此功能！");
                    }
                }
            }
        });
    }

}
