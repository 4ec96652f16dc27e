/*
 * Shows one employee's daily visit plan: a week calendar, three visit counters and a list of
 * planned visits for the chosen day. The three radio buttons move the calendar to the week before,
 * of, or after the launch date. Picking a day in the calendar stores it in selectedDate and calls
 * loadDailyStat, which requests that day's statistics. The response fills the counters and refills
 * visitPlanList in place, which is the same list the adapter renders. The adapter's two delegates
 * give each row either a visit look or a "休息" (rest) look.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumVisitPlanDetailActivity extends BaseActivity {

    private TopBar topBar;
    private FlowRadioGroup radioGroup;
    private CalendarView calendarView;
    private MultiAdapter adapter;
    private ImageView emptyView;

    /**
     * The date label is written only when a calendar day is selected, and the three counters only
     * when a daily request succeeds.
     */
    private TextView selectDateView, doneNumView, todoNumView, planNumView;

    private String title;
    private String employeeId;
    /**
     * Fixed anchor for shiftWeek; every week shift is measured from this date, not from the day
     * currently shown.
     */
    private String defaultDate;
    /**
     * Starts equal to defaultDate and is then overwritten by each calendar selection;
     * loadDailyStat sends it as visit_date.
     */
    private String selectedDate;
    /**
     * The adapter is built on this instance, so it must be changed in place and never reassigned.
     */
    private List<JSONObject> visitPlanList = new ArrayList<>();

    /**
     * Resolved once in onCreate before initViews, because the adapter's convert methods read them
     * when binding each row.
     */
    private int textRed, textBlue, textBlack;

    /**
     * The title is stored under the key "param", and onCreate reads it back under that same key.
     */
    public static void start(Activity activity, String employeeId, String title, String defaultDate, String type) {
        Intent intent = new Intent(activity, YumVisitPlanDetailActivity.class);
        intent.putExtra("EXTRA_DATA", employeeId);
        intent.putExtra("param", title);
        intent.putExtra("EXTRA_DEFAULTDATE", defaultDate);
        intent.putExtra("EXTRA_TYPE", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_visitplan_detail);
        employeeId = getIntent().getStringExtra("EXTRA_DATA");
        title = getIntent().getStringExtra("param");
        defaultDate = getIntent().getStringExtra("EXTRA_DEFAULTDATE");

        // 选择日期默认与默认日期是同一天
        selectedDate = defaultDate;

        textBlack = getResources().getColor(R.color.text_black);
        textBlue = getResources().getColor(R.color.text_blue);
        textRed = getResources().getColor(R.color.text_red);

        initViews();
        // The middle button is checked only after initViews has registered the radio listener, so
        // this call runs shiftWeek(0) and moves the calendar to the week of defaultDate.
        radioGroup.checkById(R.id.radiobtn_content2);
    }

    private void initViews() {
        topBar = findViewById(com.lorsavio.workflow.R.id.topBar);
        radioGroup = findViewById(R.id.radiogroup);
        calendarView = findViewById(R.id.calendarView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.no_data);
        selectDateView = findViewById(R.id.selectDateView);
        doneNumView = findViewById(R.id.doneNumView);
        todoNumView = findViewById(R.id.todoNumView);
        planNumView = findViewById(R.id.planNumView);

        topBar.setTitle(title);
        // Swiping is turned off in all three calendar views, so the week can change only through
        // the radio buttons.
        calendarView.setMonthViewScrollable(false);
        calendarView.setWeekViewScrollable(false);
        calendarView.setYearViewScrollable(false);

        // Each button maps to a fixed offset from defaultDate: the first is -1 week, the second is
        // 0 and the third is +1.
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                if (checkedId == R.id.radiobtn_content) {
                    shiftWeek(-1);
                } else if (checkedId == R.id.radiobtn_content2) {
                    shiftWeek(0);
                } else if (checkedId == R.id.radiobtn_content3) {
                    shiftWeek(1);
                }
            }
        });

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean b) {
                int year = calendar.getYear();
                int month = calendar.getMonth();
                int day = calendar.getDay();
                // The calendar month is shown unchanged in the label but passed to formatYmd minus
                // one; for example, a month value of 3 is displayed as 3 and passed as 2.
                selectedDate = DateUtil.formatYmd(year, month-1, day);
                selectDateView.setText(year + "年" + month + "月" + day + "日");
                // Every selection sends a new request, including a selection of the day already
                // shown.
                loadDailyStat();
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter keeps a reference to visitPlanList, which is why loadDailyStat can refresh
        // rows with clear/addAll followed by notifyDataSetChanged.
        recyclerView.setAdapter(adapter = new MultiAdapter(this, visitPlanList));
    }

    /**
     * The two delegates have exactly opposite isForViewType tests, so each item matches exactly
     * one of them.
     */
    private class MultiAdapter extends MultiItemTypeAdapter<JSONObject> {

        private MultiAdapter(Context context, List<JSONObject> mDatas) {
            super(context, mDatas);
            addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_item_visitplan;
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    // A visit row is any item whose visitType is RECRUIT, SFA_EMPLOYEE or
                    // SFA_STORE.
                    String visitType = item.getString("visitType");
                    return "RECRUIT".equals(visitType) || "SFA_EMPLOYEE".equals(visitType) || "SFA_STORE".equals(visitType);
                }

                @Override
                public void convert(ViewHolder holder, JSONObject o, int position) {
                    TextView item_name = holder.getView(R.id.item_name);
                    TextView item_time = holder.getView(R.id.item_time);
                    TextView item_status = holder.getView(R.id.item_status);
                    String visitType = o.getString("visitType");
                    // fastjson's getIntValue gives 0 when the key is missing, so such a row is
                    // shown as not visited.
                    int isComplete = o.getIntValue("isComplete");

                    // RECRUIT rows get a blue name and no status text; the other visit types get a
                    // black name and a visible status.
                    if ("RECRUIT".equals(visitType)) {
                        item_name.setTextColor(textBlue);
                        item_status.setVisibility(View.GONE);
                    } else {
                        item_name.setTextColor(textBlack);
                        item_status.setVisibility(View.VISIBLE);
                    }
                    item_name.setText(o.getString("storeName"));
                    item_time.setText(o.getString("visitTime"));
                    // Only the value 2 counts as visited; every other value, such as 0 or 1, shows
                    // "未拜访" in red.
                    if (isComplete == 2) {
                        item_status.setText("已拜访");
                        item_status.setTextColor(textBlue);
                    } else {
                        item_status.setText("未拜访");
                        item_status.setTextColor(textRed);
                    }
                }
            });
            addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_item_visitplan;
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    String visitType = item.getString("visitType");
                    // This is the exact negation of the first delegate's test, so an item with a
                    // missing or unknown visitType is drawn as a rest entry.
                    return !("RECRUIT".equals(visitType) || "SFA_EMPLOYEE".equals(visitType) || "SFA_STORE".equals(visitType));
                }

                @Override
                public void convert(ViewHolder holder, JSONObject o, int position) {
                    TextView item_name = holder.getView(R.id.item_name);
                    TextView item_time = holder.getView(R.id.item_time);
                    TextView item_status = holder.getView(R.id.item_status);
                    item_name.setText("休息");
                    item_name.setTextColor(textRed);
                    // A rest row shows only the red "休息" name; its time and status views are
                    // hidden.
                    item_time.setVisibility(View.GONE);
                    item_status.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 平移周
     *
     * @param count 负值表示减
     */
    private void shiftWeek(int count) {
        // The date is rebuilt from defaultDate on every call, so pressing the same button again
        // does not keep moving the week. Only the sign of count matters: -3 works like -1, and 5
        // works like 1.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.parseDateMillis(defaultDate));

        if (count < 0) {
            calendar.add(java.util.Calendar.WEEK_OF_YEAR, -1);
        } else if (count > 0) {
            calendar.add(java.util.Calendar.WEEK_OF_YEAR, +1);
        }

        int year = calendar.get(java.util.Calendar.YEAR);
        // java.util.Calendar months are zero-based, so one is added before scrollToCalendar; a
        // MONTH value of 0 is passed as 1.
        int month = calendar.get(java.util.Calendar.MONTH) + 1;
        int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        calendarView.scrollToCalendar(year, month, day);
    }

    /**
     * Shows a progress message, then requests the statistics for employeeId on selectedDate. On
     * success it fills the three counters and replaces the visit list. Only the success callback
     * is set here.
     */
    private void loadDailyStat() {
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String baseResult) {
                JSONObject object = JSON.parseObject(baseResult);
                int notVisitedCount = object.getIntValue("notVisitedCount");
                int planVisitCount = object.getIntValue("planVisitCount");
                int visitedCount = object.getIntValue("visitedCount");

                doneNumView.setText("已拜访数: " + visitedCount);
                todoNumView.setText("未拜访数: " + notVisitedCount);
                planNumView.setText("计划拜访数: " + planVisitCount);

                // The list is filled from the response's visitPlans string, and it is cleared and
                // refilled instead of replaced because the adapter holds this same list object.
                List<JSONObject> list = JsonUtils.parseObjectList(object.getString("visitPlans"));
                visitPlanList.clear();
                visitPlanList.addAll(list);
                adapter.notifyDataSetChanged();

                // The empty-state image is shown whenever the refreshed list has no items, and
                // hidden otherwise.
                if (visitPlanList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

        });
        // selectedDate comes from DateUtil.formatYmd, or from the launch extra if no day has been
        // selected yet.
        String url = "pssing-biz/visit-plan/daily-visit-plan-stat?emp_id=" + employeeId
                + "&visit_date=" + selectedDate;

        NetWorkMgr.INSTANCE.execCloudInterface(url, false, parser);
    }
}
