/*
 * Shows one employee's visit plan: a week calendar marks the days of the current week that have
 * plans, and a list shows the planned recruiting, employee and store visits of the selected day.
 * onCreate reads settings, builds the views, then loadData sets the shared date field to today and
 * starts two network queries. The list query fills the shared items list, which the multi-type
 * adapter renders by each item's type. Selecting a calendar day rewrites date and reruns only the
 * list query, so the week marks stay as first loaded.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.controller.ItemTypeProvider;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumRecruitInfo;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumVisitPlanAddActivity extends BaseActivity {
    /**
     * Held so anonymous listeners can pass the activity as an Intent context without qualifying
     * this.
     */
    private BaseActivity activity = this;
    /**
     * Role names read from DbEditor in onCreate; initViews uses them to decide whether the top
     * bar's right button is shown.
     */
    private String roles;
    /**
     * Backing list shared with the adapter by reference, so loadVisitPlans refills it in place and
     * then notifies the adapter instead of replacing it.
     */
    private List<ItemTypeProvider> items = new ArrayList<>();
    private ImageView noDataView;
    /**
     * Read in onCreate with a default of 2000 and passed to each store row's
     * bindStoreInfoWithState.
     */
    private int listLimit;
    /**
     * Title from the launching Intent; initViews falls back to a fixed title when it is null or
     * empty.
     */
    private String pageTitle;

    /**
     * Binds an employee row: the name, the planned time slot, and a circular avatar built from a
     * placeholder of the name and mobile, since loadUrl is given no image URL.
     */
    private void bindUserItem(ViewHolder holder, IMUser user, int position) {
        holder.setText(R.id.name, user.getName());
        holder.setText(R.id.phone, "计划时段: " + user.getVisitTime());
        final CommonImageView nameView = (CommonImageView) holder.getView(R.id.name_view);
        nameView.setCircularImage(true);
        nameView.setPlaceholderText(user.getName(), user.getMobile());
        nameView.loadUrl(null);
    }

    /**
     * Builds a library Calendar for one marked day; the fields must match the selected day's
     * fields for the mark to show on it.
     */
    private Calendar createCalendar(int year, int month, int day, int color) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        return calendar;
    }

    /**
     * Loads the planned visits (recruiting, employees, stores) of the selected date.
     */
    private void loadVisitPlans() {
        // The list is cleared only inside the success callback, so rows from the previous date
        // stay visible until the new result arrives.
        showProgress("加载界面中...");
        NetQueryResultParser resultParser = new NetQueryResultParser(this);
        resultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo resultInfo) {
                items.clear();
                List<Map<String, String>> results = resultInfo.fetchListMapResult();
                if (results != null && !results.isEmpty()) {
                    for (Map<String, String> record : results) {
                        String visitType = record.get("visit_type");
                        // Each record is routed by visit_type; a record with any other or missing
                        // type adds no row.
                        if ("RECRUIT".equals(visitType)) {
                            YumRecruitInfo recruitInfo = new YumRecruitInfo();
                            recruitInfo.setTime(record.get("visit_time"));
                            items.add(recruitInfo);
                        } else if ("SFA_EMPLOYEE".equals(visitType)) {
                            IMUser user = new IMUser();
                            user.setGuid(record.get("visit_emp_guid"));
                            user.setName(record.get("visit_emp_name"));
                            user.setVisitTime(record.get("visit_time"));
                            items.add(user);
                        } else if ("SFA_STORE".equals(visitType)) {
                            // Store rows are filled from the local yum_store_info table by
                            // store_guid; a guid with no local row is dropped, so the list can be
                            // shorter than the result.
                            YumStoreInfo storeInfo = DbOperations.queryObject(YumStoreInfo.class, "select * from yum_store_info where guid = ?", new String[]{record.get("store_guid")});
                            if (storeInfo != null) {
                                storeInfo.setVisitTime(record.get("visit_time"));
                                items.add(storeInfo);
                            }
                        }
                    }
                }

                // Null check covers a result arriving before initViews has created the adapter.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        });

        // Runs as the parser's completion step, so the empty-state image follows items.size()
        // after each query; if the query fails before the list is cleared, the old rows decide it.
        resultParser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                int size = items.size();
                if (size <= 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.GONE);
                }
            }
        });
        // Filters on the date field as it is when the query is built, so callers must set date
        // first; the condition is typed as text, so the server compares it as a string.
        QueryCnd cnd = new QueryCnd("visit_date", "=", date);
        cnd.setType("text");
        QueryInfo queryInfo = new QueryInfo.Builder("908083462D9E41F78CA3860B77E9D6FD").addCondition(cnd)
                .addCondition(new QueryCnd("emp_guid", "=", DbEditor.INSTANCE.getString("userGuid", "")))
                .addCondition(new QueryCnd("tenant_id", "=", DbEditor.INSTANCE.getString("tenantId", "")))
                .build();
        NetQueryMgr.queryList(queryInfo, resultParser);
    }

    /**
     * Marks the days of the current week that have a visit plan.
     */
    private void loadCalendarMarks() {
        // The library Calendar's toString is the map key, so two records for the same day collapse
        // into a single mark.
        showProgress("加载界面中...");
        NetQueryResultParser resultParser = new NetQueryResultParser(this);
        resultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo resultInfo) {
                JSONArray jsonResult = resultInfo.fetchJsonArrayResult();
                if (jsonResult != null && jsonResult.size() > 0) {
                    Map<String, Calendar> schemeMap = new HashMap<>();
                    for (int k = 0; k < jsonResult.size(); k++) {
                        JSONObject json = jsonResult.getJSONObject(k);
                        String visitDate = json.getString("visit_date");
                        Map<String, Integer> parsedDate = parseDate(visitDate);
                        if (parsedDate != null) {
                            Calendar calendar = createCalendar(parsedDate.get("year"), parsedDate.get("month"), parsedDate.get("day"), 0xff157efb);
                            schemeMap.put(calendar.toString(), calendar);
                        }
                    }
                    // Only reached for a non-empty result; with no plans this week, setSchemeDate
                    // is not called and earlier marks are left as they are.
                    calendarView.setSchemeDate(schemeMap);
                }
            }
        });
        // Indexes 0 and 6 are the first and last days of the week, so the list must hold at least
        // seven entries or get(6) throws.
        List<String> currentWeekDates = YumTimeUtil.getCurrentWeekDates();
        // Besides the week's date range, filters on the user, rows not marked deleted, and the
        // tenant.
        QueryInfo queryInfo = new QueryInfo.Builder("7400288C27387DC6E050840A06393339").addCondition(new QueryCnd("visit_date", "between", "text", currentWeekDates.get(0), currentWeekDates.get(6)))
                .addCondition(new QueryCnd("emp_guid", "=", DbEditor.INSTANCE.getString("userGuid", "")))
                .addCondition(new QueryCnd("data_is_deleted", "=", 0))
                .addCondition(new QueryCnd("tenant_id", "=", DbEditor.INSTANCE.getString("tenantId", "")))
                .build();
        NetQueryMgr.queryList(queryInfo, resultParser);
    }

    /**
     * Splits a "yyyy-MM-dd" date into year, month and day; null if it can't be parsed.
     */
    private Map<String, Integer> parseDate(String date) {
        // A null or empty string returns null before splitting, and the caller then skips the
        // record.
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        Map<String, Integer> result = new HashMap<>();
        try {
            // A string with fewer than three dash-separated parts makes splitedDate[2] throw
            // ArrayIndexOutOfBoundsException, which the catch turns into null.
            String[] splitedDate = date.split("-");
            result.put("year", NumberUtil.parseInt(splitedDate[0]));
            result.put("month", NumberUtil.parseInt(splitedDate[1]));
            result.put("day", NumberUtil.parseInt(splitedDate[2]));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resets the selected date to today before either query, because loadVisitPlans reads the date
     * field.
     */
    private void loadData() {
        date = DateUtil.today();
        loadVisitPlans();
        loadCalendarMarks();
    }

    private CalendarView calendarView;
    private MultiAdapter adapter;
    /**
     * Selected day as formatted by DateUtil; written by loadData and the calendar listener and
     * read by loadVisitPlans.
     */
    private String date;

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.visit_plan_topbar);
        TextView submit = (TextView) findViewById(R.id.visit_plan_submit);
        calendarView = (CalendarView) findViewById(R.id.calendarView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lv_visit_plan);
        noDataView = (ImageView) findViewById(R.id.no_data);
        String title = pageTitle;
        if (TextUtils.isEmpty(title)) {
            title = "拜访计划";
        }
        topBar.setTitle(title);
        // Users whose roles pass isRepOrPurchaser get no right button; others get one that opens
        // the subordinate report.
        boolean isRepOrPurchaser = YumVisitUtils.isRepOrPurchaser(roles);
        if (isRepOrPurchaser) {
            topBar.setRightVisible(false);
        } else {
            topBar.setRightText("查看下级");
        }
        topBar.setRightText2("记录");
        // Scrolling is turned off in all three views, which keeps the calendar on the current week
        // that loadCalendarMarks marks.
        calendarView.setMonthViewScrollable(false);
        calendarView.setWeekViewScrollable(false);
        calendarView.setYearViewScrollable(false);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                JSONObject params = new JSONObject();
                // The report is opened with the current user as parent_guid.
                params.put("parent_guid", BaseApplication.getCurrentUserId());
                YumVisitPlanReportActivity.start(YumVisitPlanAddActivity.this, "bdbb27fb8ef94d98b27eb51ebb316027", params);
            }
        });
        topBar.getRightTextView2().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(activity, PassingVisitPlanSubmitRecordActivity.class);
                intent.putExtra("EXTRA_TITLE", "提交记录");
                startActivity(intent);
            }
        });
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                int calendarYear = calendar.getYear();
                // The library month is lowered by one before formatting, so a selection in month 3
                // is passed to formatYmd as 2.
                int calendarMonth = calendar.getMonth() - 1;
                int calendarDay = calendar.getDay();
                date = DateUtil.formatYmd(calendarYear, calendarMonth, calendarDay);
                // Reloads only the day's list; the week marks are not queried again.
                loadVisitPlans();
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        submit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {
                Intent intent = new Intent(v.getContext(), YumPlanSelectWeekActivity.class);
                // Opens the week selection screen for a result with request code 1000.
                startActivityForResult(intent, 1000);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 1 is DividerItemDecoration.VERTICAL, giving a line between rows of the vertical list.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        // The adapter gets the same items list that loadVisitPlans refills.
        adapter = new MultiAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_visit_plan);
        // Writes false to visitplan_approved_result at once, each time the screen is created.
        DbEditor.INSTANCE.putPromptly("visitplan_approved_result", false);
        listLimit = DbEditor.INSTANCE.getInt("bf_list_limit", 2000);
        Intent intent = getIntent();
        pageTitle = intent.getStringExtra("EXTRA_TITLE");
        roles = DbEditor.INSTANCE.getString("rolesName", "");
        // Views must exist before loadData, because the query callbacks use noDataView and
        // calendarView.
        initViews();
        loadData();
    }

    /**
     * Item types: 0 = store, 1 = employee, 2 = recruiting.
     */
    private class MultiAdapter extends MultiItemTypeAdapter<ItemTypeProvider> {
        private MultiAdapter(Context context, List<ItemTypeProvider> datas) {
            super(context, datas);
            addItemViewDelegate(new ItemViewDelegate<ItemTypeProvider>() {
                @Override
                public void convert(ViewHolder holder, ItemTypeProvider item, int position) {
                    YumRecruitInfo recruitInfo = (YumRecruitInfo) item;
                    final CommonImageView nameView = (CommonImageView) holder.getView(R.id.name_view);
                    holder.setText(R.id.name, "招聘");
                    String time = recruitInfo.getTime();
                    holder.setText(R.id.phone, "计划时段: " + (time == null ? "" : time));
                    nameView.setCircularImage(true);
                    nameView.setImageResource(R.drawable.btnicon_people);
                }

                @Override
                public boolean isForViewType(ItemTypeProvider item, int position) {
                    return item.getItemType() == 2;
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.adapter_contacts_list;
                }
            });
            addItemViewDelegate(new ItemViewDelegate<ItemTypeProvider>() {
                @Override
                public void convert(ViewHolder holder, ItemTypeProvider item, int position) {
                    // Looks up the row by position in datas rather than using item, then casts it
                    // to IMUser.
                    IMUser user = (IMUser) datas.get(position);
                    bindUserItem(holder, user, position);
                }

                @Override
                public boolean isForViewType(ItemTypeProvider item, int position) {
                    return item.getItemType() == 1;
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.adapter_contacts_list;
                }
            });
            addItemViewDelegate(new ItemViewDelegate<ItemTypeProvider>() {
                @Override
                public void convert(ViewHolder holder, ItemTypeProvider item, int position) {
                    YumStoreInfo storeInfo = (YumStoreInfo) item;
                    View divierView = holder.getView(R.id.divierView);
                    // The store row's divider is shown only on the first row of the list.
                    if (position == 0) {
                        divierView.setVisibility(View.VISIBLE);
                    } else {
                        divierView.setVisibility(View.GONE);
                    }
                    StoreItemView storeItemView = holder.getView(R.id.panel_storeitem);
                    storeItemView.setDistanceViewVisbile(false);
                    storeItemView.setStateViewVisbile(false);
                    storeItemView.setCaptitalViewVisible(false);
                    storeItemView.setSaleTimeSegViewVisible(true);
                    // Row state is taken from the store's getState_check value, with listLimit
                    // passed along.
                    storeItemView.bindStoreInfoWithState(YumVisitPlanAddActivity.this, storeInfo, listLimit, storeInfo.getState_check());
                    storeItemView.setVisitTimeSeg("计划拜访时段: " + storeInfo.getVisitTime());
                    storeItemView.setSaleTimeSegViewText("客户级别:" + storeInfo.getCustom_level());
                }

                @Override
                public boolean isForViewType(ItemTypeProvider item, int position) {
                    return item.getItemType() == 0;
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_list_item_visit_plan;
                }
            });
        }
    }
}
