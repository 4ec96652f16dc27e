/*
 * Lists menu modules, pre-selects the ones that need new data, and after confirmation updates the
 * selected ones on a background thread. If MenuDataCodeMgr.updating is set, items load at once;
 * otherwise a progress dialog shows while DataVersionMgr.checkDataUpdateControl runs, and items
 * load in its callback. Loading registers the screen with EventBus once. Each
 * UpdataProgressChangeEvent then rebuilds the list and shows the update button again when the run
 * ends.
 */
package com.lorsavio.lib.main.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.adapter.MenuUpAdapter;
import com.lorsavio.lib.main.event.MenuUpdataStatusMgr;
import com.lorsavio.lib.main.event.UpdataProgressChangeEvent;
import com.lorsavio.lib.main.menu.MenuDataCodeMgr;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.util.EventBusUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenuUpdataActivity extends BaseActivity {

    /**
     * The same list instance is given to the adapter, so clear, addAll and notify update it in
     * place.
     */
    private List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Holds the GUIDs to update, seeded with items flagged as needing an update. loadMenuItems
     * never clears it, and getSelectedGuids returns this live set.
     */
    private HashSet<String> selectedGuids = new HashSet<>();
    private boolean requested = false;

    private ListView listView;
    private TextView updateButton;
    private MenuUpAdapter adapter;

    private void loadMenuItems(){
        menuItems.clear();
        List<MenuItem> originItems=MenuDataCodeMgr.loadMenuItems();
        List<MenuItem> list=new ArrayList<>();
        for(MenuItem item:originItems){
            // Each item is flagged with the needsUpdate result, and flagged items are
            // pre-selected.
            boolean bneedup= MenuDataCodeMgr.needsUpdate(item);
            item.setIsneedup(bneedup);
            if(bneedup){
                selectedGuids.add(item.getGuid());
            }
            list.add(item);
        }
        menuItems.addAll(list);

        // The adapter is non-null here because onCreate runs setupViews before any loadMenuItems
        // call.
        adapter.notifyDataSetChanged();
        // Registration happens after the list is filled, so progress events redraw populated rows.
        requestDataOnce();
    }

    private void setupViews(){
        TopBar bar= (TopBar) findViewById(R.id.menu_up_title);
        bar.setTitle("\u6a21\u5757\u6570\u636e\u66f4\u65b0");
        bar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        updateButton = (TextView) findViewById(R.id.updata);
        // While an update is already running the button stays hidden; the end-of-progress event
        // shows it again.
        if(MenuDataCodeMgr.updating){
            updateButton.setVisibility(View.GONE);
        }else{
            updateButton.setVisibility(View.VISIBLE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, an error toast is shown and no dialog opens.
                if(selectedGuids.isEmpty()){
                    CommonTools.showErrorToast(MenuUpdataActivity.this, "\u8bf7\u9009\u62e9\u66f4\u65b0\u6a21\u5757");
                    return;
                }
                AbstractBasicActivity.showConfirmDialog(MenuUpdataActivity.this, "\u63d0\u793a", "\u662f\u5426\u66f4\u65b0\u6570\u636e\uff1f", new Runnable() {
                    @Override
                    public void run() {
                        // Hidden as soon as the user confirms, before the background work starts.
                        updateButton.setVisibility(View.GONE);
                        // Runs on AsyncTask's executor, off the main thread. The update status is
                        // cleared first, then the selected items are passed with the flag true.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                MenuUpdataStatusMgr.INSTANCE.clear();
                                List<MenuItem> updataItems=new ArrayList<>();
                                // Keeps menuItems order. For example, items A, B, C with {C, A}
                                // selected give [A, C].
                                for(MenuItem item:menuItems){
                                    if(selectedGuids.contains(item.getGuid())){
                                        updataItems.add(item);
                                    }
                                }
                                MenuDataCodeMgr.updateMenuItems(updataItems,true);
                            }
                        });
                    }
                });
            }
        });
        listView = (ListView) findViewById(R.id.menu_up_listview);
        adapter= new MenuUpAdapter(MenuUpdataActivity.this,menuItems);
        listView.setAdapter(adapter);
    }

    private void requestDataOnce(){
        // Later calls do nothing, so the screen is never registered twice.
        if(!requested){
            requested=true;
            EventBusUtil.registerEvents(this);
        }
    }

    @Override
    public void finishWithAnimation() {
        // Unregisters before finishing; onDestroy unregisters again.
        EventBusUtil.unregisterEvents(this);
        super.finishWithAnimation();
    }

    public HashSet<String> getSelectedGuids(){
        return selectedGuids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_updata);
        setupViews();
        // When an update is already in progress, the version check is skipped and items load
        // directly.
        if(MenuDataCodeMgr.updating){
            loadMenuItems();
        }else{
            showProgress("\u754c\u9762\u52a0\u8f7d\u4e2d...");
            MenuUpdataStatusMgr.INSTANCE.clear();
            // Items load and the progress dialog closes only once the check calls back.
            DataVersionMgr.checkDataUpdateControl(MenuUpdataActivity.this, new Runnable() {
                @Override
                public void run() {
                    loadMenuItems();
                    dismissProgressDialog();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregisterEvents(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdataProgressChangeEvent event){
        logDebug("onEventMainThread:UpdataProgressChangeEvent");
        if(event!=null){
            // Builds a fresh adapter over menuItems instead of calling notify, so every row is
            // rebuilt on each event.
            adapter= new MenuUpAdapter(MenuUpdataActivity.this,menuItems);
            listView.setAdapter(adapter);

            int progress=event.getProgress();
            int sum=event.getSum();
            // The button reappears only when both conditions hold. For example, progress 5 of 5
            // with isEnd false keeps it hidden.
            if(progress==sum&&event.isEnd()){
                updateButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
