// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served; the served 2.x build needs the old support library): pull-down refresh and pull-up load-more around one content view.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content view (the child that is not a header or footer). When the content cannot
 * scroll further up, a downward drag pulls the header out (finger distance x 0.5); released past
 * the header height x trigger rate it starts a refresh and calls the refresh listener, otherwise
 * it slides back. Pulling up at the bottom works the same with the footer and the load-more
 * listener. The header stays out until finishRefresh, the footer until finishLoadMore.
 * Refresh is on by default; load-more turns on with its listener unless set explicitly. Without
 * a header or footer of their own, classic text ones are used.
 * With over-scroll bounce on (the default), content flung into its top or bottom edge pulls the
 * header or footer out a little, by the speed left, and lets it spring back. autoRefresh pulls
 * the header out and refreshes as if the user had.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;
    private static final long REBOUND_MS = 250;
    private static final long BOUNCE_OUT_MS = 120;
    /** Over-scroll bounce distance per pixel/second of fling speed left at the edge. */
    private static final float BOUNCE_PER_VELOCITY = 1f / 40;

    private View content;
    private RefreshHeader header;
    private RefreshFooter footer;

    private boolean enableRefresh = true;
    private boolean enableLoadMore;
    private boolean manualLoadMore;
    private boolean enableLoadMoreWhenContentNotFull = true;
    private float headerTriggerRate = 1f;
    private boolean enableOverScrollBounce = true;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private RefreshState state = RefreshState.None;
    /** Header pulled out when positive, footer when negative (pixels). */
    private float spinner;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private ValueAnimator animator;

    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    /** Follows a fling of the content after the finger left, to bounce when it hits an edge. */
    private final Scroller flingScroller;
    private Runnable flingWatch;
    private boolean bouncing;
    private Runnable pendingAutoRefresh;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        flingScroller = new Scroller(context);
        setClipChildren(true);
    }

    // ---------------------------------------------------------------- settings

    public SmartRefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        if (header != null) {
            removeView(header.getView());
        }
        header = newHeader;
        if (newHeader != null) {
            addHeaderOrFooter(newHeader.getView());
        }
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        if (newFooter != null) {
            addHeaderOrFooter(newFooter.getView());
        }
        return this;
    }

    private void addHeaderOrFooter(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        this.enableRefresh = enabled;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        this.manualLoadMore = true;
        this.enableLoadMore = enabled;
        return this;
    }

    /**
     * Whether pulling up may load more while the content does not fill the layout.
     */
    public SmartRefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        this.enableLoadMoreWhenContentNotFull = enabled;
        return this;
    }

    /**
     * Share of the header height the header must be pulled out to start a refresh on release.
     */
    public SmartRefreshLayout setHeaderTriggerRate(float rate) {
        this.headerTriggerRate = rate;
        return this;
    }

    /**
     * Whether content flung into its top or bottom edge bounces (on by default).
     */
    public SmartRefreshLayout setEnableOverScrollBounce(boolean enabled) {
        this.enableOverScrollBounce = enabled;
        if (!enabled) {
            stopFlingWatch();
        }
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
        this.enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    // ---------------------------------------------------------------- RefreshLayout

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            setState(RefreshState.RefreshFinish);
            animateSpinner(0, true);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            setState(RefreshState.LoadFinish);
            animateSpinner(0, true);
        }
        return this;
    }

    /**
     * After delayed ms, pulls the header out to its height x dragRate over duration ms, then
     * refreshes as a release would: the header settles at its height and the refresh listener
     * is called. False (and nothing happens) when refresh is off, the layout is not idle or an
     * auto refresh is already waiting; if it is no longer so when the delay is over, nothing
     * happens either.
     */
    public boolean autoRefresh(int delayed, final int duration, final float dragRate) {
        if (!enableRefresh || state != RefreshState.None || pendingAutoRefresh != null) {
            return false;
        }
        pendingAutoRefresh = new Runnable() {
            @Override
            public void run() {
                pendingAutoRefresh = null;
                if (!enableRefresh || state != RefreshState.None || dragging || header == null) {
                    return;
                }
                stopFlingWatch();
                setState(RefreshState.PullDownToRefresh);
                animateSpinner(headerHeight() * dragRate, Math.max(0, duration), false, new Runnable() {
                    @Override
                    public void run() {
                        setState(RefreshState.ReleaseToRefresh);
                        release();
                    }
                });
            }
        };
        postDelayed(pendingAutoRefresh, Math.max(0, delayed));
        return true;
    }

    // ---------------------------------------------------------------- layout

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader && header == null) {
                header = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter && footer == null) {
                footer = (RefreshFooter) child;
            } else if (content == null) {
                content = child;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (header == null) {
            setRefreshHeader(new ClassicsHeader(getContext()));
        }
        if (footer == null) {
            setRefreshFooter(new ClassicsFooter(getContext()));
        }
        if (content == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if ((header == null || child != header.getView()) && (footer == null || child != footer.getView())) {
                    content = child;
                    break;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
            if (child == content) {
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
            } else {
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentBottom = top + Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (header != null && child == header.getView()) {
                child.layout(left, top - height, left + width, top);
            } else if (footer != null && child == footer.getView()) {
                child.layout(left, contentBottom, left + width, contentBottom + height);
            } else {
                child.layout(left, top, left + width, top + height);
            }
        }
        applySpinner();
    }

    private int headerHeight() {
        return header != null ? header.getView().getMeasuredHeight() : 0;
    }

    private int footerHeight() {
        return footer != null ? footer.getView().getMeasuredHeight() : 0;
    }

    private void applySpinner() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(spinner);
        }
        if (header != null && spinner >= 0) {
            header.onMoving(headerHeight() > 0 ? spinner / headerHeight() : 0);
        }
        if (footer != null && spinner <= 0) {
            footer.onMoving(footerHeight() > 0 ? -spinner / footerHeight() : 0);
        }
    }

    // ---------------------------------------------------------------- touch

    private boolean canPullDown() {
        return enableRefresh && header != null && state == RefreshState.None && !bouncing
                && (content == null || !content.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        return enableLoadMore && footer != null && state == RefreshState.None && !bouncing
                && (content == null || !content.canScrollVertically(1))
                && (enableLoadMoreWhenContentNotFull || (content != null && content.canScrollVertically(-1)));
    }

    /**
     * Starts a drag once the finger moved past the touch slop in a direction that can pull.
     */
    private boolean startDragIfPossible(float y) {
        float dy = y - downY;
        if (Math.abs(dy) > touchSlop && ((dy > 0 && canPullDown()) || (dy < 0 && canPullUp()))) {
            dragging = true;
            lastY = y;
            setState(dy > 0 ? RefreshState.PullDownToRefresh : RefreshState.PullUpToLoad);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDragIfPossible(event.getY());
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !startDragIfPossible(y)) {
                    return true;
                }
                boolean pullingDown = state == RefreshState.PullDownToRefresh || state == RefreshState.ReleaseToRefresh;
                spinner += (y - lastY) * DRAG_RATE;
                spinner = pullingDown ? Math.max(0, spinner) : Math.min(0, spinner);
                lastY = y;
                if (pullingDown) {
                    setState(spinner >= headerHeight() * headerTriggerRate ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else {
                    setState(-spinner >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                applySpinner();
                if (pullingDown && header != null && getWidth() > 0) {
                    header.onHorizontalDrag(event.getX() / getWidth(), (int) event.getX(), getWidth());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            animateSpinner(headerHeight(), false);
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            }
        } else if (state == RefreshState.ReleaseToLoad) {
            setState(RefreshState.Loading);
            animateSpinner(-footerHeight(), false);
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(this);
            }
        } else {
            animateSpinner(0, true);
        }
    }

    /**
     * Follows every touch of the layout and its content: a fling of the content (not a pull of
     * the layout) is watched until the content stops or hits the edge it moves to.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopFlingWatch();
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityY = velocityTracker.getYVelocity();
                if (!dragging) {
                    startFlingWatch(velocityY);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A finger moving down (positive velocity) scrolls the content towards its top.
     */
    private void startFlingWatch(float velocityY) {
        stopFlingWatch();
        if (!enableOverScrollBounce || content == null || Math.abs(velocityY) < minFlingVelocity) {
            return;
        }
        final int direction = velocityY > 0 ? -1 : 1;
        if (!content.canScrollVertically(direction)) {
            return;
        }
        flingScroller.fling(0, 0, 0, (int) velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        flingWatch = new Runnable() {
            @Override
            public void run() {
                if (flingWatch != this) {
                    return;
                }
                if (!flingScroller.computeScrollOffset() || state != RefreshState.None || dragging) {
                    stopFlingWatch();
                    return;
                }
                if (content.canScrollVertically(direction)) {
                    postOnAnimation(this);
                    return;
                }
                float velocityLeft = flingScroller.getCurrVelocity();
                stopFlingWatch();
                if (velocityLeft >= minFlingVelocity) {
                    bounce(-direction * velocityLeft * BOUNCE_PER_VELOCITY);
                }
            }
        };
        postOnAnimation(flingWatch);
    }

    private void stopFlingWatch() {
        if (flingWatch != null) {
            removeCallbacks(flingWatch);
            flingWatch = null;
        }
        flingScroller.forceFinished(true);
    }

    /**
     * Pulls the header (positive distance) or footer (negative) out by at most its height and
     * springs back; no refresh or load-more starts.
     */
    private void bounce(float distance) {
        float limit = distance > 0 ? headerHeight() : footerHeight();
        if (limit <= 0) {
            limit = 60 * getResources().getDisplayMetrics().density;
        }
        float target = Math.max(-limit, Math.min(limit, distance));
        animateSpinner(target, BOUNCE_OUT_MS, false, new Runnable() {
            @Override
            public void run() {
                animateSpinner(0, REBOUND_MS, false, new Runnable() {
                    @Override
                    public void run() {
                        bouncing = false;
                    }
                });
                bouncing = true;
            }
        });
        bouncing = true;
    }

    private void animateSpinner(float target, final boolean thenIdle) {
        animateSpinner(target, REBOUND_MS, thenIdle, null);
    }

    /**
     * Moves the spinner to target over duration ms; any running move stops first (a bounce then
     * counts as over). onEnd runs only if this move was not stopped.
     */
    private void animateSpinner(float target, long duration, final boolean thenIdle, final Runnable onEnd) {
        if (animator != null) {
            animator.cancel();
        }
        bouncing = false;
        animator = ValueAnimator.ofFloat(spinner, target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spinner = (Float) animation.getAnimatedValue();
                applySpinner();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (thenIdle && spinner == 0) {
                    setState(RefreshState.None);
                }
                if (!cancelled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    private void setState(RefreshState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (header != null) {
            header.onStateChanged(newState);
        }
        if (footer != null) {
            footer.onStateChanged(newState);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        bouncing = false;
        stopFlingWatch();
        if (pendingAutoRefresh != null) {
            removeCallbacks(pendingAutoRefresh);
            pendingAutoRefresh = null;
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
}
