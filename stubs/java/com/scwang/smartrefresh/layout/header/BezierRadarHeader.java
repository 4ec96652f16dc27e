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
 * the lower edge curves down; while refreshing a white ring sits in its middle.
 */
public class BezierRadarHeader extends View implements RefreshHeader {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int primaryColor = 0xFF222222;
    private float pulled;
    private boolean refreshing;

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
    public void onStateChanged(RefreshState newState) {
        refreshing = newState == RefreshState.Refreshing;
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
        path.quadTo(width / 2f, height + 2 * bulge, 0, height);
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
