/*
 * Shows a pageable, pull-to-refresh list of JSON records described by a QueryModuleInfo, with
 * optional date, select and text-search filters. setup must supply the module info, creator and
 * shared values before onActivityCreated, which then finds the views, binds the conditions and
 * runs the first refresh. loadData requests page pageNumber, 20 rows per page, either by model key
 * through NetWorkMgr or by SQL key through NetQueryMgr, and appendData merges the rows into
 * dataList, dropping duplicates by the module's unique key. filterData copies the matching rows
 * from dataList into displayList, which the adapter renders, and bindItemView fills each row's
 * tagged views. The date and select views write their choices into the same parameter objects that
 * initConditions took from moduleInfo.
 */
package com.lorsavio.querymodule.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.DateSelectView;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.net.bean.Pager;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.BaseQueryParam;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.querymodule.R;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.utils.JsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.BezierRadarHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 通用的查询列表
 *
 */
public class CommonQueryModuleDataListFragment extends Fragment
{

    /**
     * Set in onActivityCreated from getActivity(); loadData returns early while it is still null.
     */
    private BaseActivity activity;
    /**
     * Content description that marks item views to be blanked when a record has no value for their
     * tag; read from resources in onActivityCreated.
     */
    private String contentDescription;

    // 数据视图
    private DateTimeSelectionView dateTimeView;
    /**
     * Single date or month picker used by the singleDate and singleMonth conditions, while
     * dateTimeView serves the date range condition.
     */
    private DateSelectView dateView;
    /**
     * Made visible together with whichever date picker a date condition binds.
     */
    private View dateDivider;
    /**
     * Picker for the select condition; its chosen value filters the loaded rows locally instead of
     * sending a new query.
     */
    private FormSelectView selectView;
    /**
     * Text search box; its content filters dataList locally, and appendData clears it when new
     * data arrives.
     */
    private SearchLayoutView searchLayout;

    /**
     * Renders displayList; created in initUI, so filterData must check it for null.
     */
    private com.zhy.adapter.abslistview.CommonAdapter<JSONObject> adapter;

    // 显示数据与全部数据
    private List<JSONObject> displayList = new ArrayList<>();
    /**
     * dataList holds every row loaded since the last page 1; displayList is the filtered subset,
     * and it is the same list object handed to the adapter, so it is only cleared and refilled,
     * never replaced.
     */
    private List<JSONObject> dataList = new ArrayList<>();

    /**
     * True until the first onActivityCreated runs its initial refresh; setUserVisibleHint only
     * refreshes once this is false.
     */
    private boolean firstLoad;
    /**
     * Set when the select picker is opened so that the next reloadIfNeeded call skips exactly one
     * refresh.
     */
    private boolean skipRefresh;
    /**
     * 1-based page to request next; appendData advances it only after a full page of 20 rows.
     */
    private int pageNumber = 1;
    /**
     * Becomes false once a page returns fewer than 20 rows; load-more then only shows a toast.
     */
    private boolean hasMore = true;
    /**
     * Unique-key values already added since the last refresh, used to drop rows repeated across
     * pages.
     */
    private HashSet<String> loadedKeys = new HashSet<>();

    /**
     * The currently bound date and select conditions; binding a new one of the same kind clears
     * the old one's value first.
     */
    private BaseQueryParam dateParam,selectParam;
    private QueryModuleInfo moduleInfo;
    private ICreateQuery queryCreator;
    /**
     * Values from the host keyed by receive key, used to prefill hidden conditions and select
     * sub-conditions; may be null.
     */
    private HashMap<String,String> sharedValues;

    /**
     * Flags start so that the first onActivityCreated loads data and no refresh is skipped.
     */
    public CommonQueryModuleDataListFragment()
    {
        this.firstLoad = true;
        this.skipRefresh = false;
    }

