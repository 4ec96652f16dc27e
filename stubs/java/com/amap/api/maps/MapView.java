// Stand-in for the AMap 3D map SDK (a native map renderer): a view that lays out the markers and lines it is given, without map tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;

/**
 * Shows its AMap: a plain background with the lines, markers, my-location dot and info window
 * placed by the camera. A drag moves the camera, a tap goes to markers or the map click
 * listener. The map counts as loaded after the first layout. The lifecycle calls have nothing to
 * start or stop (no render thread) except onDestroy, which drops pending callbacks.
 */
public class MapView extends FrameLayout {

    private AMap map;
    private View infoWindowView;
    private int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        BitmapDescriptorFactory.attachContext(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.onDestroy();
    }

    // ---------------------------------------------------------------- hooks used by AMap

    void onContentChanged() {
        if (infoWindowView != null) {
            requestLayout();
        }
        invalidate();
    }

    void showInfoWindowView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        infoWindowView = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindowView(View view) {
        if (view != null) {
            removeView(view);
        }
        if (view == infoWindowView) {
            infoWindowView = null;
        }
    }

    // ---------------------------------------------------------------- view

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindowView != null) {
            float[] anchor = map.infoWindowAnchor();
            if (anchor != null) {
                int width = infoWindowView.getMeasuredWidth();
                int height = infoWindowView.getMeasuredHeight();
                int l = Math.round(anchor[0] - width / 2f);
                int t = Math.round(anchor[1]) - height;
                infoWindowView.layout(l, t, l + width, t + height);
            }
        }
        map.onLaidOut();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    map.panBy(lastX - x, lastY - y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.finishPan();
                } else {
                    map.handleTap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.finishPan();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
