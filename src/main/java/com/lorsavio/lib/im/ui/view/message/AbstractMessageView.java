/*
 * Base row view for chat messages. The constructor builds the row through the subclass's initView.
 * A subclass's bindMessage stores the message, adapter and position in the shared protected
 * fields, which updateTimeLabel and the long-press popup menu then read. The menu is built from
 * three enable hooks, and a tapped item is routed back to one of the five abstract action methods
 * by its title.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;
import me.kareluo.ui.OptionMenu;

public abstract class AbstractMessageView extends LinearLayout implements MessageBindable {
    protected Context context;
    protected IMMessage message;
    protected TextView timeLabel;
    protected MessageAdapter adapter;
    protected int position;

    public AbstractMessageView(Context context) {
        this(context, null);
    }

    public AbstractMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // initView runs inside this constructor, before the subclass constructor body, so any
        // subclass field it assigns must not have its own initializer, or that initializer would
        // overwrite the value afterwards.
        this.initView();
    }

    protected abstract void initView();

    protected boolean isCopyEnabled() {
        return false;
    }

    protected boolean isFavoriteEnabled() {
        return true;
    }
    protected boolean isRecallEnabled(){
        return true;
    }

    /**
     * Items are added in a fixed order: copy, forward, favorite, delete, recall. Forward and
     * delete are always present, and with the default hooks copy is left out, giving four items.
     */
    private List<OptionMenu> createMenuItems() {
        List<OptionMenu> menuItems = new ArrayList<>();
        if (isCopyEnabled()) {
            menuItems.add(new OptionMenu("复制"));
        }
        menuItems.add(new OptionMenu("转发"));
        if (isFavoriteEnabled()) {
            menuItems.add(new OptionMenu("收藏"));
        }
        menuItems.add(new OptionMenu("删除"));
        if (isRecallEnabled()) {
            menuItems.add(new OptionMenu("撤回"));
        }
        return menuItems;
    }

    protected void showPopupMenu(View anchorView) {
        PopupMenuView menuView = new PopupMenuView(context);
        menuView.setMenuItems(createMenuItems());
        menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                String menuText = menu.getTitle().toString();
                // Dispatch compares the title with the same literals that createMenuItems uses, so
                // a label changed in one place must change in the other or the tap does nothing.
                switch (menuText) {
                    case "复制":
                        copyMessage();
                        break;
                    case "转发":
                        forwardMessage();
                        break;
                    case "收藏":
                        favoriteMessage();
                        break;
                    case "删除":
                        deleteMessage();
                        break;
                    case "撤回":
                        recallMessage();
                        break;
                }
                return true;
            }
        });
        menuView.show(anchorView);
    }

    /**
     * Needs message, adapter and position already set by bindMessage. The first row always shows
     * its time. A later row hides it when DateUtils.isCloseEnough finds this message's show time
     * near the previous item's, so a run of close messages shows one stamp, above its first row.
     */
    protected void updateTimeLabel() {
        if (position == 0) {
            timeLabel.setText(DateUtils.formatTimestamp(new Date(message.getShowTime())));
            timeLabel.setVisibility(View.VISIBLE);
        } else {
            long preTime = adapter.getItem(position - 1).getShowTime();
            long curTime = message.getShowTime();
            if (DateUtils.isCloseEnough(curTime, preTime)) {
                timeLabel.setVisibility(View.GONE);
            } else {
                timeLabel.setText(DateUtils.formatTimestamp(new Date(curTime)));
                timeLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    protected abstract void copyMessage();

    protected abstract void favoriteMessage();

    protected abstract void deleteMessage();

    protected abstract void forwardMessage();

    protected abstract void recallMessage();
}
