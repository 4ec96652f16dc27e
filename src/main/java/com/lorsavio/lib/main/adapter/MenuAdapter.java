package com.lorsavio.lib.main.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.f_2;
import com.bumptech.glide.l.e_2;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.menu.MenuActionResolver;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.lib.main.menu.MenuDataCodeMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction2;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.statistic.util.StatisticMgr;
import com.lorsavio.utils.DensityUtils;

import d.g.a.b.a_2;
import d.g.a.b.c.c_2;

import java.util.List;

/**
 * Adapter for work menu items: shows icon, name and unread badge, and dispatches clicks to the
 * item's action.
 */
public class MenuAdapter extends a_2<MenuItem> {

    private int iconSize;
    private BaseActivity context;
    private String imageBaseUrl="http://assets.example/icons/";

    private AbstractWorkFragment workFragment;

    public MenuAdapter(BaseActivity context, List<MenuItem> datas, AbstractWorkFragment fragment) {
        super(context, R.layout.item_work_menu, datas);
        this.context=context;
        // Icon size in pixels, computed once; for example 25dp is 75px at density 3.
        iconSize= DensityUtils.dpToPx(context,25f);
        this.workFragment=fragment;
    }

    @Override
    protected void convert(final c_2 holder, final MenuItem item, int position) {

        ImageView iv_item=holder.getView(R.id.iv_item);
        String iconUrl=TextUtils.isEmpty(item.getIcon())?null:imageBaseUrl+item.getIcon()+"@2x.png";
        e_2 options = new e_2()
                .S(iconSize);
        f_2<Drawable> request= com.bumptech.glide.c_2.u(context).k(iconUrl);
        request.a(options);
        request.k(iv_item);

        holder.b(R.id.tv_item, item.getName());

        if(item.isShowUnreadIcon()){//显示未读消息图标
            holder.c(R.id.panel_unreadIcon,true);
        }else{
            holder.c(R.id.panel_unreadIcon,false);
        }

        holder.getView(R.id.item_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检测菜单是否可用
                boolean isAvailable=MenuDataCodeMgr.checkMenuAvailable(context,item.getGuid());
                // Unavailable menus do nothing on click.
                if(isAvailable){
                    MenuAction2 action=MenuActionResolver.resolve(item.getAction());
                    if(action!=null){
                        // The fragment may be null; the action then runs without being registered
                        // on it.
                        if(MenuAdapter.this.workFragment!=null){
                            MenuAdapter.this.workFragment.setMenuAction(action);
                        }
                        action.menuAction(MenuAdapter.this.context,item);
                        // A click is only counted in statistics when an action was resolved.
                        StatisticMgr.INSTANCE.addMenuClickData(item.getGuid(),item.getName(),TimeUtil.getCurrentTimeString());
                    }else{
                        // A null action means this action string has no known handler.
                        CommonTools.showToast(MenuAdapter.this.context,"程序版本过低，不支持此功能！");
                    }
                }
            }
        });
    }

}
