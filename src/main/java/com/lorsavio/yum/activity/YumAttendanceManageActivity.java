/*
 * Shows an attendance calendar for the current user. Picking a day loads that day's clock-in slots
 * from a cloud endpoint, and on today's date a slot can be tapped to open a clock-in submission
 * screen. loadCheckDetail refills the shared items list and recomputes signedCount, lastSignNum,
 * hasNonWorkDay and kqType, and bindItem's click handler reads those same fields to choose between
 * an on-duty and an off-duty clock-in. The activity is also its own Runnable: it is posted on
 * handler to refresh a live clock and a sign-in summary every second while today is shown, and
 * leaving today or the screen removes those callbacks.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.LinearLayoutListView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.workflow.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YumAttendanceManageActivity extends BaseActivity implements Runnable{

    /**
     * Lets anonymous listeners refer to the activity, since `this` inside them means the listener.
     */
    private final YumAttendanceManageActivity self = this;

    /**
     * Starts true because onCreate selects today. Each server response resets it, and it decides
     * whether slots are counted and whether a tap can clock in.
     */
    private boolean isToday = true;
    /**
     * Set when any returned slot has work_day 0. A non-workday stops the ticker and blocks taps.
     */
    private boolean hasNonWorkDay;
    /**
     * Only read by the click handler when the day is not today: a negative value picks the
     * past-date toast, and any other value picks the future-date toast.
     */
    private int dateState;//1未开始  0今天  -1结束
    /**
     * Sent as sign_date. It is set to today in onCreate, so the first load from onResume asks for
     * today.
     */
    private String selectedDate;
    /**
     * Copied from the latest response and passed unchanged to the submit screen.
     */
    private String kqType;

    /**
     * While true, submitClockIn opens the submit screen without comparing the network time to the
     * slot's start time.
     */
    private boolean skipTimeCheck = true;

    private TextView dateView;
    private CalendarView calendarView;
    private TextView statusView;
    private TextView signStatusView;
    private LinearLayoutListView listView;

    /**
     * Created on the thread that builds the activity and drives the one-second ticker through
     * run().
     */
    private final Handler handler = new Handler();
    /**
     * Backing list of the adapter. It is cleared and refilled in place, so the adapter built in
     * initViews keeps reading it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;

    /**
     * Count of today's workday slots whose sign_status is not -1. A value of 0 means the morning
     * stage, 1 the afternoon stage, and 2 or more that the day is done.
     */
    private int signedCount = 0;
    /**
     * sign_num of the last signed odd (on-duty) slot in response order, or 0 if there is none. Its
     * off-duty partner is lastSignNum + 1.
     */
    private int lastSignNum = 0;

    /**
     * No slot is signed yet, so the next clock-in must be an odd on-duty slot.
     */
    private boolean isMorningStage() {
        return signedCount == 0;
    }

    /**
     * Exactly one slot is signed, so only the paired off-duty slot may be clocked next.
     */
    private boolean isAfternoonStage() {
        return signedCount == 1;
    }

    /**
     * 提交打卡
     */
    private void submitClockIn(final int signNum, String stime, String etime) {
        // The guard needs both skipTimeCheck false and a start time. It joins today's date, taken
        // from network time, with stime. For example, stime 09:00 with a network time of 08:45
        // puts d2 before d1, so an error toast is shown and nothing is submitted.
        if (!skipTimeCheck && stime != null) {
            final long currTimeMs = TimeUtil.getNetTimeMillis();
            Date d1 = DateUtil.parseWithPattern(DateUtil.formatMillis(currTimeMs, "yyyy-MM-dd") + " " + stime, "yyyy-MM-dd HH:mm");
            Date d2 = new Date(currTimeMs);
            if (d2.before(d1)) {
                showErrorToast("\u4e0d\u5728\u8be5\u6253\u5361\u65f6\u95f4\u8303\u56f4\u5185\uff0c\u65e0\u6cd5\u8fdb\u884c\u6253\u5361");
                return;
            }
        }
        LocateManager.INSTANCE.startMainLocationClient(null);
        // isMorningStage is passed as the on-duty flag, and the range is stime~etime. Java
        // concatenation writes a null stime or etime as the text null.
        YumAttendanceSubmitActivity.start(
                self, "\u8003\u52e4\u6253\u5361",
                isMorningStage(),
                signNum,
                kqType,
                stime + "~" + etime,
                null
        );
    }

    /**
     * 查看打卡明细
     */
    private void openClockInList() {
        // Opened from the top bar's right button, with a boolean extra "param" set to true.
        Intent intent = new Intent(self, PassingAttendanceClockInListActivity.class);
        intent.putExtra("param", true);
        startActivity(intent);
    }

    /**
     * 加载考勤明细
     */
    private void loadCheckDetail() {
        // The request carries selectedDate in the JSON body. Today-ness is then decided again from
        // the server's curr_date and sign_date, which replaces the local choice made in
        // onCalendarSelect.
        showProgress("\u52a0\u8f7d\u6570\u636e\u4e2d...");
        final JSONObject param = new JSONObject();
        param.put("sign_date", selectedDate);

        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                JSONObject resultObject = JSON.parseObject(result);
                final String currDateStr = resultObject.getString("curr_date");
                final String selectedDateStr = resultObject.getString("sign_date");
                kqType = resultObject.getString("kq_type");
                // Runs before the counting loop, because the isToday value it sets decides whether
                // slots count toward signedCount.
                updateStatusByDate(selectedDateStr, currDateStr);

                JSONArray detailArray = resultObject.getJSONArray("detail");
                // Resets everything derived from the previous response so another date's counts
                // cannot carry over.
                items.clear();
                hasNonWorkDay = false;
                signedCount = 0;
                lastSignNum = 0;

                // Example for today: slot 1 signed and slots 2, 3 and 4 unsigned gives signedCount
                // 1 and lastSignNum 1.
                for (int i = 0; i < detailArray.size(); i++) {
                    JSONObject itemObject = detailArray.getJSONObject(i);
                    items.add(itemObject);
                    final int workDay = itemObject.getIntValue("work_day");
                    if (!hasNonWorkDay && workDay == 0) {
                        hasNonWorkDay = true;
                    }
                    int signStatus = itemObject.getIntValue("sign_status");
                    int signNum = itemObject.getIntValue("sign_num");
                    // sign_status -1 is treated as not yet signed, the same way the click handler
                    // treats it. Past dates count nothing, so signedCount stays 0.
                    if (isToday && workDay == 1 && signStatus != -1) {
                        signedCount++;
                        if (signNum % 2 == 1) {
                            lastSignNum = signNum;
                        }
                    }
                }

                // 只保留当前这一组上下班打卡记录
                if (lastSignNum > 0) {
                    // Example: with lastSignNum 3, slots 3 and 4 stay and slots 1, 2, 5 and 6 are
                    // dropped. When lastSignNum is 0, the whole list is kept.
                    final int maxSignNum = lastSignNum;
                    // Removals are collected first and applied after the loop, so the indexed walk
                    // over items is not disturbed.
                    List<JSONObject> toRemoves = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.get(i);
                        int signNum = item.getIntValue("sign_num");
                        if (signNum != maxSignNum && signNum != maxSignNum + 1) {
                            toRemoves.add(item);
                        }
                    }
                    items.removeAll(toRemoves);
                }

                // A non-workday stops the ticker and overwrites whatever status text
                // updateStatusByDate or run wrote.
                if (hasNonWorkDay) {
                    handler.removeCallbacks(self);
                    statusView.setText("\u975e\u5de5\u4f5c\u65e5");
                }
                // Setting the adapter again makes the list rebuild from the refilled items.
                listView.setAdapter(adapter);
            }
        });

        // The account id comes from a local store key with an empty default. It goes into the
        // query string with the user id, while the date travels in the body.
        String adminUserId_sales = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
        String url = "pssing-biz/attendance/get_emp_check_detail?user_id=" + BaseApplication.getCurrentUserId()
                + "&account_id=" + adminUserId_sales;

        NetWorkMgr.INSTANCE.execCloudInterface(url, param, parser);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        TopBar topBar = findViewById(R.id.topBar);
        View leftBtn = findViewById(com.lorsavio.yum.R.id.leftBtn);
        View rightBtn = findViewById(com.lorsavio.yum.R.id.rightBtn);
        CalendarLayout calendarLayout = findViewById(com.lorsavio.yum.R.id.calendarLayout);
        dateView = findViewById(com.lorsavio.yum.R.id.dateView);
        calendarView = findViewById(com.lorsavio.yum.R.id.calendarView);
        statusView = findViewById(com.lorsavio.yum.R.id.statusView);
        signStatusView = findViewById(com.lorsavio.yum.R.id.signStatusView);
        listView = findViewById(com.lorsavio.yum.R.id.listView);

        topBar.setTitle(title);
        topBar.setRightText("\u660e\u7ec6");

        listView.setParentScroolView(calendarLayout);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                openClockInList();
            }
        });

        // Both arrows page the calendar. DebouncedClickListener routes taps through
        // onNoDoubleClick.
        leftBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                calendarView.scrollToPre(true);
            }
        });
        rightBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                calendarView.scrollToNext(true);
            }
        });
        calendarView.setSelectSingleMode();

        // Marks days after today as intercepted in the calendar library, so a tap on one goes to
        // onCalendarInterceptClick, which does nothing. The library's month is one-based, so it is
        // reduced by one before formatYmd, as in onCalendarSelect.
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                String ds = DateUtil.formatYmd(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                String currDate = DateUtil.today();
                Date date1 = DateUtil.parseDate(ds);
                Date date2 = DateUtil.parseDate(currDate);
                return date1.after(date2);
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

            }
        });

        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {}
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                int year = calendar.getYear();
                int month = calendar.getMonth() - 1;
                int day = calendar.getDay();
                selectedDate = DateUtil.formatYmd(year, month, day);
                String currDateStr = DateUtil.today();
                Date selectedDateObj = DateUtil.parseDate(selectedDate);
                Date currDateObj = DateUtil.parseDate(currDateStr);
                if (selectedDateObj.equals(currDateObj)) {
                    dateState = 0;
                    isToday = true;
                    loadCheckDetail();
                    signStatusView.setVisibility(View.VISIBLE);
                } else if (selectedDateObj.before(currDateObj)) {
                    dateState = -1;
                    isToday = false;
                    handler.removeCallbacks(self);
                    loadCheckDetail();
                    signStatusView.setVisibility(View.GONE);
                } else {
                    dateState = 1;
                    isToday = false;
                    handler.removeCallbacks(self);
                    items.clear();
                    listView.setAdapter(adapter);
                    signStatusView.setVisibility(View.GONE);
                }
            }
        });

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                String ym = formatYearMonth(year, month);
                dateView.setText(ym);
            }
        });

        // Each row of items is drawn by bindItem.
        adapter = new CommonAdapter<JSONObject>(this, com.lorsavio.yum.R.layout.yum_item_attendance_manage, items) {
            @Override
            protected void convert(ViewHolder holder, JSONObject object, int i) {
               bindItem(holder, object, i);
            }
        };
    }

    /**
     * Today starts the ticker, which then overwrites statusView every second. Past and future days
     * stop it and set fixed status text.
     */
    private void updateStatusByDate(final String selectedDateStr, final String currDateStr) {
        final Date date1 = DateUtil.parseDate(selectedDateStr);
        final Date date2 = DateUtil.parseDate(currDateStr);
        if (date1.equals(date2)) {
            dateState = 0;
            isToday = true;
            handler.post(self);
        } else if (date1.before(date2)) {
            // 已过去
            dateState = -1;
            isToday = false;
            handler.removeCallbacks(self);
            statusView.setText("\u5df2\u7ed3\u675f");
        } else {
            dateState = 1;
            isToday = false;
            handler.removeCallbacks(self);
            statusView.setText("\u672a\u5f00\u59cb");
        }
    }

    /**
     * 绑定列表项
     */
    private void bindItem(ViewHolder holder, JSONObject object, int i) {
        final View iconView = holder.getView(com.lorsavio.yum.R.id.iconView);
        final TextView labelView = (TextView) holder.getView(com.lorsavio.yum.R.id.labelView);
        final TextView statusView = (TextView) holder.getView(com.lorsavio.yum.R.id.statusView);
        final TextView addrView = (TextView) holder.getView(com.lorsavio.sfa.passing.R.id.addrView);
        final TextView timeView = (TextView) holder.getView(com.lorsavio.lib.im.R.id.timeView);

        final int workDay = object.getIntValue("work_day");
        final int signNum = object.getIntValue("sign_num");
        final int signStatus = object.getIntValue("sign_status");
        final String stime = object.getString("stime");
        final String etime = object.getString("etime");
        final String signTime = object.getString("sign_time");
        final String signAddr = object.getString("sign_addr");

        String typeStr = "";
        // Slots pair as odd on-duty and even off-duty, for example 1/2 and 3/4.
        if (signNum % 2 == 1) {
            // 上班
            typeStr = "\u4e0a\u73ed\u6253\u5361";
        } else {
            // 下班
            typeStr = "\u4e0b\u73ed\u6253\u5361";
        }
        // The time range is shown only when both ends are present.
        if (stime == null || etime == null) {
            labelView.setText(typeStr);
        } else {
            labelView.setText(typeStr + "(" + stime + "~" + etime + ")");
        }
        String statusStr = null;
        int backgroundId = 0;
        // sign_status values 0 to 3 map to a label and a colour. Any other value, including -1,
        // leaves statusStr null, and the badge is then hidden with INVISIBLE so its space stays in
        // the layout.
        if (signStatus == 0) {
            statusStr = "\u6b63\u5e38";
            backgroundId = com.lorsavio.yum.R.drawable.common_btn_bg_green_solid;
        } else if (signStatus == 1) {
            statusStr = "\u8fdf\u5230";
            backgroundId = com.lorsavio.yum.R.drawable.common_btn_bg_yellow_solid;
        } else if (signStatus == 2) {
            statusStr = "\u65e9\u9000";
            backgroundId = com.lorsavio.yum.R.drawable.common_btn_bg_yellow_solid;
        } else if (signStatus == 3) {
            statusStr = "\u65f7\u5de5";
            backgroundId = com.lorsavio.yum.R.drawable.common_btn_bg_red_solid2;
        }
        if (statusStr == null) {
            iconView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            statusView.setText(statusStr);
            statusView.setBackgroundResource(backgroundId);
            statusView.setVisibility(View.VISIBLE);
        }
        // TextUtils.isEmpty covers both null and "", so either hides the address.
        if (TextUtils.isEmpty(signAddr)) {
            addrView.setVisibility(View.GONE);
        } else {
            addrView.setText(signAddr);
            addrView.setVisibility(View.VISIBLE);
        }
        // A missing sign time shows placeholder text instead.
        if (TextUtils.isEmpty(signTime)) {
            timeView.setText("\u672a\u6253\u5361");
        } else {
            timeView.setText(signTime);
        }
        // The checks run in order: non-workday, then already signed (silently ignored), then
        // today's stage rules, and finally the past or future toast.
        holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (workDay == 0) {
                    showErrorToast("\u975e\u5de5\u4f5c\u65e5\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c");
                } else if (signStatus != -1) {
                    // 已打卡不能进行打卡操作
                } else if (isToday) {
                    // Example: with signedCount 0, tapping slot 2 shows a toast, and tapping slot
                    // 3 submits with signNum 3.
                    if (isMorningStage()) {
                        if (signNum % 2 == 0) {
                            showErrorToast("\u8bf7\u9009\u62e9\u4e0a\u73ed\u6253\u5361\u65f6\u95f4");
                            return;
                        }
                        //上班打卡
                        submitClockIn(signNum, stime, etime);
                    } else if (isAfternoonStage()) {
                        // 下班打卡
                        if (lastSignNum + 1 != signNum) {
                            // Reached when the slot is not the partner of lastSignNum. For
                            // example, with lastSignNum 3 only slot 4 passes, so slot 2 ends up
                            // here.
                            showErrorToast("\u8bf7\u9009\u62e9\u5bf9\u5e94\u4e0b\u73ed\u6253\u5361\u65f6\u95f4");
                            return;
                        }
                        submitClockIn(signNum, stime, etime);
                    } else {
                        // Two or more signed slots mean both clock-ins for today are done.
                        showErrorToast("\u4eca\u5929\u6253\u5361\u5df2\u5b8c\u6210");
                    }
                } else {
                    // Past days carry a negative dateState, and future days carry 1.
                    if (dateState < 0) {
                        showErrorToast("\u5df2\u7ed3\u675f\u65e5\u671f\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c");
                    } else {
                        showErrorToast("\u672a\u5f00\u59cb\u65e5\u671f\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c");
                    }
                }
            }
        });
    }

    /**
     * Joins year and month with text markers. The month is used as the listener reports it,
     * without padding.
     */
    private String formatYearMonth(int year, int month) {
        return year + "\u5e74" + month + "\u6708";
    }

    public static void start(Activity activity, String title) {
        Intent intent = new Intent(activity, YumAttendanceManageActivity.class);
        // The title is the only extra the screen is launched with.
        intent.putExtra("EXTRA_TITLE", title);
        activity.startActivity(intent);
    }

    @Override
    public void finishWithAnimation() {
        // Stops the ticker before finishing, so it does not keep reposting itself.
        handler.removeCallbacks(this);
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_attendance_manage);
        // Set before initViews and before onResume's first load, which reads it.
        selectedDate = DateUtil.today();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the handler no longer holds a runnable for this activity.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ticker only runs while the screen is in the foreground.
        handler.removeCallbacks(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, for example after returning from the submit screen. The ticker
        // test uses the values from the previous load, and on the first resume those are isToday
        // true and hasNonWorkDay false, so it posts at once.
        loadCheckDetail();
        if (isToday && !hasNonWorkDay) {
            handler.post(this);
        }
    }

    @Override
    public void run() {
        // The summary follows signedCount: 0 means not signed in, 1 means not signed out, and
        // anything more means done.
        String signStatusStr;
        if (isMorningStage()) {
            signStatusStr = "\u672a\u7b7e\u5230\n";
        } else if (signedCount == 1) {
            signStatusStr = "\u672a\u7b7e\u9000\n";
        } else {
            signStatusStr = "\u5df2\u5b8c\u6210\n";
        }
        signStatusView.setText(signStatusStr);
        // The clock uses device time, while the submit guard uses network time.
        statusView.setText(DateUtil.formatMillis(System.currentTimeMillis(), "HH:mm:ss"));
        handler.postDelayed(this, 1000);
    }
}
