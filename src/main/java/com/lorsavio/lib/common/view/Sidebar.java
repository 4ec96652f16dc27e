package com.lorsavio.lib.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 字母索引条: the vertical A–Z bar beside a contact list. It draws "↑", A to Z and "#"; touching or
 * sliding over a letter scrolls the list (setListView) to the first row of that section, as the
 * list's adapter reports it through SectionIndexer (section names are the pinyin initials, "↑"
 * is the top). A letter with no rows goes to the next letter below that has some.
 */
public class Sidebar extends View {

    private static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private static final int PRESSED_BACKGROUND = Color.parseColor("#33000000");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    private int touchedIndex = -1;

    public Sidebar(Context context) {
        this(context, null);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /**
     * The list this bar scrolls; its adapter should implement SectionIndexer.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * wrap_content: 24dp wide and 16dp per letter high, within what the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int desiredWidth = (int) (24 * density) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (16 * density * LETTERS.length) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getHeight() / (float) LETTERS.length;
        float x = getWidth() / 2F;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baselineOffset = (cellHeight - metrics.bottom - metrics.top) / 2F;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], x, cellHeight * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(PRESSED_BACKGROUND);
                int index = letterIndexAt(event.getY());
                if (index != touchedIndex) {
                    touchedIndex = index;
                    scrollToLetter(LETTERS[index]);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                touchedIndex = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int letterIndexAt(float y) {
        int height = Math.max(getHeight(), 1);
        int index = (int) (y / height * LETTERS.length);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }

    /**
     * Scrolls the list to the section named letter, or to the nearest following section when the
     * list has none of that name. "↑" goes to the top.
     */
    void scrollToLetter(String letter) {
        if (listView == null) {
            return;
        }
        if ("↑".equals(letter)) {
            listView.setSelection(0);
            return;
        }
        Adapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        if (sections == null) {
            return;
        }
        int start = indexOfLetter(letter);
        for (int l = start; l < LETTERS.length; l++) {
            for (int s = 0; s < sections.length; s++) {
                if (sections[s] != null && LETTERS[l].equalsIgnoreCase(sections[s].toString())) {
                    int position = indexer.getPositionForSection(s);
                    listView.setSelection(position + listView.getHeaderViewsCount());
                    return;
                }
            }
        }
    }

    private static int indexOfLetter(String letter) {
        for (int i = 0; i < LETTERS.length; i++) {
            if (LETTERS[i].equals(letter)) {
                return i;
            }
        }
        return LETTERS.length - 1;
    }
}
