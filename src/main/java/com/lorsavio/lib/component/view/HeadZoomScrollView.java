/*
 * ScrollView with a stretchy header: while the content is at the top, a downward drag widens and
 * heightens the zoom view in proportion by resizing its layout params. On release, a ValueAnimator
 * shrinks the stretch back to zero. The view's measured size and its original layout width, height
 * and side margins are captured on a touch and used as the rest state that setZoom scales from and
 * restores. Every stretch value, including each animation frame and the final 0, goes to the zoom
 * listener; scroll changes go to the scroll listener.
 */
package com.lorsavio.lib.component.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A scroll view with a stretchy header: pulling down while at the top enlarges the zoom view (the
 * header picture; by default the first view inside the content) and reports the pull to the
 * zoom listener; on release the header springs back. Scroll positions go to the scroll listener.
 */
public class HeadZoomScrollView extends ScrollView {

    /**
     * Told how far the header is pulled out, in pixels (0 when it is back at rest).
     */
    public interface onZoomListener {
        void onZoom(float value);
    }

    public interface OnScrollListener {
        void onScroll(int scrollX, int scrollY, int oldX, int oldY);
    }

    /**
     * Share of the finger's travel that stretches the header.
     */
    private static final float PULL_RATE = 0.4f;
    /**
     * Spring-back time per pixel of stretch, in milliseconds.
     */
    private static final float REBOUND_MS_PER_PX = 0.5f;

    private View zoomView;
    /**
     * Measured size of the zoom view at rest, read on a touch while still 0; the base that setZoom
     * scales from.
     */
    private int zoomViewWidth;
    private int zoomViewHeight;
    /**
     * The zoom view's own layout size and side margins, put back when the header is at rest.
     */
    private int restWidth;
    private int restHeight;
    private int restLeftMargin;
    private int restRightMargin;
    /**
     * Finger y at which the current stretch started; the pull distance is measured from here.
     */
    private float firstY;
    private boolean zooming;
    /**
     * Last stretch applied, the starting value for the spring-back.
     */
    private float currentZoom;
    private ValueAnimator reboundAnimator;

    private onZoomListener zoomListener;
    private OnScrollListener scrollListener;

    public HeadZoomScrollView(Context context) {
        super(context);
    }

    public HeadZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadZoomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setZoomView(View zoomView) {
        this.zoomView = zoomView;
        // Zeroing the sizes makes the next touch capture the new view's rest size and layout.
        this.zoomViewWidth = 0;
        this.zoomViewHeight = 0;
    }

    public void setOnZoomListener(onZoomListener listener) {
        this.zoomListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Edge glow is off, so a pull past the top shows only as the header stretch.
        setOverScrollMode(OVER_SCROLL_NEVER);
        if (zoomView == null && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) getChildAt(0);
            if (content.getChildCount() > 0) {
                zoomView = content.getChildAt(0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (zoomView == null) {
            return super.onTouchEvent(ev);
        }
        // Sizes are read only while not stretching, since during a stretch the layout params hold
        // stretched values.
        if ((zoomViewWidth <= 0 || zoomViewHeight <= 0) && !zooming) {
            zoomViewWidth = zoomView.getMeasuredWidth();
            zoomViewHeight = zoomView.getMeasuredHeight();
            ViewGroup.LayoutParams params = zoomView.getLayoutParams();
            if (params != null) {
                restWidth = params.width;
                restHeight = params.height;
                if (params instanceof MarginLayoutParams) {
                    restLeftMargin = ((MarginLayoutParams) params).leftMargin;
                    restRightMargin = ((MarginLayoutParams) params).rightMargin;
                }
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!zooming) {
                    if (getScrollY() != 0) {
                        break;
                    }
                    // The first move seen at the top becomes the base, so the distance starts at 0
                    // and zooming begins at once.
                    firstY = ev.getY();
                }
                // Example: a finger 100 px below the base gives a 40 px stretch.
                float distance = (ev.getY() - firstY) * PULL_RATE;
                // A finger above the base is passed on to normal scrolling.
                if (distance < 0) {
                    break;
                }
                if (reboundAnimator != null) {
                    reboundAnimator.cancel();
                }
                zooming = true;
                setZoom(distance);
                // Consumed, so the ScrollView does not scroll while the header stretches.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (zooming) {
                    zooming = false;
                    rebound();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Stretches the zoom view by distance pixels, keeping its proportions and its middle.
     */
    private void setZoom(float distance) {
        currentZoom = distance;
        ViewGroup.LayoutParams params = zoomView.getLayoutParams();
        // A stretch of 0 or less puts back the rest layout width, height and side margins.
        if (params != null && zoomViewWidth > 0 && zoomViewHeight > 0 && distance <= 0) {
            params.width = restWidth;
            params.height = restHeight;
            if (params instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) params;
                margins.setMargins(restLeftMargin, margins.topMargin, restRightMargin, margins.bottomMargin);
            }
            zoomView.setLayoutParams(params);
        } else if (params != null && zoomViewWidth > 0 && zoomViewHeight > 0) {
            int width = (int) (zoomViewWidth + distance);
            params.width = width;
            // Height grows by the same factor as width; e.g. 1080x540 with a 40 px stretch becomes
            // 1120x560.
            params.height = (int) (zoomViewHeight * ((zoomViewWidth + distance) / zoomViewWidth));
            if (params instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) params;
                // Both side margins shrink by half the extra width (-20 for 40 px), so the view
                // grows equally to each side and stays centred.
                int side = -(width - zoomViewWidth) / 2;
                margins.setMargins(restLeftMargin + side, margins.topMargin, restRightMargin + side, margins.bottomMargin);
            }
            zoomView.setLayoutParams(params);
        }
        if (zoomListener != null) {
            zoomListener.onZoom(distance);
        }
    }

    private void rebound() {
        float from = currentZoom;
        if (from <= 0) {
            return;
        }
        reboundAnimator = ValueAnimator.ofFloat(from, 0f);
        // Duration grows with the stretch: 40 px takes 20 ms.
        reboundAnimator.setDuration((long) (from * REBOUND_MS_PER_PX));
        reboundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setZoom, so the last value 0 restores the rest layout
                // and tells the listener 0.
                setZoom((Float) animation.getAnimatedValue());
            }
        });
        reboundAnimator.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from resizing the view after it has left the window.
        if (reboundAnimator != null) {
            reboundAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
