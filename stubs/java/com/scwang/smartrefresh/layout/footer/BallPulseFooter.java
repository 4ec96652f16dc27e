// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a footer of three dots that pulse while more is loading.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * 60 dp high, three grey dots in a row. While loading they turn darker and shrink to 30 % and
 * back one after the other (750 ms per pulse, 120 ms apart). With the Scale style the dots sit
 * in the middle of the part pulled out so far and grow with it; with Translate (the default)
 * they keep their size in the middle of the whole footer.
 */
public class BallPulseFooter extends View implements RefreshFooter {

    private static final long PULSE_MS = 750;
    private static final long PULSE_STEP_MS = 120;
    private static final float MIN_SCALE = 0.3f;
    private static final int NORMAL_COLOR = 0xFFCCCCCC;
    private static final int LOADING_COLOR = 0xFF666666;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private SpinnerStyle spinnerStyle = SpinnerStyle.Translate;
    private float pulled;
    private boolean loading;
    private long loadingSince;

    public BallPulseFooter(Context context) {
        this(context, null);
    }

    public BallPulseFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        radius = 5 * density;
        gap = 4 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public BallPulseFooter setSpinnerStyle(SpinnerStyle style) {
        this.spinnerStyle = style != null ? style : SpinnerStyle.Translate;
        invalidate();
        return this;
    }

    public SpinnerStyle getSpinnerStyle() {
        return spinnerStyle;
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
        if (spinnerStyle == SpinnerStyle.Scale) {
            invalidate();
        }
    }

    @Override
    public void onStateChanged(RefreshState newState) {
        boolean nowLoading = newState == RefreshState.Loading;
        if (nowLoading && !loading) {
            loadingSince = SystemClock.uptimeMillis();
        }
        loading = nowLoading;
        invalidate();
    }

    /**
     * Size of dot i at the given time while loading: 1 shrinking to MIN_SCALE and back.
     */
    private float pulseScale(int i, long now) {
        long t = now - loadingSince - (i + 1) * PULSE_STEP_MS;
        if (t < 0) {
            return 1f;
        }
        float phase = (t % PULSE_MS) / (float) PULSE_MS;
        return 1f - (1f - MIN_SCALE) * (float) Math.sin(Math.PI * phase);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean scale = spinnerStyle == SpinnerStyle.Scale;
        float shown = scale ? Math.min(1f, Math.max(0f, pulled)) : 1f;
        if (shown <= 0f) {
            return;
        }
        // The footer comes out from its top edge, so the part pulled out is its top.
        float centerY = getHeight() * shown / 2f;
        float centerX = getWidth() / 2f;
        float step = (2 * radius + gap) * shown;
        long now = SystemClock.uptimeMillis();
        paint.setColor(loading ? LOADING_COLOR : NORMAL_COLOR);
        for (int i = 0; i < 3; i++) {
            float r = radius * shown * (loading ? pulseScale(i, now) : 1f);
            canvas.drawCircle(centerX + (i - 1) * step, centerY, r, paint);
        }
        if (loading) {
            postInvalidateOnAnimation();
        }
    }
}
