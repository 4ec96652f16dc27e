// Replacement for haibin CalendarView (com.haibin.calendarview, not served): the paints, cell size and day clicks shared by MonthView and WeekView.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A page of the calendar (a month or a week) that draws its days in cells of mItemWidth x
 * mItemHeight through the subclass's onDraw* methods. The paints come set up (anti-aliased,
 * centred text); a subclass may recolour them. mTextBaseLine is the offset from a cell's top
 * that centres a line of day text vertically in the cell. A tap on a cell is handed to the
 * CalendarView.
 */
public abstract class BaseView extends View {

    static final int DEFAULT_SCHEME_COLOR = 0xFF489DFF;

    CalendarView owner;

    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mCurMonthLunarTextPaint = new Paint();
    protected Paint mSelectedLunarTextPaint = new Paint();
    protected Paint mOtherMonthLunarTextPaint = new Paint();
    protected Paint mSchemeLunarTextPaint = new Paint();
    protected Paint mSchemePaint = new Paint();
    protected Paint mSelectedPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mCurDayLunarTextPaint = new Paint();

    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    /** The days of this page, with their epoch days. */
    Calendar[] days = new Calendar[0];
    long[] epochDays = new long[0];

    private final int touchSlop;
    private float downX;
    private float downY;

    public BaseView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float dayText = sp(16);
        float lunarText = sp(10);
        text(mCurMonthTextPaint, 0xFF333333, dayText);
        text(mOtherMonthTextPaint, 0xFFE1E1E1, dayText);
        text(mCurMonthLunarTextPaint, 0xFF979797, lunarText);
        text(mSelectedLunarTextPaint, Color.WHITE, lunarText);
        text(mOtherMonthLunarTextPaint, 0xFFE1E1E1, lunarText);
        text(mSchemeLunarTextPaint, 0xFF979797, lunarText);
        text(mSchemeTextPaint, 0xFF333333, dayText);
        text(mSelectTextPaint, Color.WHITE, dayText);
        text(mCurDayTextPaint, 0xFFFF0000, dayText);
        text(mCurDayLunarTextPaint, 0xFFFF0000, lunarText);
        fill(mSchemePaint, DEFAULT_SCHEME_COLOR);
        fill(mSelectedPaint, DEFAULT_SCHEME_COLOR);
        mItemHeight = dp(56);
    }

    private static void text(Paint paint, int color, float size) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(size);
    }

    private static void fill(Paint paint, int color) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Called before each drawing, once the cell size is known: a subclass sizes its own paints
     * here.
     */
    protected void onPreviewHook() {
    }

    void setup(CalendarView owner) {
        this.owner = owner;
        mItemHeight = owner.itemHeight();
    }

    /**
     * Sets the cell size from the view's width and the text baseline from the day paint.
     */
    void measureCells() {
        mItemWidth = Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight()) / 7);
        if (owner != null) {
            mItemHeight = owner.itemHeight();
        }
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
    }

    /**
     * Whether the day has a mark; if so its scheme text and colour are copied onto it and the
     * scheme paint takes that colour.
     */
    boolean applyScheme(Calendar day) {
        Calendar mark = owner != null ? owner.schemeOf(day) : null;
        if (mark == null) {
            day.setScheme(null);
            day.setSchemeColor(0);
            return false;
        }
        day.setScheme(mark.getScheme());
        day.setSchemeColor(mark.getSchemeColor() != 0 ? mark.getSchemeColor() : DEFAULT_SCHEME_COLOR);
        mSchemePaint.setColor(day.getSchemeColor());
        return true;
    }

    boolean isSelected(int index) {
        return owner != null && owner.isSelected(epochDays[index]) && days[index].isCurrentMonth();
    }

    /**
     * The index of the day under a point, or -1.
     */
    abstract int indexAt(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
                    int index = indexAt(event.getX(), event.getY());
                    if (index >= 0 && owner != null) {
                        owner.onDayClicked(days[index], epochDays[index]);
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
