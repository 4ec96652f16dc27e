/*
 * Shows a month calendar in which every day of the shown month is marked by one employee's plan
 * status from the visit-plan-calendar endpoint. onCreate reads the employee id, title and type
 * from the Intent extras written by start, loads the mark colours, builds the views and loads the
 * current month. Changing month recomputes yearMonth and reloads; clicking a day opens the detail
 * screen for that day. Marks are kept in a static map shared by all instances and released in
 * finishWithAnimation and onDestroy.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.workflow.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class YumVisitPlanCalendarActivity extends BaseActivity {
    private String title;
    private CalendarView calendarView;
    private String yearMonth;
    /**
     * Static, so it outlives the activity and is shared by every instance; it is cleared and
     * nulled on finish and destroy.
     */
    private static Map<String, Calendar> schemeCache;
    private String empId;
    private String type;
    private int redColor;
    private int grayColor;
    private int blueColor;

    /**
     * Pads one-digit months to two digits: year y and month 3 give "y-03", month 11 gives "y-11".
     */
    private String formatYearMonth(int year, int month) {
        return year + "-" + ((month < 10) ? ("0" + month) : month);
    }

    /**
     * Builds the calendar mark of a day: line when there is no plan, a gray circle for status 0,
     * a blue circle for status 2, a double circle otherwise.
     */
    private Calendar createSchemeDay(String date, Float planStatus) {
        Date theDate = DateUtil.parseDate(date);
        java.util.Calendar theCalendar = java.util.Calendar.getInstance();
        theCalendar.setTime(theDate);
        int year = theCalendar.get(java.util.Calendar.YEAR);
        // java.util.Calendar months start at 0, so one is added below for the library Calendar,
        // whose months start at 1.
        int month = theCalendar.get(java.util.Calendar.MONTH);
        int dayOfMonth = theCalendar.get(java.util.Calendar.DAY_OF_MONTH);
        Calendar schemeDay = new Calendar();
        schemeDay.setYear(year);
        schemeDay.setMonth(month + 1);
        schemeDay.setDay(dayOfMonth);
        if (planStatus == null) {
            schemeDay.setScheme("SCHEME_LINE");
            schemeDay.setSchemeColor(redColor);
        } else if (planStatus.floatValue() == 0.0F) {
            schemeDay.setScheme("SCHEME_CIRCLE");
            schemeDay.setSchemeColor(grayColor);
        } else if (planStatus.floatValue() == 2.0F) {
            schemeDay.setScheme("SCHEME_CIRCLE");
            schemeDay.setSchemeColor(blueColor);
        } else {
            // The double-circle mark gets no colour here.
            schemeDay.setScheme("SCHEME_DOUBLECIRCLE");
        }
        return schemeDay;
    }

    /**
     * The extra keys must match the ones onCreate reads: the employee id goes under EXTRA_DATA and
     * the title under param.
     */
    public static void start(Activity activity, String empId, String title, String type) {
        Intent intent = new Intent(activity, YumVisitPlanCalendarActivity.class);
        intent.putExtra("EXTRA_DATA", empId);
        intent.putExtra("param", title);
        intent.putExtra("EXTRA_TYPE", type);
        activity.startActivity(intent);
    }

    private void loadPlanStatus() {
        showProgress("加载数据中...");
        NetResultParser resultParser = new NetResultParser(this);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String successJson) {
                Map<String, Float> planStatusMap = new HashMap<>();
                for (JSONObject item : JsonUtils.parseObjectList(successJson)) {
                    planStatusMap.put(item.getString("visitDate"), item.getFloat("planStatus"));
                }
                java.util.Calendar theCalendar = java.util.Calendar.getInstance();
                // Parses the first of the month in yearMonth to find its length, for example 30
                // loop passes for a 30-day month.
                theCalendar.setTime(DateUtil.parseDate(yearMonth + "-01"));
                int maxDayOfMonth = theCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                // The static map is reused and cleared, not replaced, so any other instance
                // holding it sees the new marks.
                if (schemeCache == null) {
                    schemeCache = new HashMap<>();
                } else {
                    schemeCache.clear();
                }

                // every day of the displayed month gets a mark
                for (int k = 1; k <= maxDayOfMonth; k++) {
                    theCalendar.set(java.util.Calendar.DAY_OF_MONTH, k);
                    String day = DateUtil.formatMillis(theCalendar.getTimeInMillis(), "yyyy-MM-dd");
                    // Days the response does not list get null, which createSchemeDay shows as a
                    // red line.
                    Float planStatus = planStatusMap.get(day);
                    Calendar schemeDay = createSchemeDay(day, planStatus);
                    schemeCache.put(schemeDay.toString(), schemeDay);
                }
                calendarView.setSchemeDate(schemeCache);
            }
        });
        // The employee id and month are joined into the query string as they are, without
        // encoding.
        String url = "pssing-biz/visit-plan/visit-plan-calendar?emp_id=" + empId + "&year_month=" + yearMonth;
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, resultParser);
    }

    private void initViews() {
        final TopBar topBar = (TopBar) findViewById(R.id.topBar);
        calendarView = (CalendarView) findViewById(com.lorsavio.yum.R.id.calendarView);
        topBar.setTitle(title);
        // yearMonth is set here before onCreate calls loadPlanStatus, which needs it for the URL
        // and the month length.
        yearMonth = DateUtil.currentYearMonth();
        topBar.setRightText(yearMonth);
        java.util.Calendar theCalendar = java.util.Calendar.getInstance();
        int curYear = theCalendar.get(java.util.Calendar.YEAR);
        int curMonth = theCalendar.get(java.util.Calendar.MONTH) + 1;
        int maxDayOfMonth = theCalendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // selectable range: from the start of the previous month to the end of the current one
        calendarView.setRange(curMonth == 1 ? curYear - 1 : curYear, curMonth == 1 ? 12 : curMonth - 1, 1, curYear, curMonth, maxDayOfMonth);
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
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Only a user click opens the detail screen; a selection made without a click does
                // nothing.
                if (isClick) {
                    int calendarYear = calendar.getYear();
                    // The month is passed one lower, as in the other calendar screen, so month 3
                    // goes to formatYmd as 2.
                    int calendarMonth = calendar.getMonth() - 1;
                    int calendarDay = calendar.getDay();
                    String day = DateUtil.formatYmd(calendarYear, calendarMonth, calendarDay);
                    YumVisitPlanDetailActivity.start(YumVisitPlanCalendarActivity.this, empId, title, day, type);
                }
            }

            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
        });
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Each month change updates the label and reloads, so every month shown gets its
                // own marks.
                yearMonth = formatYearMonth(year, month);
                topBar.setRightText(yearMonth);
                loadPlanStatus();
            }
        });
    }

    @Override
    public void finishWithAnimation() {
        if (schemeCache != null) {
            schemeCache.clear();
            schemeCache = null;
        }
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_visitplan_main);
        Intent intent = getIntent();
        empId = intent.getStringExtra("EXTRA_DATA");
        title = intent.getStringExtra("param");
        type = intent.getStringExtra("EXTRA_TYPE");
        // Colours are read before initViews and loadPlanStatus, since createSchemeDay uses them
        // for the marks.
        redColor = getResources().getColor(com.lorsavio.yum.R.color.text_red);
        grayColor = getResources().getColor(com.lorsavio.yum.R.color.text_gray);
        blueColor = getResources().getColor(com.lorsavio.yum.R.color.text_blue);
        initViews();
        loadPlanStatus();
    }

    @Override
    protected void onDestroy() {
        if (schemeCache != null) {
            schemeCache.clear();
            schemeCache = null;
        }
        super.onDestroy();
    }
}
