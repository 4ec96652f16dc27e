/*
 * Lets the user pick a row from a local database table arranged as a tree by guid and parent_guid
 * columns. navStack holds the path of parent guids, with "" as the root marker. Drilling into a
 * row pushes its guid and loads that row's children. The top bar's left button and the back key
 * both pop one level, then show the preset list, reload the previous level or finish. Tapping a
 * row's name returns its name and guid with RESULT_OK.
 */
package com.lorsavio.lib.component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.NumberUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewTreeDataSelectActivity extends BaseActivity implements TopBarClickListener {

    /**
     * The adapter's backing list; it is always cleared and refilled in place so the adapter keeps
     * the same reference.
     */
    private List<Map<String, String>> data = new ArrayList<>();
    /**
     * Rows whose parent_guid matches no guid in the table. When the "param" extra is true and any
     * such rows exist, they replace the root level.
     */
    private List<Map<String, String>> presetList = new ArrayList<>();
    private String tableName = "";
    private String sortColumn;
    private String title;
    private NewTreeAdapter adapter;
    /**
     * The last element is the parent guid of the level shown. Only "" is pushed in onCreate, so
     * popping it empties the stack and finishes.
     */
    private LinkedList<String> navStack = new LinkedList<>();

    /**
     * Embedded double quotes are doubled, so my"tab becomes "my""tab". String.valueOf turns a null
     * name into the text "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs a count query synchronously each time a row is bound, on the thread calling convert.
     * Any count other than 0 counts as having children.
     */
    private boolean hasChildren(String guid) {
        Integer num = NumberUtil.parseInt(DbOperations.getUniqueMap("select count(*) countstr from " + quoteIdentifier(tableName) + " where parent_guid=?",
                new String[]{guid}).get("countstr"));
        return num != 0;
    }

    /**
     * The top level is parent_guid '' or '0'. Rows are queried on a worker thread, then data is
     * replaced and the adapter notified on the UI thread.
     */
    private void loadChildren(final String parentId) {
        showProgress("");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<Map<String, String>> list;
                // An empty parentId stands for the root, matching rows whose parent_guid is '' or
                // '0'.
                if (TextUtils.isEmpty(parentId)){
                    list = DbOperations.queryMaps("select * from " + quoteIdentifier(tableName) + " where parent_guid='' or parent_guid='0' order by " + quoteIdentifier(sortColumn), null);
                }else {
                    list = DbOperations.queryMaps("select * from " + quoteIdentifier(tableName) + " where parent_guid=? order by " + quoteIdentifier(sortColumn), new String[]{parentId});
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data.clear();
                        data.addAll(list);
                        dismissProgressDialog();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void initViews(){
        TopBar topBar = (TopBar) findViewById(R.id.tree_new_topbar);
        ListView listView = (ListView) findViewById(R.id.tree_new_list);
        topBar.setTitle(title);
        topBar.setTopBarClickListener(this);

        adapter = new NewTreeAdapter(this, R.layout.item_newtree_select, data);
        listView.setAdapter(adapter);
    }

    private void showPresetList(){
        data.clear();
        data.addAll(presetList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: with the stack ["", A], popping A leaves [""]. If presetList has rows it is shown
     * again; otherwise the root is reloaded with loadChildren("").
     */
    @Override
    public void leftBtnClick() {
        navStack.removeLast();
        if (!navStack.isEmpty()){
            if (navStack.size() == 1 && !presetList.isEmpty()){
                showPresetList();
            }else {
                loadChildren(navStack.getLast());
            }
        }else {
            finishWithAnimation();
        }
    }

    @Override
    public void rightBtnClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newtselect);

        tableName = getIntent().getStringExtra("TABLE_NAME");
        title = getIntent().getStringExtra("EXTRA_TITLE");
        sortColumn = getIntent().getStringExtra("EXTRA_DATA");
        // Rows are sorted by the name column unless EXTRA_DATA names another column.
        if (TextUtils.isEmpty(sortColumn)){
            sortColumn = "name";
        }

        boolean showPresetNode = getIntent().getBooleanExtra("param", false);
        if (showPresetNode){
            // 父节点不在表中的节点作为顶层列表
            List<Map<String, String>> list = DbOperations.queryMaps("select * from " + quoteIdentifier(tableName)
                    + " where parent_guid not in (select guid from " + quoteIdentifier(tableName) + ") order by " + quoteIdentifier(sortColumn), null);
            // An empty result leaves presetList empty, so onCreate falls back to loading the root
            // level from the table.
            if (!list.isEmpty()){
                presetList.clear();
                presetList.addAll(list);
            }
        }
        initViews();
        // The root marker is pushed before the first level is shown, so a single back press at the
        // top level finishes the activity.
        navStack.add("");
        if (presetList.isEmpty()){
            loadChildren("");
        }else{
            showPresetList();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same pop logic as leftBtnClick; returning true consumes the key so the default back
            // handling never runs.
            this.navStack.removeLast();
            if (navStack.isEmpty()){
                finishWithAnimation();
            }else{
                if (navStack.size() == 1 && !presetList.isEmpty()){
                    showPresetList();
                }else {
                    loadChildren(navStack.getLast());
                }
            }
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    private class NewTreeAdapter extends CommonAdapter<Map<String, String>> {

        private NewTreeAdapter(Context context, int layoutId, List<Map<String, String>> datas) {
            super(context, layoutId, datas);
        }

        @Override
        public void convert(ViewHolder holder, Map<String, String> item, int position) {
            // The name text returns this row as the selection, while the separate "into" view,
            // shown only when the row has children, drills down.
            final String name = item.get("name");
            final String guid = item.get("guid");

            boolean hasChildren = hasChildren(guid);
            View into = holder.getView(R.id.into);
            TextView tv = (TextView) holder.getView(R.id.new_tree_text);
            tv.setText(name);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller receives the row's guid under "id" and its name under "name".
                    Intent data = new Intent();
                    data.putExtra("name", name);
                    data.putExtra("id", guid);
                    setResult(Activity.RESULT_OK, data);
                    finishWithAnimation();
                }
            });

            if (hasChildren){
                into.setVisibility(View.VISIBLE);
                into.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pushed before loading so a later back press pops this guid and reloads
                        // its parent level.
                        navStack.addLast(guid);
                        loadChildren(guid);
                    }
                });
            }else {
                into.setVisibility(View.GONE);
            }
        }
    }
}
