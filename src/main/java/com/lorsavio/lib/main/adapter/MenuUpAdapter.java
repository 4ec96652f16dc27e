/*
 * Lists menus in a ListView screen where users choose which menus' data to update and follow the
 * update. Selection lives in a GUID set taken from the activity, not in the checkboxes, because
 * row views are reused. Each bind sets the row to one of these states from the item's isneedup
 * flag, a per-GUID progress event from MenuUpdataStatusMgr and the global MenuDataCodeMgr.updating
 * flag: up to date, has update, waiting, in progress, or finished with success or partial failure.
 * A finished successful update also changes the item and the set.
 */
package com.lorsavio.lib.main.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.activity.MenuUpdataActivity;
import com.lorsavio.lib.main.event.MenuUpdataStatusMgr;
import com.lorsavio.lib.main.event.UpdataProgressChangeEvent;
import com.lorsavio.lib.main.menu.MenuDataCodeMgr;
import com.lorsavio.lib.tool.bean.MenuItem;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.HashSet;
import java.util.List;

public class MenuUpAdapter extends CommonAdapter<MenuItem> {

    /**
     * The set returned by the activity's getSelectedGuids, which this adapter reads and changes in
     * place.
     */
    private HashSet<String> selectedGuids;

    public MenuUpAdapter(MenuUpdataActivity context, List<MenuItem> datas) {
        super(context, R.layout.adapter_menu_updata,datas);
        selectedGuids=context.getSelectedGuids();
    }

    @Override
    public void convert(ViewHolder viewHolder, MenuItem item, int position) {

        LinearLayout menu_up_item = viewHolder.getView(R.id.menu_up_item);
        ProgressBar up_progress = viewHolder.getView(R.id.up_progress);
        TextView up_text = viewHolder.getView(R.id.up_text);
        CheckBox check_box = viewHolder.getView(R.id.check_box);

        viewHolder.setText(R.id.menu_name, item.getName());

        final String menuGuid = item.getGuid();

        // The checkbox is restored from the set on each bind, because a reused row may still show
        // another item's check state.
        if (selectedGuids.contains(menuGuid))
            check_box.setChecked(true);
        else
            check_box.setChecked(false);
        menu_up_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is locked while any update is running and for items that have nothing
                // to update.
                if(MenuDataCodeMgr.updating || !item.isneedup()){
                    return;
                }
                if (selectedGuids.contains(menuGuid)){
                    check_box.setChecked(false);
                    selectedGuids.remove(menuGuid);
                }
                else {
                    check_box.setChecked(true);
                    selectedGuids.add(menuGuid);
                }
            }
        });

        if (item.isneedup()){

            UpdataProgressChangeEvent progressEvent=MenuUpdataStatusMgr.INSTANCE.getProgressEvent(menuGuid);
            if(progressEvent!=null){
                int progress=progressEvent.getProgress();
                int sum=progressEvent.getSum();
                // Equal counts mean the update is finished; for example 5 of 5 shows the result
                // text, while 3 of 5 shows a bar at 3 with max 5.
                if(progress==sum){
                    up_progress.setProgress(progress);
                    up_progress.setMax(sum);
                    up_progress.setVisibility(View.GONE);
                    up_text.setVisibility(View.VISIBLE);
                    // On full success the GUID is removed from the selection and isneedup is set
                    // to false, so later binds take the up-to-date branch.
                    if(progressEvent.isAllSucc()){
                        up_text.setText("已最新");
                        check_box.setChecked(false);
                        selectedGuids.remove(menuGuid);
                        check_box.setVisibility(View.GONE);
                        item.setIsneedup(false);
                    }else{
                        up_text.setText("部分数据更新失败");
                        // On partial failure the checkbox stays visible and the GUID is kept, so
                        // the menu can be updated again.
                        check_box.setVisibility(View.VISIBLE);
                    }
                }else{
                    // While in progress only the bar shows; the checkbox is hidden so the
                    // selection cannot change.
                    up_progress.setVisibility(View.VISIBLE);
                    up_text.setVisibility(View.GONE);
                    check_box.setVisibility(View.GONE);
                    up_progress.setMax(sum);
                    up_progress.setProgress(progress);
                }
            }else{
                // With no progress event yet but an update running, selected rows show "waiting"
                // and the rest show "has update". Both hide the checkbox.
                if(MenuDataCodeMgr.updating){
                    check_box.setVisibility(View.GONE);
                    up_progress.setVisibility(View.GONE);
                    if (selectedGuids.contains(menuGuid))
                        up_text.setText("等待中");
                    else
                        up_text.setText("有更新");
                    up_text.setVisibility(View.VISIBLE);
                }else{
                    // With nothing running, the checkbox is shown so the row can be selected for
                    // the next update.
                    check_box.setVisibility(View.VISIBLE);
                    up_progress.setVisibility(View.GONE);
                    up_text.setText("有更新");
                    up_text.setVisibility(View.VISIBLE);
                }
            }
        }else {
            // Items with nothing to update always show the up-to-date text, with no checkbox or
            // bar.
            up_progress.setVisibility(View.GONE);
            up_text.setText("已最新");
            up_text.setVisibility(View.VISIBLE);
            check_box.setVisibility(View.GONE);
        }
    }

}
