/*
 * Lets the user pick a visit start time (hour and minute) and an end hour for one store or person,
 * then returns guid, name, a "start~end" string and a duration in milliseconds. The two pickers'
 * listeners keep them consistent: the end takes the start's minute, and whichever side is moved
 * past the other pulls that other side along. For stores the sale time from the intent is shown
 * and, when it splits into two parts, pre-fills both pickers. submit enforces the 8:30 to 21:00
 * window and an end hour later than the start hour before it sets the result.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.DateSelectView;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumTimeUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 拜访计划-选择拜访时间段
 */
public class YumPlanSelectTimeSegActivity extends BaseActivity {
    private DateSelectView startDateView;
    private DateSelectView endDateView;

    private String week;
    private String guid;
    private String name;
    private String saleTime;
    /**
     * From EXTRA_TYPE; 1 or 2 hides the sale-time row, and any other value shows it.
     */
    private int selectType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_plan_select_time_seg);
        week = getIntent().getStringExtra("week");
        guid = getIntent().getStringExtra("guid");
        name = getIntent().getStringExtra("name");
        saleTime = getIntent().getStringExtra("sale_time");
        selectType = getIntent().getIntExtra("EXTRA_TYPE", 0);
        initViews();
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        TextView weekView = (TextView) findViewById(R.id.weekView);
        TextView nameView = (TextView) findViewById(R.id.nameView);
        LinearLayout saleTimeLayout = (LinearLayout) findViewById(R.id.sale_time_layout);
        TextView saleTimeView = (TextView) findViewById(R.id.saleTimeView);

        startDateView = (DateSelectView) findViewById(R.id.startView);
        endDateView = (DateSelectView) findViewById(R.id.endView);

        weekView.setText(week);
        nameView.setText("名称：" +   name);

        startDateView.setLabel("开始时间");
        startDateView.setRequired(true);
        startDateView.setType(DateTimeSelectionView.Type.HOURS_MINS);
        startDateView.setContent("请选择");

        // Today at 8:30, the earliest start that submit accepts.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 30);
        Date defaultDate = calendar.getTime();

        startDateView.setDate(defaultDate);
        startDateView.setDefaultDate(defaultDate);

        endDateView.setLabel("结束时间");
        endDateView.setRequired(true);
        // The end picker chooses only an hour, and its minute is always taken from the start. It
        // starts with no date, so submit rejects it until the user picks one.
        endDateView.setType(DateTimeSelectionView.Type.HOUR);
        endDateView.setDate(null);
        endDateView.setContent("请选择");
        endDateView.setDefaultDate(defaultDate);

        // 时间选择
        startDateView.setListener(new DateSelectView.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date, String str) {
                // ms2 is read before any setDate below, so the checks use the old end value; 0
                // means no end has been chosen yet, and then there is nothing to sync.
                int minute = getMinute(date);
                long ms1 = date.getTime();
                long ms2 = endDateView.getDateMills();
                if (ms2 != 0 && ms1 > ms2) {
                    //开始时间 > 结束时间，则结束时间设置为开始时间
                    endDateView.setDate(date);
                }
                if (ms2 == 0) {
                    return;
                }

                // 结束时间数据设置为：原结束时间的小时+新开始日期中的分钟
                String endTimeIn = endDateView.getDateStr();
                // The end picker's date string is parsed as its hour and joined with the new start
                // minute: for example, start 10:45 with end hour 12 shows the end as 12 with
                // minute 45.
                int endHour = NumberUtil.parseInt(endTimeIn);
                String endTimeNew = DateUtil.formatHourMinute(endHour, minute);
                endDateView.setContent(endTimeNew);
            }
        });

        // 结束时间选择前置校验
        endDateView.setListener2(new DateSelectView.BeforeDateSelectListener() {
            @Override
            public boolean beforeDateSelect(Date date, String guid) {
                // Compares against the placeholder text set during initialisation, so an end hour
                // can only be picked after the start has been chosen.
                if ("请选择".equals(startDateView.getContent())) {
                    showErrorToast("请先选择开始时间");
                    return false;
                }
                return true;
            }
        });
        endDateView.setListener(new DateSelectView.OnDateSelectListener() {
            @Override
            public void onDateSelect(Date date, String str) {
                Date startDate = startDateView.getDate();
                if (startDate != null) {
                    int minute = getMinute(startDate);
                    long ms1 = date.getTime();
                    long ms2 =  startDate.getTime();

                    // 结束时间数据设置为：结束时间的小时+开始时间的分钟
                    String startTimeIn = endDateView.getDateStr();
                    int startHour = NumberUtil.parseInt(startTimeIn);
                    String startTimeNew = DateUtil.formatHourMinute(startHour, minute);
                    endDateView.setContent(startTimeNew);

                    // Moves the start's hour down to the end hour and keeps its minute: start
                    // 14:20 with end 11 becomes start 11:20, and submit then rejects the equal
                    // hours.
                    if (ms1 < ms2) {//结束时间 < 开始时间，则开始时间的小时设置为结束时间的小时
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        calendar.set(Calendar.HOUR_OF_DAY, startHour);
                        startDateView.setDate(calendar.getTime());
                    }
                }
            }
        });

        if (selectType == 1 || selectType == 2) {
            saleTimeLayout.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(saleTime)) {
                // A comma takes precedence over a dash as the separator; with neither, the text is
                // shown unparsed.
                String regex = "";
                if (saleTime.contains(",")) {// 逗号
                    regex = ",";
                } else if (saleTime.contains("-")) {// 中划线
                    regex = "-";
                }
                if (!TextUtils.isEmpty(regex)) {// 有分割符
                    // Neither separator is special in a regex, so each occurrence is replaced
                    // literally by a space for display.
                    String dateString = saleTime.replaceAll(regex, " ");
                    saleTimeView.setText(dateString);
                    String[] saleTimeArray = saleTime.split(regex);
                    // Pre-fills only when there are exactly two parts; if the first part is itself
                    // a range its bounds are used, otherwise the two parts are the bounds.
                    if (saleTimeArray.length == 2) {
                        String[] a1 = YumTimeUtil.splitTimeRange(saleTimeArray[0]);
                        // A lone range such as "09:00-21:00" was split by its own dash.
                        if (a1.length < 2) a1 = saleTimeArray;
                        // Both bounds are placed on today's date with seconds appended before
                        // DateUtil.parseDateTime reads them.
                        String dateStr1 = DateUtil.today() + " " + a1[0] + ":00";
                        String dateStr2 = DateUtil.today() + " " + a1[1] + ":00";
                        Date date1 = DateUtil.parseDateTime(dateStr1);
                        Date date2 = DateUtil.parseDateTime(dateStr2);
                        startDateView.setDate(date1);
                        endDateView.setDate(date2);
                    }
                } else {
                    saleTimeView.setText(saleTime);
                }
            } else {
                saleTimeView.setText("无");
            }
        }


        TextView submitView = (TextView) findViewById(R.id.plan_select_time_seg_confirm);// 提交
        submitView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                 submit();
            }
        });
    }

    /**
     * The start hour and minute come from the start date, and the end hour is parsed from the end
     * string. minute1 serves both ends because the end carries the start's minute.
     */
    private void submit() {
        String startTime = startDateView.getDateStr();
        String endTime = endDateView.getDateStr();
        if (startDateView.isDateEmpty()) {
            showErrorToast("请选择开始时间");
            return;
        }
        if (endDateView.isDateEmpty()) {
            showErrorToast("请选择结束时间");
            return;
        }

        Date startDate = startDateView.getDate();
        long ms1 = startDate.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms1);
        int minute1 = calendar.get(Calendar.MINUTE);

        int hour1 = calendar.get(Calendar.HOUR_OF_DAY);
        int hour2 = NumberUtil.parseInt(endTime);

        // Example: start 8:15 fails through hour1 == 8 with minute 15, and an end hour of 8 fails
        // whenever the shared minute is under 30.
        if (hour1 < 8 || (hour1 == 8 && minute1 < 30)
                || hour2 < 8 || (hour2 == 8 && minute1 < 30)) {// 8:30前
            showErrorToast("拜访时间不能早于8:30");
            return;
        }
        if (hour1 > 21 || (hour1 == 21 && minute1 > 0)
        || hour2 > 21 || (hour2 == 21 && minute1 > 0)) {// 21:00后
            showErrorToast("拜访时间不能超过21:00");
            return;
        }
        // Whole hours only: 9:30 to 11 gives diff 2 and a duration of 7,200,000 ms. The widest
        // allowed span, 8 to 21, gives 46,800,000, which still fits the int product.
        int diff = hour2 - hour1;
        if (diff <= 0) {
            showErrorToast("结束时间需大于开始时间");
            return;
        }
        String endTimeNew = DateUtil.formatHourMinute(hour2, minute1);
        Intent intent = new Intent();
        intent.putExtra("guid", guid);
        intent.putExtra("name", name);
        // The start picker's string, "~", then the end hour formatted with the start minute.
        intent.putExtra("time", startTime + "~" + endTimeNew);
        long span = diff * 60 * 60 * 1000;
        intent.putExtra("duration", span);
        setResult(RESULT_OK, intent);
        finishWithAnimation();
    }

    /**
     * Minute of the hour for the date in the device's default time zone.
     */
    private int getMinute(Date date) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date.getTime());
        return calendar1.get(Calendar.MINUTE);
    }
}