    /**
     * Fills one row view from a record in three passes: each record key whose tag matches a child
     * view gets its value, with null shown as empty; then marked views whose tag the record lacks
     * are blanked, so a reused row shows no stale value; then the row gets its click action and
     * the creator's custom binding.
     */
    private void bindItemView(final View view,final JSONObject data,final int position)
    {
        //根据key值赋值
        Iterator<String> iter = data.keySet().iterator();
        while(iter.hasNext())
        {
            String tag = iter.next();
            View tagView = view.findViewWithTag(tag);
            if (tagView == null) continue;
            String value = data.getString(tag);
            if (value == null) value="";
            bindValue(tagView,tag,value);
        }
        //根据descr的值赋
        ArrayList<View> viewArrayList = new ArrayList<>();
        // Only views whose content description equals the marker string are found; of these, views
        // without a tag are skipped.
        view.findViewsWithText(viewArrayList,contentDescription,View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View dumbView : viewArrayList)
        {
            Object tagObj = dumbView.getTag();
            if (tagObj == null) continue;
            String tag = tagObj.toString();
            if (!data.containsKey(tag))
                bindValue(dumbView,tag,"");
        }
        // 绑定跳转事件
        final String guid = data.getString(moduleInfo.getDataUniqueKey());
        final String clickAction = moduleInfo.getClickAction();
        // Rows get a debounced click listener that hands the action, the record's id and the whole
        // record to the navigator.
        if (clickAction != null)
        {
            view.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    QueryModuleNavigator.handleQueryAction(activity, clickAction, guid, data);
                }
            });
        }
        // 构建视图
        if (queryCreator != null)
        {
            // The creator runs last, so its changes win over the default binding; it also receives
            // the adapter and displayList.
            queryCreator.covertDataView(activity,adapter,view,data,position,sharedValues,displayList);
        }
    }

    // 过滤列表
    private void filterData(String key)
    {
        // A row passes when any search-key field contains the text (this check is skipped with no
        // search keys or no text) and, when the select condition has a value, its field equals
        // that value as a string. Example: text "ab" with searchKeys [name] keeps a row whose name
        // is "xaby"; with select code status set to 1, a row whose status is "2" is dropped. With
        // no text and no select value, all rows are copied.
        displayList.clear();
        if (!TextUtils.isEmpty(key) || (selectParam != null && !selectParam.isEmpty()))
        {
            for (JSONObject json:dataList)
            {
                boolean isValid = true;
                List<String> searchKeys = moduleInfo.getSearchKeys();
                if (searchKeys != null && !TextUtils.isEmpty(key))
                {
                    isValid = false;
                    for (String sk:searchKeys)
                    {
                        String tmpValue = json.getString(sk);
                        if (tmpValue != null && tmpValue.contains(key))
                        {
                            isValid = true;
                            break;
                        }
                    }
                }
                if (selectParam != null && !selectParam.isEmpty())
                {
                    String tmpvalue = json.getString(selectParam.getCode());
                    // The comparison is exact and case-sensitive, and a row without the field is
                    // dropped.
                    if (!selectParam.getValue().toString().equals(tmpvalue))
                        isValid = false;
                }
                if (isValid) displayList.add(json);
            }
        }
        else
            displayList.addAll(dataList);
        // Before initUI creates the adapter, only the list is rebuilt.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    // 初始化条件
    private void initConditions()
    {
        // Every query condition is bound first, then every parameter; a later date or select entry
        // replaces an earlier one of the same kind.
        List<QueryCnd> conditions = moduleInfo.getConditions();
        if (conditions != null && !conditions.isEmpty())
        {
            for (QueryCnd cnd:conditions)
            {
                bindCondition(cnd.getViewType(),cnd);
            }
        }
        List<Parameter> parameters = moduleInfo.getParameters();
        if (parameters != null && !parameters.isEmpty())
        {
            for (Parameter param:parameters)
            {
                bindCondition(param.getViewType(),param);
            }
        }
    }

    // 追加数据
    private void appendData(List<JSONObject> result)
    {
        // A null result leaves the data, paging state and view unchanged.
        if (result != null)
        {
            // 上一页的数据不变
            if (pageNumber == 1)
            {
                // Page 1 replaces the list; later pages append to it.
                dataList.clear();
            }
            // 判断是否到底
            if (result.size() < 20)
            {
                // A full page of 20 means more may follow: for example 20 rows move pageNumber
                // from 1 to 2 with hasMore true, while 7 rows leave pageNumber as it was and set
                // hasMore false.
                hasMore = false;
            }
            else
            {
                hasMore = true;
                pageNumber++;
            }
            // 数据插入
            for (JSONObject json:result)
            {
                // Rows are always added when no unique key is configured or their id is null;
                // otherwise a row whose id was already seen since the last refresh is skipped, so
                // overlapping pages don't repeat rows.
                String id_key = moduleInfo.getDataUniqueKey();
                if (TextUtils.isEmpty(id_key))
                    dataList.add(json);
                else
                {
                    String id = json.getString(id_key);
                    if (id == null)
                        dataList.add(json);
                    else
                    {
                        if (!loadedKeys.contains(id))
                        {
                            loadedKeys.add(id);
                            dataList.add(json);
                        }
                    }
                }
            }
            // With an empty search box the new data is filtered at once; otherwise the box is
            // cleared instead of filtering here.
            if (TextUtils.isEmpty(searchLayout.getContent()))
                filterData(null);
            else
                searchLayout.setContent("");
        }
    }

    // 绑定条件视图
    private void bindCondition(String viewType,BaseQueryParam param)
    {
        // A missing view type is treated as hidden.
        if (viewType == null) viewType = "hidden";
        if ("hidden".equals(viewType))
        {
            String sharedKey = param.getSharedKey();
            String receiveKey = param.fetchReceiveKey();
            // For hidden conditions a shared key takes precedence over a receive key; a receive
            // key only sets the value when sharedValues holds a non-null entry for it.
            if (sharedKey != null)
                param.setValue(DbEditor.INSTANCE.getString(sharedKey,""));
            else if (receiveKey != null && sharedValues  != null)
            {
                String tmp = sharedValues.get(receiveKey);
                if (tmp != null)
                    param.setValue(tmp);
            }
        }
        else if ("date".equals(viewType))
        {
            // Only one date condition is active: the previous one's values are cleared before this
            // one takes over.
            if (dateParam != null)
            {
                dateParam.setValue(null);
                dateParam.setValue2(null);
            }
            dateParam = param;
            // Defaults are filled only where unset, code data_time and type date; the operator is
            // always between, with the range view's formatted start and end as the two values.
            if (TextUtils.isEmpty(param.getCode())) dateParam.setCode("data_time");
            dateParam.setOp("between");
            if (TextUtils.isEmpty(dateParam.getType())) dateParam.setType("date");
            dateParam.setValue(dateTimeView.getFormatStartDate());
            dateParam.setValue2(dateTimeView.getFormatEndDate());

            dateTimeView.setVisibility(View.VISIBLE);
            dateDivider.setVisibility(View.VISIBLE);
        }
        else if ("singleDate".equals(viewType))
        {
            // A single date uses one value with operator =, taken from dateView's current date
            // string.
            if (dateParam != null) dateParam.setValue(null);
            dateParam = param;
            if (TextUtils.isEmpty(param.getCode())) dateParam.setCode("data_time");
            dateParam.setOp("=");
            dateParam.setValue(dateView.getDateStr());
            // The optional viewParam may set the label and whether future dates can be picked;
            // absent keys leave the view's defaults.
            JSONObject viewParam = dateParam.getViewParam();
            if (viewParam != null)
            {
                String label = viewParam.getString("label");
                if (label != null)
                    dateView.setLabel(label);
                Boolean canSelectDate = viewParam.getBoolean("canSelectFutureDate");
                if (canSelectDate != null)
                    dateView.setCanSelectFutureDate(canSelectDate);
            }
            dateView.setVisibility(View.VISIBLE);
            dateDivider.setVisibility(View.VISIBLE);
        }
        else if ("singleMonth".equals(viewType))
        {
            // Same as singleDate, except the picker is switched to year-month mode before its date
            // string is read.
            dateView.setType(DateTimeSelectionView.Type.YEAR_MONTH);
            if (dateParam != null) dateParam.setValue(null);
            dateParam = param;
            if (TextUtils.isEmpty(param.getCode())) dateParam.setCode("data_time");
            dateParam.setOp("=");
            dateParam.setValue(dateView.getDateStr());
            JSONObject viewParam = dateParam.getViewParam();
            if (viewParam != null)
            {
                String label = viewParam.getString("label");
                if (label != null)
                    dateView.setLabel(label);
                Boolean canSelectDate = viewParam.getBoolean("canSelectFutureDate");
                if (canSelectDate != null)
                    dateView.setCanSelectFutureDate(canSelectDate);
            }
            dateView.setVisibility(View.VISIBLE);
            dateDivider.setVisibility(View.VISIBLE);
        }
        else if ("select".equals(viewType))
        {
            // Only one select condition is active; the old one's value is cleared.
            if (selectParam != null) selectParam.setValue(null);
            selectParam = param;
            JSONObject object = param.getViewParam();
            if (object != null)
            {
                // The viewParam is turned into a SelectViewRowInfo by serializing it and parsing
                // it again with fastjson.
                SelectViewRowInfo rowInfo = JSON.parseObject(object.toJSONString(), SelectViewRowInfo.class);
                if (rowInfo != null)
                {
                    if (rowInfo.getConditions() != null)
                    {
                        for (QueryCnd cnd:rowInfo.getConditions())
                        {
                            String sharedKey = cnd.getSharedKey();
                            String receiveKey = cnd.fetchReceiveKey();
                            // Sub-conditions without a shared key are prefilled from sharedValues
                            // by receive key; missing entries leave them as they were.
                            if (sharedKey == null && receiveKey != null && sharedValues  != null)
                            {
                                String tmp = sharedValues.get(receiveKey);
                                if (tmp != null)
                                    cnd.setValue(tmp);
                            }
                        }
                    }
                    selectView.setLabel(rowInfo.getLabel());
                    selectView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View view) {
                            // Set before the picker starts so the next reloadIfNeeded skips one
                            // refresh; the picked value comes back through onActivityResult.
                            skipRefresh = true;
                            selectView.startSelectForResult(activity, rowInfo, 0x6BC);
                        }
                    });
                }
            }
            // The select view is shown even without a viewParam, but then it has no label or click
            // handler.
            selectView.setVisibility(View.VISIBLE);
        }
    }

    // 绑定数值
    private void bindValue(View view,String tag,String value)
    {
        // Without renderers for the tag, the value is set by view kind: text for a TextView,
        // setContent for a ContentSetter, a thumbnail URL for a CommonImageView, in that order of
        // checks; other views are left alone. With renderers, the navigator applies them instead.
        JSONObject renders = moduleInfo.fetchRender(tag);
        if (renders == null || renders.isEmpty())
        {
            if (view instanceof TextView)
                ((TextView) view).setText(value);
            else if (view instanceof ContentSetter)
                ((ContentSetter) view).setContent(value);
            else if (view instanceof CommonImageView)
            {
                String url = ImageHelper.getThumbnailUrl(value,false);
                ((CommonImageView)view).loadUrl(url);
            }
        }
        else
            QueryModuleNavigator.applyRenderers(activity,view,renders,value);
    }

    // 加载数据
    private void loadData(final Runnable completeRunnable)
    {
        // Both branches request pageNumber with page size 20, matching the full-page check in
        // appendData; the success callback appends rows, and completeRunnable is handed to the
        // parser.
        if (activity == null) return;
        activity.showProgress("加载数据中...");
        // An empty SQL key selects the model query path; otherwise a QueryInfo carrying key,
        // pager, conditions and parameters is sent.
        String formConditions = moduleInfo.getSqlKey();
        if (TextUtils.isEmpty(formConditions))
        {
            NetResultParser parser = new NetResultParser(activity);
            parser.setSuccessCallback(new SuccessCallback(){
                @Override
                public void doWhenSucc(String result) {
                    List<JSONObject> objectList = JsonUtils.parseObjectList(result);
                    appendData(objectList);
                }
            });
            parser.setCompleteRunnable(completeRunnable);
            String modelKey = moduleInfo.getModelKey();
            List queryCnds = moduleInfo.fetchModelQueryConditions();
            // Page number and page size are passed as strings on this path.
            NetWorkMgr.INSTANCE.queryData(null,modelKey,pageNumber+"","20",queryCnds,parser,null);
        }
        else
        {
            NetQueryResultParser parser = new NetQueryResultParser(activity);
            parser.setQuerySuccListener(new QuerySuccListener() {
                @Override
                public void doWhenSucc(QueryResultInfo resultInfo) {
                    List<JSONObject> objectList = resultInfo.fetchJsonListResult();
                    appendData(objectList);
                }
            });
            parser.setCompleteRunnable(completeRunnable);
            QueryInfo queryInfo = new QueryInfo();
            queryInfo.setKey(formConditions);
            Pager pager = new Pager();
            pager.setPageNumber(pageNumber);
            pager.setPageSize(20);
            queryInfo.setPager(pager);
            queryInfo.setConditions(moduleInfo.fetchQueryConditions());
            queryInfo.setParameters(moduleInfo.fetchQueryParameters());
            NetQueryMgr.queryList(queryInfo,parser);
        }
    }

    // 初始化视图
    private void initUI()
    {
        View view = this.getView();
        // Returns before anything is wired when the fragment has no view; the lookups below expect
        // the layout inflated in onCreateView.
        if (view == null) return;
        dateTimeView = (DateTimeSelectionView)view.findViewById(R.id.panel_timeview);
        dateView = view.findViewById(R.id.panel_timeview2);
        dateDivider = view.findViewById(R.id.panel_divider_time);
        selectView = view.findViewById(R.id.panel_selectview);
        searchLayout = (SearchLayoutView)view.findViewById(R.id.search_layout);
        SmartRefreshLayout refreshLayout = (SmartRefreshLayout)view.findViewById(R.id.panel_refresh);
        ImageView emptyView = view.findViewById(R.id.panel_emptyview);
        ListView listView = view.findViewById(R.id.panel_listview);

        dateView.setDividerViewVisible(false);
        // The empty image is shown in place of the list whenever displayList is empty.
        listView.setEmptyView(emptyView);
        if (!moduleInfo.isShowDivider())
            listView.setDividerHeight(0);

        // 查询栏
        dateTimeView.setListener(new com.bigkoo.pickerview.listener.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // A new range only updates the condition; loading waits for the query button
                // below.
                if (dateParam != null)
                {
                    dateParam.setValue(dateTimeView.getFormatStartDate());
                    dateParam.setValue2(dateTimeView.getFormatEndDate());
                }
            }
        });
        dateView.setListener(new DateSelectView.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date, String dateStr) {
                // A single date or month choice updates the condition and reloads from page 1 at
                // once.
                if (dateParam != null)
                {
                    dateParam.setValue(dateView.getDateStr());
                    refresh(null);
                }
            }
        });
        dateTimeView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
            @Override
            public void onQueryBtnClick(String startDate, String endDate) {
                refresh(null);
            }
        });
        selectView.setDividerMargin(0);
        selectView.setListener(new FormSelectView.OnSelectedListener() {
            @Override
            public void onSelected(String value, String label) {
                // Select changes filter the loaded rows locally with no new request; existing
                // search text is cleared instead of filtering here.
                if (selectParam != null)
                {
                    selectParam.setValue(value);
                    if (TextUtils.isEmpty(searchLayout.getContent()))
                        filterData(null);
                    else
                        searchLayout.setContent("");
                }
            }
        });

        // 搜索和列表
        if (moduleInfo.isEnableSearch())
        {
            String searchHint = moduleInfo.getSearchHint();
            if (searchHint == null) searchHint = "请输入信息";
            searchLayout.setHint(searchHint);
        }
        else
            searchLayout.setVisibility(View.GONE);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableRefresh(true);
        // Load-more is not offered while the list doesn't fill the screen, and the header trigger
        // rate is set to 0.5.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        refreshLayout.setHeaderTriggerRate(0.5f);
        BezierRadarHeader refreshHeader = new BezierRadarHeader(activity);
        refreshHeader.setPrimaryColor(getResources().getColor(R.color.text_blue));
        refreshLayout.setRefreshHeader(refreshHeader);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // 重制
                refresh(new Runnable() {
                    @Override
                    public void run() {
                        // The pull indicator is closed through the completion runnable that
                        // loadData passes to the parser.
                        refreshLayout.finishRefresh();
                    }
                });
            }
        });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout r) {
                // 有更多数据时加载下一页，否则结束加载状态
                if (hasMore)
                    loadData(new Runnable() {
                        @Override
                        public void run() {
                            r.finishLoadMore();
                        }
                    });
                else
                {
                    CommonTools.showInfoToast(activity, "无更多数据！");
                    // No request is made here, so the loading state is finished right away.
                    r.finishLoadMore();
                }
            }
        });
        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String value) {
                filterData(value);
            }
        });

        // 列表
        final String layoutRes = moduleInfo.getDataLayoutRes();
        // The item layout is looked up by name in the app's package; with a click action and
        // autoAddClickIcon it is wrapped in the frame layout.
        final int resId = getResources().getIdentifier(layoutRes,"layout",activity.getPackageName());
        final boolean checkClickIcon = !TextUtils.isEmpty(moduleInfo.getClickAction())
                && moduleInfo.isAutoAddClickIcon();
        final int listItemResId = checkClickIcon?R.layout.querymodule_list_item_frame:resId;
        adapter = new com.zhy.adapter.abslistview.CommonAdapter<JSONObject>(activity,listItemResId,displayList) {
            @Override
            public void convert(com.zhy.adapter.abslistview.ViewHolder holder, JSONObject item, int position) {
                View dataView = null;
                if (checkClickIcon)
                {
                    LinearLayout layout = (LinearLayout) holder.getView(R.id.panel_item_frame);
                    // The frame starts with one child; the data layout is inflated once, inserted
                    // at index 0 with weight 1 and zero width, and reused rows take that first
                    // child again.
                    if (layout.getChildCount() == 1)
                    {
                        dataView = LayoutInflater.from(activity).inflate(resId,null);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.weight = 1;
                        layout.addView(dataView,0,layoutParams);
                    }
                    else
                        dataView = layout.getChildAt(0);
                }
                else
                    dataView = holder.getConvertView();
                bindItemView(dataView,item,position);
            }
        };
        listView.setAdapter(adapter);
    }

    // 刷新列表，带回调
    public void refresh(Runnable runnable)
    {
        // Resets paging and the seen-key set; dataList itself is only replaced when page 1 comes
        // back in appendData.
        pageNumber = 1;
        loadedKeys.clear();
        loadData(runnable);
    }

    // 从选择界面返回时跳过一次刷新
    public void reloadIfNeeded()
    {
        if (skipRefresh)
            skipRefresh = false;
        else
            refresh(null);
    }

    // 绑定参数
    public void setup(BaseActivity activity,QueryModuleInfo moduleInfo,ICreateQuery queryCreator,HashMap<String,String> sharedValues)
    {
        // Must be called before onActivityCreated, because initUI and initConditions read
        // moduleInfo; the activity argument is only used for the error toast and closing, while
        // the field is set later.
        this.moduleInfo = moduleInfo;
        this.queryCreator = queryCreator;
        this.sharedValues = sharedValues;

        // A null moduleInfo closes the host activity with an error toast.
        if (moduleInfo == null)
        {
            activity.showErrorToast("界面加载异常！");
            activity.finishWithAnimation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (BaseActivity)getActivity();
        this.contentDescription = getString(R.string.contentDescription_querymodule_emptyable);
        // Order matters: views are found before conditions bind to them, and conditions are bound
        // before the first request reads them.
        initUI();
        initConditions();
        if (firstLoad)
        {
            firstLoad = false;
            refresh(null);
        }
    }

    /**
     * Every result goes to selectView.handleActivityResult regardless of request code, once the
     * views exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //处理回调
        if (selectView != null)
            selectView.handleActivityResult(requestCode,resultCode,data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.querymodule_fragment_datalist,container,false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible after its first load, the list is refreshed from
        // page 1 after a 700 ms delay posted on dateTimeView.
        if (isVisibleToUser && !firstLoad)
        {
            dateTimeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh(null);
                }
            },700);
        }
    }
}
