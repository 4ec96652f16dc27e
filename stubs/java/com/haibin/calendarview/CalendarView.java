// Replacement for haibin CalendarView (com.haibin.calendarview, not served): a swipeable month/week calendar that reports the selected day and the month shown.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A bar of weekday names (Sunday first) over pages of months (six week rows each) or of single
 * weeks, swiped sideways. Pages are drawn by a MonthView / WeekView subclass: the class named by
 * the layout attribute month_view / week_view or given to setMonthView / setWeekView, else a
 * plain default. The layout attribute calendar_show_mode "only_week_view" shows weeks only.
 * <p>
 * Months are 1 to 12 everywhere. One day is selected (today at first, kept inside the range).
 * A tap on a day: outside the range reports onCalendarOutOfRange; a day the intercept listener
 * intercepts reports onCalendarInterceptClick(day, true); any other day is selected and reported
 * with onCalendarSelect(day, true). Moving to another month (or week) page selects today if the
 * page holds it, else the month's first day (in week mode the same weekday), unless intercepted,
 * and reports onCalendarSelect(day, false); a change of the month shown is reported with
 * onMonthChange(year, month) first. scrollToCalendar / scrollToCurrent select a day the same way
 * (isClick false).
 * <p>
 * After setSelectSingleMode no day is selected until one is tapped (or scrolled to), and moving
 * to another page selects nothing: only the month change is reported.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    private static final long NO_DAY = Long.MIN_VALUE;
    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private Class<?> monthViewClass = DefaultMonthView.class;
    private Class<?> weekViewClass = DefaultWeekView.class;
    private final int itemHeight;
    private final boolean onlyWeek;
    private final CalendarPager monthPager;
    private final CalendarPager weekPager;
    private final PageAdapter monthAdapter;
    private final PageAdapter weekAdapter;
    private boolean weekMode;
    private boolean singleMode;
    private long minDay;
    private long maxDay;
    private int minMonthIndex;
    private long firstWeekStart;
    private long selectedDay;
    private int reportedYear;
    private int reportedMonth;
    private boolean settingPage;
    private final Map<String, Calendar> schemes = new HashMap<>();
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarInterceptListener interceptListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        boolean weekOnly = false;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                String value = attrs.getAttributeValue(i);
                if ("month_view".equals(name)) {
                    monthViewClass = pageClass(context, value, MonthView.class, monthViewClass);
                } else if ("week_view".equals(name)) {
                    weekViewClass = pageClass(context, value, WeekView.class, weekViewClass);
                } else if ("calendar_show_mode".equals(name)) {
                    weekOnly = "only_week_view".equals(value) || enumValue(attrs, i) == 1;
                }
            }
        }
        onlyWeek = weekOnly;
        weekMode = weekOnly;
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        LinearLayout weekBar = new LinearLayout(context);
        weekBar.setOrientation(HORIZONTAL);
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        for (String name : WEEK_NAMES) {
            TextView label = new TextView(context);
            label.setText(name);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(0xFF666666);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            weekBar.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

        applyRange(CalendarUtil.epochDay(1900, 1, 1), CalendarUtil.epochDay(2099, 12, 31));
        selectedDay = clamp(CalendarUtil.today());
        int[] ymd = CalendarUtil.fromEpochDay(selectedDay);
        reportedYear = ymd[0];
        reportedMonth = ymd[1];

        monthPager = new CalendarPager(context, itemHeight * MonthView.ROWS);
        weekPager = new CalendarPager(context, itemHeight);
        monthAdapter = new PageAdapter(false);
        weekAdapter = new PageAdapter(true);
        monthPager.setAdapter(monthAdapter);
        weekPager.setAdapter(weekAdapter);
        addView(monthPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(weekPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        monthPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!settingPage) {
                    onMonthPageSelected(position);
                }
            }
        });
        weekPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!settingPage) {
                    onWeekPageSelected(position);
                }
            }
        });
        showPages(false);
    }

    private static int enumValue(AttributeSet attrs, int index) {
        try {
            return attrs.getAttributeIntValue(index, -1);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Class<?> pageClass(Context context, String name, Class<?> type, Class<?> fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            Class<?> cls = Class.forName(name.startsWith(".") ? context.getPackageName() + name : name, false,
                    context.getClassLoader());
            return type.isAssignableFrom(cls) ? cls : fallback;
        } catch (ClassNotFoundException e) {
            return fallback;
        }
    }

    // ---- listeners and marks ----

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.monthChangeListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        this.interceptListener = listener;
        invalidatePages();
    }

    /**
     * The marked days, keyed by Calendar.toString() (yyyyMMdd); replaces the previous marks.
     */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.clear();
        if (schemeDates != null) {
            schemes.putAll(schemeDates);
        }
        invalidatePages();
    }

    public void clearSchemeDate() {
        schemes.clear();
        invalidatePages();
    }

    /**
     * Clears the selection; from now on only a tap (or scrollToCalendar / scrollToCurrent)
     * selects a day, and moving to another page keeps the selection as it is.
     */
    public void setSelectSingleMode() {
        singleMode = true;
        selectedDay = NO_DAY;
        invalidatePages();
    }

    // ---- page classes, swiping and range ----

    /**
     * The MonthView subclass (with a (Context) constructor) that draws the month pages.
     */
    public void setMonthView(Class<?> cls) {
        if (cls != null && MonthView.class.isAssignableFrom(cls)) {
            monthViewClass = cls;
            refreshAdapters();
        }
    }

    /**
     * The WeekView subclass (with a (Context) constructor) that draws the week pages.
     */
    public void setWeekView(Class<?> cls) {
        if (cls != null && WeekView.class.isAssignableFrom(cls)) {
            weekViewClass = cls;
            refreshAdapters();
        }
    }

    public void setMonthViewScrollable(boolean scrollable) {
        monthPager.scrollable = scrollable;
    }

    public void setWeekViewScrollable(boolean scrollable) {
        weekPager.scrollable = scrollable;
    }

    /**
     * Kept for the callers: this calendar has no year page, so there is nothing to swipe.
     */
    public void setYearViewScrollable(boolean scrollable) {
    }

    /**
     * Limits the days that can be selected and the pages shown; the selected day moves inside.
     * A range whose end is before its start is ignored.
     */
    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        long min = CalendarUtil.epochDay(minYear, minYearMonth, minYearDay);
        long max = CalendarUtil.epochDay(maxYear, maxYearMonth, maxYearDay);
        if (max < min) {
            return;
        }
        applyRange(min, max);
        if (selectedDay != NO_DAY) {
            selectedDay = clamp(selectedDay);
        }
        int[] ymd = CalendarUtil.fromEpochDay(focusDay());
        reportedYear = ymd[0];
        reportedMonth = ymd[1];
        refreshAdapters();
    }

    // ---- moving ----

    public void scrollToCalendar(int year, int month, int day) {
        scrollToCalendar(year, month, day, false);
    }

    /**
     * Selects a day inside the range and shows its page; a day outside is ignored, an
     * intercepted day is reported with onCalendarInterceptClick(day, false).
     */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        long target = CalendarUtil.epochDay(year, month, day);
        if (target < minDay || target > maxDay) {
            return;
        }
        Calendar calendar = dayOf(target);
        if (interceptListener != null && interceptListener.onCalendarIntercept(calendar)) {
            interceptListener.onCalendarInterceptClick(calendar, false);
            return;
        }
        select(target, false, smoothScroll);
    }

    public void scrollToCurrent() {
        int[] today = CalendarUtil.fromEpochDay(CalendarUtil.today());
        scrollToCalendar(today[0], today[1], today[2], false);
    }

    /**
     * The next month (or week) page.
     */
    public void scrollToNext(boolean smoothScroll) {
        ViewPager pager = weekMode ? weekPager : monthPager;
        if (pager.getCurrentItem() + 1 < pager.getAdapter().getCount()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, smoothScroll);
        }
    }

    /**
     * The previous month (or week) page.
     */
    public void scrollToPre(boolean smoothScroll) {
        ViewPager pager = weekMode ? weekPager : monthPager;
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, smoothScroll);
        }
    }

    // ---- for the pages and CalendarLayout ----

    int itemHeight() {
        return itemHeight;
    }

    boolean isSelected(long epochDay) {
        return epochDay == selectedDay;
    }

    Calendar schemeOf(Calendar day) {
        return schemes.isEmpty() ? null : schemes.get(day.toString());
    }

    boolean isOnlyWeek() {
        return onlyWeek;
    }

    boolean isWeekMode() {
        return weekMode;
    }

    /**
     * Shows the week of the selected day (true) or its month (false).
     */
    void setWeekMode(boolean week) {
        if (onlyWeek || week == weekMode) {
            return;
        }
        long day = focusDay();
        weekMode = week;
        showPagesAt(day, false);
    }

    void onDayClicked(Calendar day, long epochDay) {
        if (epochDay < minDay || epochDay > maxDay) {
            if (selectListener != null) {
                selectListener.onCalendarOutOfRange(day);
            }
            return;
        }
        if (interceptListener != null && interceptListener.onCalendarIntercept(day)) {
            interceptListener.onCalendarInterceptClick(day, true);
            return;
        }
        select(epochDay, true, true);
    }

    // ---- internals ----

    private void applyRange(long min, long max) {
        minDay = min;
        maxDay = max;
        int[] ymd = CalendarUtil.fromEpochDay(min);
        minMonthIndex = ymd[0] * 12 + ymd[1] - 1;
        firstWeekStart = min - CalendarUtil.dayOfWeek(min);
    }

    private long clamp(long day) {
        return Math.max(minDay, Math.min(maxDay, day));
    }

    private int monthCount() {
        return monthPosition(maxDay) + 1;
    }

    private int weekCount() {
        return weekPosition(maxDay) + 1;
    }

    private int monthPosition(long day) {
        int[] ymd = CalendarUtil.fromEpochDay(day);
        return ymd[0] * 12 + ymd[1] - 1 - minMonthIndex;
    }

    private int weekPosition(long day) {
        return (int) ((day - firstWeekStart) / 7);
    }

    /**
     * {year, month} of a month page.
     */
    private int[] monthAt(int position) {
        int index = minMonthIndex + position;
        return new int[]{index / 12, index % 12 + 1};
    }

    private Calendar dayOf(long epochDay) {
        Calendar day = CalendarUtil.create(epochDay, true, CalendarUtil.today());
        Calendar mark = schemeOf(day);
        if (mark != null) {
            day.setScheme(mark.getScheme());
            day.setSchemeColor(mark.getSchemeColor());
        }
        return day;
    }

    private boolean intercepted(long epochDay) {
        return interceptListener != null && interceptListener.onCalendarIntercept(dayOf(epochDay));
    }

    private void select(long day, boolean isClick, boolean smoothScroll) {
        selectedDay = day;
        showPages(smoothScroll);
        int[] ymd = CalendarUtil.fromEpochDay(day);
        reportMonth(ymd[0], ymd[1]);
        invalidatePages();
        if (selectListener != null) {
            selectListener.onCalendarSelect(dayOf(day), isClick);
        }
    }

    private void onMonthPageSelected(int position) {
        int[] ym = monthAt(position);
        long first = CalendarUtil.epochDay(ym[0], ym[1], 1);
        long last = first + CalendarUtil.daysInMonth(ym[0], ym[1]) - 1;
        reportMonth(ym[0], ym[1]);
        long today = CalendarUtil.today();
        long target = clamp(today >= first && today <= last ? today : first);
        if (singleMode || (selectedDay >= first && selectedDay <= last) || intercepted(target)) {
            invalidatePages();
            return;
        }
        selectedDay = target;
        showPage(weekPager, weekPosition(target), false);
        invalidatePages();
        if (selectListener != null) {
            selectListener.onCalendarSelect(dayOf(target), false);
        }
    }

    private void onWeekPageSelected(int position) {
        long start = firstWeekStart + 7L * position;
        if (singleMode) {
            long shown = selectedDay >= start && selectedDay <= start + 6 ? selectedDay : clamp(start);
            int[] ymd = CalendarUtil.fromEpochDay(shown);
            reportMonth(ymd[0], ymd[1]);
            invalidatePages();
            return;
        }
        if (selectedDay >= start && selectedDay <= start + 6) {
            invalidatePages();
            return;
        }
        long target = clamp(start + CalendarUtil.dayOfWeek(selectedDay));
        if (intercepted(target)) {
            invalidatePages();
            return;
        }
        selectedDay = target;
        showPage(monthPager, monthPosition(target), false);
        int[] ymd = CalendarUtil.fromEpochDay(target);
        reportMonth(ymd[0], ymd[1]);
        invalidatePages();
        if (selectListener != null) {
            selectListener.onCalendarSelect(dayOf(target), false);
        }
    }

    private void reportMonth(int year, int month) {
        if (year != reportedYear || month != reportedMonth) {
            reportedYear = year;
            reportedMonth = month;
            if (monthChangeListener != null) {
                monthChangeListener.onMonthChange(year, month);
            }
        }
    }

    /**
     * The selected day, else (single mode before a tap) the first day of the page shown.
     */
    private long focusDay() {
        if (selectedDay != NO_DAY) {
            return selectedDay;
        }
        if (weekMode) {
            return clamp(firstWeekStart + 7L * weekPager.getCurrentItem());
        }
        int[] ym = monthAt(monthPager.getCurrentItem());
        return clamp(CalendarUtil.epochDay(ym[0], ym[1], 1));
    }

    /**
     * Shows the pager of the current mode at the page of focusDay (the other one follows
     * without animation).
     */
    private void showPages(boolean smoothScroll) {
        showPagesAt(focusDay(), smoothScroll);
    }

    private void showPagesAt(long day, boolean smoothScroll) {
        monthPager.setVisibility(weekMode ? View.GONE : View.VISIBLE);
        weekPager.setVisibility(weekMode ? View.VISIBLE : View.GONE);
        showPage(monthPager, monthPosition(day), smoothScroll && !weekMode);
        showPage(weekPager, weekPosition(day), smoothScroll && weekMode);
    }

    private void showPage(ViewPager pager, int position, boolean smoothScroll) {
        settingPage = true;
        try {
            pager.setCurrentItem(position, smoothScroll);
        } finally {
            settingPage = false;
        }
    }

    private void refreshAdapters() {
        settingPage = true;
        try {
            monthAdapter.notifyDataSetChanged();
            weekAdapter.notifyDataSetChanged();
        } finally {
            settingPage = false;
        }
        showPages(false);
        invalidatePages();
    }

    private void invalidatePages() {
        for (ViewPager pager : new ViewPager[]{monthPager, weekPager}) {
            if (pager == null) {
                continue;
            }
            for (int i = 0; i < pager.getChildCount(); i++) {
                pager.getChildAt(i).invalidate();
            }
        }
    }

    private BaseView newPage(boolean week) {
        Class<?> cls = week ? weekViewClass : monthViewClass;
        try {
            Constructor<?> constructor = cls.getConstructor(Context.class);
            return (BaseView) constructor.newInstance(getContext());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return week ? new DefaultWeekView(getContext()) : new DefaultMonthView(getContext());
        }
    }

    private final class PageAdapter extends PagerAdapter {

        private final boolean week;

        PageAdapter(boolean week) {
            this.week = week;
        }

        @Override
        public int getCount() {
            return week ? weekCount() : monthCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BaseView page = newPage(week);
            page.setup(CalendarView.this);
            if (week) {
                ((WeekView) page).setWeek(firstWeekStart + 7L * position);
            } else {
                int[] ym = monthAt(position);
                ((MonthView) page).setMonth(ym[0], ym[1]);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * A ViewPager of a fixed height whose swiping can be turned off.
     */
    private static final class CalendarPager extends ViewPager {

        private final int height;
        boolean scrollable = true;

        CalendarPager(Context context, int height) {
            super(context);
            this.height = height;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return scrollable && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return scrollable && super.onTouchEvent(event);
        }
    }
}
