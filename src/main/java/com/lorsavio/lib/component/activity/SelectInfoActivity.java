/*
 * A picker screen that loads a list of string maps, shows it, lets the user filter it, and returns
 * the chosen row to the caller. loadData picks one source in a fixed order: the static
 * preloadedItems list, a server QueryInfo query (paged or not), a network query by code, or a
 * local database query. Each source fills two lists. allData holds every loaded row, and dataList
 * is what the adapter shows; filterLocal rebuilds dataList from allData. A tap or the confirm
 * button ends in returnResult, which sets the activity result and finishes. In free-input mode,
 * typed text can be returned in place of a listed row.
 */
package com.lorsavio.lib.component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.bean.Pager;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.OkHttpMgr;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.BezierRadarHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectInfoActivity extends BaseActivity{

    /**
     * Shared across launches: when a caller fills this before starting the screen, it overrides
     * every other data source. It is cleared on finishWithAnimation and onDestroy, so it applies
     * to one launch only.
     */
    public static List<Map<String,String>> preloadedItems = new ArrayList();
    private com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>> adapter;
    /**
     * Every loaded row, unfiltered; filterLocal copies from here into dataList, so local search
     * never needs a reload.
     */
    private ArrayList<Map<String, String>> allData = new ArrayList<>();
    private EditText contentEdit;
    /**
     * The row tapped most recently; the confirm button compares it against the text box before
     * deciding what to return.
     */
    private Map<String, String> selectedItem;
    private SearchLayoutView searchLayout;
    private String condition;
    private boolean fetchDetail;
    private boolean canInputNew;
    private String sql;
    private String code;
    private String tableName;
    private String idKey;
    private String displayKey;
    private boolean showNoneItem;
    private boolean usePage;
    private boolean filterByNet;
    private String orderByKey;
    private String remarkKey;
    private String noneName;
    /**
     * Placeholder row put at index 0 of dataList whenever showNoneItem is set; every rebuild of
     * dataList adds it back first, so it survives filtering.
     */
    private Map<String,String> noneItem=new HashMap<>();
    /**
     * The adapter's backing list, so a list position is an index here, including the placeholder
     * row at 0.
     */
    private ArrayList<Map<String, String>> dataList = new ArrayList<>();
    private QueryInfo queryInfo;
    /**
     * The page number the next paged query will request; it only advances when a full page
     * arrives.
     */
    private int pageNumber = 1;
    /**
     * Set false once a page returns fewer than 20 rows; load-more then shows a toast instead of
     * querying.
     */
    private boolean hasMore = true;
    /**
     * Ids already appended in paged mode, so rows repeated across pages are added once; it is
     * reset whenever paging restarts at page 1.
     */
    private HashSet<String> loadedIds = new HashSet<>();
    /**
     * One condition instance is reused across searches, so each query can take out the one added
     * earlier and put it back with the new keyword.
     */
    private QueryCnd filterCnd = new QueryCnd();
    private String newValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_info);
        // The intent key names differ from the fields: "nameKey" feeds displayKey and
        // "select_remark" feeds remarkKey.
        idKey=getIntent().getStringExtra("idKey");
        displayKey=getIntent().getStringExtra("nameKey");
        sql=getIntent().getStringExtra("sql");
        tableName=getIntent().getStringExtra("tableName");
        code=getIntent().getStringExtra("CODE");
        condition=getIntent().getStringExtra("condition");
        orderByKey=getIntent().getStringExtra("orderbyKey");
        remarkKey=getIntent().getStringExtra("select_remark");
        // The defaults must be applied before noneItem is built below, so the placeholder uses the
        // same keys as the loaded rows.
        if (TextUtils.isEmpty(idKey)){
            idKey="id";
        }
        if (TextUtils.isEmpty(displayKey)){
            displayKey="name";
        }
        // A non-null QueryInfo selects the server query path in loadData, unless preloadedItems is
        // non-empty.
        queryInfo=(QueryInfo) getIntent().getSerializableExtra("EXTRAKEY_QUERYINFO");
        fetchDetail=getIntent().getBooleanExtra("EXTRAKEY_ISGETDETAIL",false);
        usePage=getIntent().getBooleanExtra("EXTRAKEY_USEPAGE",false);
        filterByNet=getIntent().getBooleanExtra("EXTRAKEY_FILTERBYNET",false);
        showNoneItem=getIntent().getBooleanExtra("EXTRAKEY_SELECTNONE",false);
        noneName=getIntent().getStringExtra("EXTRAKEY_NONENAME");
        canInputNew =getIntent().getBooleanExtra("EXTRAKEY_CANINPUTNEW",false);
        newValue=getIntent().getStringExtra("EXTRAKEY_CANINPUTNEW_VALUE");
        // A missing or empty prefill becomes "", so setText in initViews never receives null.
        if (TextUtils.isEmpty(newValue)){
            newValue="";
        }
        if (noneName==null){
            noneName="无";
        }
        // For a label X the placeholder is {idKey: "{X}", displayKey: "X"}, so choosing it returns
        // a braced id that differs from its name.
        noneItem.put(idKey,"{"+noneName+"}");
        noneItem.put(displayKey,noneName);
        // initViews must run first, because loadData uses the adapter and searchLayout that it
        // creates.
        initViews();
        loadData();
    }

    /**
     * Pull-to-refresh starts over: with pageNumber at 1, queryPage's success handler clears
     * allData, and the cleared id set lets every row back in.
     */
    private void refreshData(final Runnable runnable) {
        pageNumber = 1;
        loadedIds.clear();
        queryPage(runnable, false);
    }

    /**
     * Raw sql wins over tableName. With neither set, nothing is queried and the list shows its
     * empty view. The search bar is shown because this data is filtered locally.
     */
    private void loadFromLocalDb() {
        searchLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(sql)) {
            List<Map<String, String>> maps = DbOperations.queryMaps(sql, null);
            dataList.clear();
            if (showNoneItem){
                dataList.add(noneItem);
            }
            allData.clear();
            dataList.addAll(maps);
            allData.addAll(maps);
            adapter.notifyDataSetChanged();
        } else if (!TextUtils.isEmpty(tableName)) {
            String queryCmd = null;
            // Example: table "t", condition "a=1", no orderByKey and displayKey "name" give
            // "select * from t where a=1 order by name ASC". The condition and order text are
            // appended as written.
            if (TextUtils.isEmpty(condition)) {
                queryCmd = "select * from " + tableName;
            } else {
                queryCmd = "select * from " + tableName + " where " + condition;
            }
            if (TextUtils.isEmpty(orderByKey)) {
                queryCmd += (" order by " + displayKey + " ASC");
            } else {
                queryCmd += (" order by " + orderByKey);
            }
            List<Map<String, String>> maps = DbOperations.queryMaps(queryCmd, null);
            dataList.clear();
            if (showNoneItem){
                dataList.add(noneItem);
            }
            allData.clear();
            dataList.addAll(maps);
            allData.addAll(maps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Search is hidden on this path. Each JSON object is cut down to its id and display fields, so
     * remark values and the RESULT_DATA detail hold only those two. A field missing from the
     * object is left out of the map.
     */
    private void loadFromNet() {
        searchLayout.setVisibility(View.GONE);
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                JSONArray objs = JSON.parseArray(result);
                ArrayList<Map<String, String>> list = new ArrayList<>();
                for (int i = 0; i < objs.size(); i++) {
                    JSONObject o = objs.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    if (o.containsKey(idKey)) {
                        String val = o.getString(idKey);
                        map.put(idKey, val);
                    }
                    if (o.containsKey(displayKey)) {
                        String val = o.getString(displayKey);
                        map.put(displayKey, val);
                    }
                    list.add(map);
                }
                dataList.clear();
                if (showNoneItem){
                    dataList.add(noneItem);
                }
                allData.clear();
                dataList.addAll(list);
                allData.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        // The request is keyed by the "CODE" extra; the callback above replaces both lists on
        // success.
        NetWorkMgr.INSTANCE.queryData("mobi2", code, null, null, null, netResultParser, null);
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) findViewById(R.id.panel_refresh);
        ListView listView = (ListView) findViewById(R.id.info_listview);
        ImageView empty = (ImageView) findViewById(R.id.panel_emptyview);
        searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        View contentLayout = findViewById(R.id.panel_content_layout);
        contentEdit = (EditText) findViewById(R.id.panel_content);
        TextView confirm = (TextView) findViewById(R.id.panel_confirm);
        // Falls back to a built-in title when the caller passes none.
        String titleText = getIntent().getStringExtra(EXTRA_TITLE);
        String searchHint = getIntent().getStringExtra("searchHint");
        topBar.setTitle(TextUtils.isEmpty(titleText) ? "数据选择" : titleText);
        searchLayout.setHint(searchHint);
        listView.setEmptyView(empty);
        // The free-text panel appears only in this mode, prefilled with the caller's value;
        // confirm reads from it.
        if (canInputNew) {
            contentLayout.setVisibility(View.VISIBLE);
            contentEdit.setHint(searchHint);
            contentEdit.setText(newValue);
        }
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                // Pending HTTP requests tagged for this screen are cancelled before closing. No
                // result is set, so a caller waiting for one gets RESULT_CANCELED.
                OkHttpMgr.getInstance().cancelTag(getTags());
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        // With server filtering, only the bar's query button triggers a search. Otherwise each
        // search event filters allData locally and copies its text into the input box.
        if (filterByNet) {
            searchLayout.setAlert("查询");
            searchLayout.setAlertVisible(true);
            searchLayout.setRightTextClickListener(new SearchLayoutView.OnRightTextClickListener() {
                @Override
                public void onClick() {
                    searchFromNet();
                }
            });
        } else {
            searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
                @Override
                public void onSearch(String text) {
                    if (!filterByNet) {
                        filterLocal(text);
                    }
                    // Copying the search text into the box lets confirm return what was typed even
                    // when no row was tapped.
                    contentEdit.setText(text);
                }
            });
        }
        // Refresh and load-more exist only in paged mode. Refresh restarts at page 1, while
        // load-more asks for pageNumber and is refused once hasMore is false. Each path passes a
        // runnable that stops its spinner when the query completes.
        if (usePage) {
            // 分页模式：启用下拉刷新与上拉加载更多
            refreshLayout.setEnableLoadMore(true);
            refreshLayout.setEnableRefresh(true);
            // Load-more does not fire when the rows do not fill the screen.
            refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
            refreshLayout.setHeaderTriggerRate(0.5f);
            BezierRadarHeader radarHeader = new BezierRadarHeader(this);
            radarHeader.setPrimaryColor(getResources().getColor(R.color.text_blue));
            refreshLayout.setRefreshHeader(radarHeader);
            refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
                @Override
                public void onRefresh(final RefreshLayout refreshLayout) {
                    refreshData(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                        }
                    });
                }
            });
            refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
                @Override
                public void onLoadMore(final RefreshLayout refreshLayout) {
                    if (hasMore) {
                        queryPage(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.finishLoadMore();
                            }
                        }, false);
                    } else {
                        showErrorToast("无更多数据！");
                        refreshLayout.finishLoadMore();
                    }
                }
            });
        }
        // Each row shows its display value. The remark line appears only when remarkKey is set and
        // that row has a non-empty value for it; otherwise it is hidden, so a recycled view does
        // not keep an old remark.
        adapter = new com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>>(this, R.layout.item_select_info, dataList) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, Map<String, String> item, int position) {
                holder.setText(R.id.select_name, item.get(displayKey));
                String remark=null;
                if (!TextUtils.isEmpty(remarkKey)){
                    remark=item.get(remarkKey);
                }
                if (!TextUtils.isEmpty(remark)){
                    holder.setText(R.id.select_remark,remark);
                    holder.setVisible(R.id.select_remark,true);
                } else {
                    holder.setVisible(R.id.select_remark,false);
                }
            }
        };
        listView.setAdapter(adapter);
        // In free-input mode, a tap only copies the name into the box and remembers the row.
        // Otherwise the tapped row, the placeholder included, is returned at once.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = dataList.get(position);
                if (canInputNew) {
                    contentEdit.setText(selectedItem.get(displayKey));
                } else {
                    returnResult(selectedItem);
                }
            }
        });
        // The whole selected row is returned only if the box still contains its name. Example: tap
        // "Apple", edit the box to "Apple pie", and the row with its id is returned. Change it to
        // "Pear" and the result is {displayKey: "Pear"} with no id.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<>();
                String content = contentEdit.getText().toString();
                if (selectedItem == null || TextUtils.isEmpty(selectedItem.get(displayKey)) || !content.contains(selectedItem.get(displayKey))) {
                    map.put(displayKey, content);
                } else {
                    map.putAll(selectedItem);
                }
                returnResult(map);
            }
        }
       );
    }

    /**
     * infoid and infoname are always set, and either may be null. The full row goes out as JSON
     * under RESULT_DATA only when fetchDetail was requested.
     */
    private void returnResult(final Map<String, String> map) {
        Intent intent = new Intent();
        intent.putExtra("infoid", map.get(idKey));
        intent.putExtra("infoname", map.get(displayKey));
        if (fetchDetail) {
            intent.putExtra("RESULT_DATA", JSON.toJSONString(map));
        }
        setResult(Activity.RESULT_OK, intent);
        finishWithAnimation();
    }

    /**
     * Matching is a case-sensitive substring test on the display value. A null or empty keyword
     * restores all rows, and rows with no display value drop out when a keyword is set. Example:
     * keyword "ap" keeps "apple" but not "Apple".
     */
    private void filterLocal(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            dataList.clear();
            if (showNoneItem){
                dataList.add(noneItem);
            }
            dataList.addAll(allData);
        } else {
            dataList.clear();
            if (showNoneItem){
                dataList.add(noneItem);
            }
            for (Map<String, String> item : allData) {
                String contentVal = item.get(displayKey);
                if (contentVal != null && contentVal.contains(keyword)) {
                    dataList.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * @param context
     * @param queryInfo:      可以为空
     * @param idKey:          Map 中key 标识ID，默认为id
     * @param nameKey：       Map 中key 标识名称，默认为name
     * @param requestCode：可以为空
     * @description:
     * 1) 若queryInfo为空：查本地数据库；
     * 2) 若queryInfo不为空，查网络
     */
    public static void start(Context context, QueryInfo queryInfo, String idKey, String nameKey, Integer requestCode, String panelTitle) {
        // A result can only come back when requestCode is given and the context is an Activity.
        // Otherwise the screen starts with plain startActivity and returns nothing to the caller.
        Intent intent = new Intent(context, SelectInfoActivity.class);
        intent.putExtra(EXTRA_TITLE, panelTitle);
        intent.putExtra("nameKey", nameKey);
        intent.putExtra("idKey", idKey);
        if (queryInfo != null) {
            intent.putExtra("EXTRAKEY_QUERYINFO", queryInfo);
        }
        if (requestCode == null) {
            context.startActivity(intent);
        } else {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Only builds the intent; the caller decides how to launch it. Paging, server filtering and
     * the placeholder row stay off because their extras are never set here.
     */
    public static Intent createIntent(Context context, QueryInfo queryInfo, String idKey, String nameKey, String panelTitle, String searchHint, boolean fetchDetail, boolean canInputNew, String newValue) {
        Intent intent = new Intent(context, SelectInfoActivity.class);
        intent.putExtra(EXTRA_TITLE, panelTitle);
        intent.putExtra("nameKey", nameKey);
        intent.putExtra("idKey", idKey);
        intent.putExtra("EXTRAKEY_ISGETDETAIL", fetchDetail);
        intent.putExtra("EXTRAKEY_CANINPUTNEW", canInputNew);
        intent.putExtra("EXTRAKEY_CANINPUTNEW_VALUE", newValue);
        intent.putExtra("searchHint", searchHint);
        if (queryInfo != null) {
            intent.putExtra("EXTRAKEY_QUERYINFO", queryInfo);
        }
        return intent;
    }

    /**
     * Without a QueryInfo, code or sql, this leads loadData to the local table query. condition
     * becomes the SQL where clause.
     */
    public static void startWithTable(Context context, String tableName, String idKey, String nameKey, String condition, Integer requestCode, String panelTitle, boolean fetchDetail) {
        Intent intent = new Intent(context, SelectInfoActivity.class);
        intent.putExtra(EXTRA_TITLE, panelTitle);
        intent.putExtra("tableName", tableName);
        intent.putExtra("nameKey", nameKey);
        intent.putExtra("idKey", idKey);
        intent.putExtra("condition", condition);
        intent.putExtra("EXTRAKEY_ISGETDETAIL", fetchDetail);
        if (requestCode == null) {
            context.startActivity(intent);
        } else {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Priority order: a non-empty preloadedItems list, then QueryInfo, then code, then the local
     * database.
     */
    private void loadData() {
        if (preloadedItems.isEmpty()) {
            if (queryInfo != null) {
                queryPage(null, false);
            } else if (!TextUtils.isEmpty(code)) {
                loadFromNet();
            } else {
                loadFromLocalDb();
            }
        } else {
            // Preloaded rows cannot be searched, so the search bar is hidden.
            searchLayout.setVisibility(View.GONE);
            dataList.clear();
            if (showNoneItem){
                dataList.add(noneItem);
            }
            allData.clear();
            dataList.addAll(preloadedItems);
            allData.addAll(preloadedItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The success handler replaces both lists when paging is off or the call comes from a server
     * search. In paged mode it appends to allData, keeping pageNumber, hasMore and loadedIds in
     * step. Before sending, it refreshes shared-store values, adds or removes the keyword
     * condition, and sets or clears the pager. The runnable runs when the query completes.
     */
    private void queryPage(final Runnable runnable, final boolean fromFilter) {
        showProgress("加载数据中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                List<Map<String, String>> listData = queryResultInfo.fetchListMapResult();
                if (!usePage || fromFilter) {
                    dataList.clear();
                    if (showNoneItem){
                        dataList.add(noneItem);
                    }
                    allData.clear();
                    dataList.addAll(listData);
                    allData.addAll(listData);
                    adapter.notifyDataSetChanged();
                } else {
                    if (listData != null) {
                        if (pageNumber == 1) {
                            //第一页数据的时候把原来的数据清除，只显示第一页数据
                            allData.clear();
                        }
                        // Example: page 1 brings 20 rows, so pageNumber becomes 2 and hasMore
                        // stays true. Page 2 brings 7 rows, so hasMore turns false and pageNumber
                        // stays 2.
                        if (listData.size() < 20) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                            pageNumber++;
                        }
                        for (Map<String, String> map : listData) {
                            if (TextUtils.isEmpty(idKey)) {
                                allData.add(map);
                            } else {
                                // Rows are deduplicated by id value. Rows without one all map to
                                // null, so only the first of them is kept.
                                String idVal=map.get(idKey);
                                if (!loadedIds.contains(idVal)) {
                                    loadedIds.add(idVal);
                                    allData.add(map);
                                }
                            }
                        }
                        // Shows every row again when filtering is server-side or the search box is
                        // empty; otherwise the search text is cleared instead.
                        if (filterByNet || TextUtils.isEmpty(searchLayout.getContent())) {
                            filterLocal(null);
                        } else {
                            searchLayout.setContent("");
                        }
                    }
                }
            }
        });
        parser.setCompleteRunnable(runnable);

        // Conditions that carry a shared key take their value from the DbEditor store, defaulting
        // to "". This is re-read on every query, so changed stored values apply on the next
        // refresh.
        List<QueryCnd> queryCnds = queryInfo.getConditions();
        if (queryCnds != null && !queryCnds.isEmpty()) {
            for (QueryCnd queryCnd : queryCnds) {
                String sharedKey = queryCnd.getSharedKey();
                if (sharedKey != null) {
                    queryCnd.setValue(DbEditor.INSTANCE.getString(sharedKey, ""));
                }
            }
        }

        String keyword = searchLayout.getContent();
        // Server search becomes a "like" condition on the display field. A null condition list is
        // replaced by a new one that holds only the keyword condition; an existing list has the
        // old copy removed before the updated one is added.
        if (filterByNet && !TextUtils.isEmpty(keyword)) {
            if (queryCnds == null) {
                List<QueryCnd> list = new ArrayList<>();
                filterCnd.setCode(displayKey);
                filterCnd.setOp("like");
                filterCnd.setValue(keyword);
                list.add(filterCnd);
                queryInfo.setConditions(list);
            } else {
                queryCnds.remove(filterCnd);
                filterCnd.setValue(keyword);
                queryCnds.add(filterCnd);
            }
        } else {
            // With no keyword, or local filtering, the keyword condition is taken out so it does
            // not narrow later queries.
            if (queryCnds != null) {
                queryCnds.remove(filterCnd);
            }
        }
        // The pager is attached only for a paged load. A server search asks for its results
        // without a page, so an earlier load's pager is taken off.
        if (usePage && !fromFilter) {
            // The page size of 20 must match the threshold in the success handler, or hasMore
            // would be computed wrongly.
            Pager pager = new Pager();
            pager.setPageNumber(pageNumber);
            pager.setPageSize(20);
            queryInfo.setPager(pager);
        } else if (usePage) {
            queryInfo.setPager(null);
        }
        //处理参数
        List<Parameter> parameters = queryInfo.getParameters();
        if (parameters != null && !parameters.isEmpty()) {
            for (Parameter parameter : parameters) {
                String sharedKey = parameter.getSharedKey();
                if (sharedKey != null) {
                    parameter.setValue(DbEditor.INSTANCE.getString(sharedKey, ""));
                }
            }
        }
        // The request is sent asynchronously; the rows reach the listener set above, and the
        // parser runs the completion runnable.
        NetQueryMgr.queryList(queryInfo, parser);
    }

    /**
     * Server search restarts paging, and fromFilter makes its results replace the whole list
     * without a pager.
     */
    private void searchFromNet() {
        pageNumber = 1;
        loadedIds.clear();
        queryPage(null, true);
    }

    @Override
    public void finishWithAnimation() {
        // Emptied before leaving, so a later launch does not show this launch's preloaded rows.
        preloadedItems.clear();
        super.finishWithAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cleared again on destroy, which covers exits that do not go through finishWithAnimation.
        preloadedItems.clear();
        super.onDestroy();
    }
}
