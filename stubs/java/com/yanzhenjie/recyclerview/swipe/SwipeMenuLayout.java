// Replacement of SwipeRecyclerView (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is support-library based): an item view with a menu that a left swipe reveals.
package com.yanzhenjie.recyclerview.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Holds the item content at full width and the menu buttons to its right. A horizontal drag
 * scrolls the menu in; on release it opens fully if more than half is shown, else closes.
 */
class SwipeMenuLayout extends ViewGroup {

    private final SwipeMenuRecyclerView recyclerView;
    private final View content;
    private final LinearLayout menuView;
    private final int touchSlop;
    private RecyclerView.ViewHolder holder;
    private float downX;
    private float downY;
    private int downScrollX;
    private boolean dragging;
    private ValueAnimator animator;

    /**
     * Only one list of items is built into a menu to the right of the content; the library's
     * layout can also hold a left menu revealed by a right swipe.
     */
    SwipeMenuLayout(Context context, SwipeMenuRecyclerView recyclerView, View content, List<SwipeMenuItem> items) {
        super(context);
        this.recyclerView = recyclerView;
        this.content = content;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            menuView.addView(createButton(context, items.get(i), i));
        }
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private View createButton(Context context, SwipeMenuItem item, final int index) {
        TextView button = new TextView(context);
        button.setText(item.getText());
        button.setTextColor(item.getTextColor());
        // The text size is fixed at 16 sp, since items in this stub carry no text size of their
        // own.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setBackgroundColor(item.getBackgroundColor());
        button.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        button.setPadding(padding, 0, padding, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.onMenuItemClick(new SwipeMenuBridge(index), holder != null ? holder.getAdapterPosition() : RecyclerView.NO_POSITION);
            }
        });
        return button;
    }

    /**
     * A newly bound item starts closed.
     */
    void bind(RecyclerView.ViewHolder holder) {
        this.holder = holder;
        if (animator != null) {
            animator.cancel();
        }
        scrollTo(0, 0);
    }

    private int menuWidth() {
        return menuView.getMeasuredWidth();
    }

    boolean isMenuOpen() {
        return getScrollX() > 0;
    }

    void smoothClose() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        int contentHeightSpec;
        if (contentParams != null && contentParams.height >= 0) {
            contentHeightSpec = MeasureSpec.makeMeasureSpec(contentParams.height, MeasureSpec.EXACTLY);
        } else {
            contentHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
        int height = content.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        content.layout(0, 0, width, height);
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downScrollX = getScrollX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDrag(event);
            default:
                return dragging;
        }
    }

    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (recyclerView.isSwipeItemMenuEnabled() && menuWidth() > 0
                && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            recyclerView.onMenuDragStart(this);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downScrollX = getScrollX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(event)) {
                    int x = (int) (downScrollX - (event.getX() - downX));
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // On release only the distance counts: with a 240 px menu, 130 px shown opens
                    // it fully and 120 px closes it. The library also weighs fling speed, which
                    // this stub ignores.
                    smoothScrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isMenuOpen()) {
                    smoothClose();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
