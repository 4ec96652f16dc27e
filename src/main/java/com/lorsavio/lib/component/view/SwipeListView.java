/*
 * ListView whose row views slide sideways with View.scrollTo to expose a button laid beyond their
 * right edge. onInterceptTouchEvent records where a gesture starts and which row view is under it,
 * and takes over the gesture once it turns out horizontal. onTouchEvent then scrolls that row
 * between 0 and getRightViewWidth(), and on release either leaves it fully open or closes it. At
 * most one row is tracked as open: it closes when a gesture starts on another row or when the
 * adapter reports a data change.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorsavio.utils.DensityUtils;

/**
 * ListView whose rows slide left to show a button laid out past their right edge (a row is a
 * horizontal layout: the content at full width, then the button getRightViewWidth() wide).
 * A row opened more than halfway stays open; touching another row closes it.
 */
public class SwipeListView extends ListView {

    private static final int DEFAULT_RIGHT_WIDTH_DP = 80;

    /**
     * Set once from DensityUtils.dpToPx of DEFAULT_RIGHT_WIDTH_DP; it is also the largest scroll a
     * row can take.
     */
    private int rightViewWidth;
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * null until the move decides the direction; true for a horizontal swipe.
     */
    private Boolean horizontal;
    private View touchedItem;
    private View openedItem;
    private ListAdapter observedAdapter;
    /**
     * Guards against registering the observer twice, since both setAdapter and onAttachedToWindow
     * register it.
     */
    private boolean observerRegistered;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (openedItem != null) {
                closeItem(openedItem);
            }
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public SwipeListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        rightViewWidth = DensityUtils.dpToPx(context, DEFAULT_RIGHT_WIDTH_DP);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * An open row is closed whenever the data changes, so a recycled view does not show another
     * item's button.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The old adapter's observer is removed before the new adapter is stored.
        unregisterObserver();
        observedAdapter = adapter;
        registerObserver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerObserver();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterObserver();
        super.onDetachedFromWindow();
    }

    private void registerObserver() {
        if (observedAdapter != null && !observerRegistered) {
            observedAdapter.registerDataSetObserver(dataSetObserver);
            observerRegistered = true;
        }
    }

    private void unregisterObserver() {
        if (observedAdapter != null && observerRegistered) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        // Cleared even without an adapter, so the next register call goes ahead.
        observerRegistered = false;
    }

    /**
     * Width in pixels of the button each row reveals.
     */
    public int getRightViewWidth() {
        return rightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            horizontal = null;
            int position = pointToPosition((int) downX, (int) downY);
            // The row view comes from the position relative to the first visible row, as only
            // visible rows are children.
            touchedItem = position == INVALID_POSITION ? null
                    : getChildAt(position - getFirstVisiblePosition());
            // A gesture starting anywhere but on the open row, including empty space, closes that
            // row first.
            if (openedItem != null && openedItem != touchedItem) {
                closeItem(openedItem);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            // Taking the gesture routes the rest of it to onTouchEvent and sends the children a
            // cancel.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (touchedItem != null && isHorizontalSwipe(ev)) {
                    int start = touchedItem == openedItem ? rightViewWidth : 0;
                    // The scroll continues from where the row was: e.g. with a 220 px button, a
                    // closed row dragged 100 px left scrolls to 100, and an open row dragged 50 px
                    // right scrolls to 170.
                    int scroll = (int) (start + downX - ev.getX());
                    touchedItem.scrollTo(Math.max(0, Math.min(rightViewWidth, scroll)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedItem != null && Boolean.TRUE.equals(horizontal)) {
                    // A row more than half open snaps open: at 100 of 220 it closes, at 150 it
                    // opens.
                    if (touchedItem.getScrollX() > rightViewWidth / 2) {
                        touchedItem.scrollTo(rightViewWidth, 0);
                        openedItem = touchedItem;
                    } else {
                        closeItem(touchedItem);
                    }
                    horizontal = null;
                    // The swipe is no click: the list is told the gesture was cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // A cancelled gesture leaves no click or pressed row behind.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        if (horizontal == null) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            // Decided once per gesture, at the first move past the touch slop on either axis; e.g.
            // dx 12, dy 5 and slop 8 make it horizontal, while a vertical decision keeps normal
            // list scrolling.
            if (dx > touchSlop || dy > touchSlop) {
                horizontal = dx > dy;
            }
        }
        return Boolean.TRUE.equals(horizontal);
    }

    private void closeItem(View item) {
        item.scrollTo(0, 0);
        // Closing a row that is not the open one leaves openedItem alone.
        if (openedItem == item) {
            openedItem = null;
        }
    }
}
