/*
 * Shows a month calendar of flexible (plan type 4) visit plans, marks each day that has a plan and
 * opens the store selection screen when a day is tapped. loadPlans requests either the month's
 * plan details or, in count mode, a per-month store count, for the month held in year and month.
 * handlePlanResponse adds the reply to planList and planDateSet, and refreshSchemeDates redraws
 * the markers from the whole list. countMode has to be set through setCountMode before
 * onCreateView, since it picks the layout, whether data loads at start and which past dates can be
 * opened.
 */
package com.lorsavio.lib.core.visitplan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.DateSelectView;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.visitplan.activity.VisitPlanSelectedStoreActivity;
import com.lorsavio.lib.core.visitplan.bean.VisitPlanDayDetailInfo;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class VisitPlanUnfixedDaysFragment extends Fragment {
    private BaseActivity host;
    private DateSelectView dateSelectView;
    private String datePattern = "yyyy年MM月";
    private CalendarView calendarView;
    private Calendar calendar;
    /**
     * Month sent by loadPlans; initData sets these to today and onCalendarSelect sets them to the
     * selected day. month is 1-based.
     */
    private int year, month, day;// 当前年份, 月, 日
    /**
     * Accumulates across loads and is cleared only by loadPlans with reload set.
     */
    private List<VisitPlanDayDetailInfo> planList = new ArrayList();
    /**
     * Date strings of loaded plans, checked in count mode to decide whether a past day can be
     * opened.
     */
    private HashSet<String> planDateSet = new HashSet();
    /**
     * Set by the first reply with content; after that, loadPlans with cache false does nothing.
     */
    private boolean dataLoaded = false;
    private boolean countMode = false;

    /**
     * Example: year 2020 and month 3 give "2020-03"; months from 10 up are not padded.
     */
    private String formatMonth() {
        return year + "-" + (month < 10 ? "0" + month : month);
    }

    private com.haibin.calendarview.Calendar newSchemeDay(int year, int month, int day, int color) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        return calendar;
    }

    /**
     * 2020-03-10格式的字符串转为年、月、日
     *
     * @param str
     * @return
     */
    private Map<String, Integer> parseDateParts(String str) {
        // Example: "2020-03-10" gives year 2020, month 3, day 10. Empty input returns null, and so
        // does any exception, such as a string with fewer than three parts.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        Map<String, Integer> map = new HashMap<>();
        try {
            String[] parts = str.split("-");
            map.put("year", NumberUtil.parseInt(parts[0]));
            map.put("month", NumberUtil.parseInt(parts[1]));
            map.put("day", NumberUtil.parseInt(parts[2]));
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    /**
     * Uses getView() and the calendar field, so it must run after onCreateView and after
     * onActivityCreated has created calendar.
     */
    private void initCalendarViews() {
        dateSelectView = (DateSelectView) getView().findViewById(R.id.select_month);
        dateSelectView.setType(DateTimeSelectionView.Type.YEAR_MONTH);
        dateSelectView.setContent(DateUtil.formatMillis(System.currentTimeMillis(), datePattern));
        dateSelectView.setListener(new DateSelectView.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date, String s) {
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                String dateStr = sdf.format(date);
                dateSelectView.setContent(dateStr);
                // Calendar.MONTH is 0-based, hence the + 1 below. The year and month fields are
                // not changed here, so the reload asks for whatever month they hold.
                calendar.setTime(date);
                calendarView.scrollToCalendar(calendar.get(Calendar.YEAR),
                        (calendar.get(Calendar.MONTH) + 1),
                        calendar.get(Calendar.DAY_OF_MONTH), true);

                loadPlans(true, false);
            }
        });

        calendarView = getView().findViewById(R.id.calendarView);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

            }

            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                year = calendar.getYear();
                month = calendar.getMonth();
                day = calendar.getDay();
                String dateStr = year + "年" + ((month < 10) ? "0" + month : month) + "月";
                dateSelectView.setContent(dateStr);
                boolean canOpen = true;
                if (isClick) {
                    // Today comes from network time cut down to a date, so the comparison ignores
                    // the time of day.
                    Date now = DateUtil.parseDate(DateUtil.formatMillis(TimeUtil.getNetTimeMillis(), "yyyy-MM-dd"));
                    String dateText = DateUtil.formatYmd(year, month - 1, day);
                    Date current = DateUtil.parseDate(dateText);
                    boolean backward;
                    // 统计模式下过去的日期只能查看已有计划
                    if (countMode && current.before(now)) {
                        canOpen = planDateSet.contains(dateText);
                        backward = false;
                    } else {
                        backward = true;
                    }
                    if (canOpen) {
                        // Request code 200 is the one onActivityResult waits for before it
                        // reloads.
                        VisitPlanSelectedStoreActivity.startWithFlags(getActivity(), 4, 0, 0, dateText, backward,countMode,200);
                    }else{
                        host.showWarningToast("当前日期无拜访计划");
                    }
                } else {
                    // Selections that are not taps reload the newly selected month without
                    // clearing earlier entries.
                    loadPlans(true, false);
                }
            }
        });
    }

    /**
     * An empty reply clears the markers only when nothing was loaded before; otherwise the
     * existing markers stay.
     */
    private void handlePlanResponse(String info) {
        List<VisitPlanDayDetailInfo> list = JSON.parseArray(info, VisitPlanDayDetailInfo.class);
        if (list != null && list.size() > 0) {
            for (VisitPlanDayDetailInfo item : list) {
                planDateSet.add(item.getDateStr());
                planList.add(item);
            }
            refreshSchemeDates(planList);
        } else if (planList.isEmpty()) {
            calendarView.clearSchemeDate();
        }
    }

    /**
     * 拜访计划的集合标记
     *
     * @param plans
     */
    private void refreshSchemeDates(List<VisitPlanDayDetailInfo> plans) {
        // Markers are keyed by the library Calendar's toString, so several plans on one day give
        // one marker. A date that does not parse makes dateParts null, and the get calls then
        // throw into the catch in loadPlans' callback.
        if (plans != null && plans.size() > 0) {
            Map<String, com.haibin.calendarview.Calendar> schemeDates = new HashMap<>();
            for (VisitPlanDayDetailInfo item : plans) {
                Map<String, Integer> dateParts = parseDateParts(item.getDateStr());
                com.haibin.calendarview.Calendar calendar = newSchemeDay(dateParts.get("year"), dateParts.get("month"),
                        dateParts.get("day"), 0xff157efb);
                schemeDates.put(calendar.toString(), calendar);
            }
            calendarView.setSchemeDate(schemeDates);
        }
    }

    /**
     * The month state starts at today's date, so the first loadPlans asks for the current month.
     */
    private void initData() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        year = calendar.get(java.util.Calendar.YEAR);
        month = calendar.get(java.util.Calendar.MONTH) + 1;
        day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
    }

    public boolean hasPlans() {
        return planList.size() > 0;
    }

    /**
     * 加载某月拜访计划
     */
    public void loadPlans(boolean cache, boolean reload) {
        // cache true always sends a request. reload empties the list and the date set before
        // sending, so hasPlans stays false until the reply arrives.
        if (!cache && dataLoaded) {
            return;
        }
        if (reload) {
            planList.clear();
            planDateSet.clear();
        }
        NetResultParser parser = new NetResultParser(getActivity());
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String info) {
                try {
                    if (TextUtils.isEmpty(info)) {
                        return;
                    }
                    dataLoaded = true;
                    handlePlanResponse(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both branches use the same parser, so count-mode replies also go through
        // handlePlanResponse and are read as day entries.
        if(countMode){
            //获取当月拜访计划门店数
            JSONObject jo = new JSONObject();
            jo.put("emp_guid", BaseApplication.getCurrentUserId());
            jo.put("visit_month", formatMonth());
            NetWorkMgr.INSTANCE.postJson(null, "get_visit_plan_store_count", jo.toJSONString(), parser, null, true);
        }else{
            //按月查询拜访计划
            String url = "api/visit-service/visit-plan/v2/query-plan-detail?"
                    + "emp_guid=" + BaseApplication.getCurrentUserId() + "&plan_type=4&month=" + formatMonth();
            String method = NetConfig.getCloudBaseUrl();
            NetWorkMgr.INSTANCE.execCloudInterface(method, url, false, parser);
        }
    }

    public void setCountMode(boolean countMode) {
        this.countMode = countMode;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // host and calendar must exist before initCalendarViews, because its listeners use them.
        // Outside count mode no request starts here.
        host = (BaseActivity) getActivity();
        calendar = Calendar.getInstance();
        initCalendarViews();
        initData();
        if(countMode){
            loadPlans(true, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 200 clears the list and date set and loads the current
        // month again.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            loadPlans(true, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(countMode){
            return inflater.inflate(R.layout.visitplan_fragment_unfixed_days2, container, false);
        }else{
            return inflater.inflate(R.layout.visitplan_fragment_unfixed_days, container, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the process-wide default time zone on each resume. Objects created later, such as
        // the SimpleDateFormat in onDateSelect, use this zone. The calendar field was created
        // earlier, in onActivityCreated, and keeps the zone that was in effect then.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }
}
