// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a coloured header whose lower edge bulges as it is pulled and that shows a ring while refreshing.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * 100 dp high, filled with the primary colour (dark grey by default). Pulled past its height,
 * the lower edge curves down, deepest in the middle or, with horizontal drag on, under the
 * finger; while refreshing a white ring sits in its middle.
 */
public class BezierRadarHeader extends View implements RefreshHeader {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int primaryColor = 0xFF222222;
    private float pulled;
    private boolean refreshing;
    private boolean enableHorizontalDrag;
    /** Where across the header the curve is deepest: 0 = left edge, 1 = right edge. */
    private float dragX = 0.5f;

    public BezierRadarHeader(Context context) {
        this(context, null);
    }

    public BezierRadarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
    }

    public BezierRadarHeader setPrimaryColor(int color) {
        this.primaryColor = color;
        invalidate();
        return this;
    }

    /**
     * Whether the curve of the lower edge follows the finger across the header (off by default).
     */
    public BezierRadarHeader setEnableHorizontalDrag(boolean enable) {
        this.enableHorizontalDrag = enable;
        if (!enable) {
            dragX = 0.5f;
        }
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getSuggestedMinimumHeight());
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onMoving(float percent) {
        pulled = percent;
        invalidate();
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
        if (enableHorizontalDrag) {
            dragX = Math.min(1f, Math.max(0f, percentX));
            invalidate();
        }
    }

    @Override
    public void onStateChanged(RefreshState newState) {
        refreshing = newState == RefreshState.Refreshing;
        if (newState == RefreshState.None) {
            dragX = 0.5f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        float bulge = Math.max(0f, pulled - 1f) * height;
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height);
        float deepestX = width * dragX;
        path.quadTo((width + deepestX) / 2f, height + bulge, deepestX, height + bulge);
        path.quadTo(deepestX / 2f, height + bulge, 0, height);
        path.close();
        canvas.drawPath(path, paint);
        if (refreshing) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(height / 25f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2f, height / 2f, height / 5f, paint);
        }
    }
}
