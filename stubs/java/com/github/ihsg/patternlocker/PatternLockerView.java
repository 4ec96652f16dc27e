// Replacement for the PatternLocker library (not served): a 3x3 pattern lock view. The finger links
// cells; on release the listener gets the hit cell indices (0..8, row by row) in the order drawn.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    private final List<CellBean> cells = new ArrayList<>();
    private final List<Integer> hitList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DefaultStyleDecorator decorator = new DefaultStyleDecorator();
    private IHitCellView hitCellView;
    private OnPatternChangeListener listener;
    private boolean isError;
    private float fingerX = -1, fingerY = -1;

    public PatternLockerView(Context context) { this(context, null); }

    /**
     * This stub passes the AttributeSet only to View and reads none of the library's plv_ layout
     * attributes (colours, line width, auto clean, skip), which the library applies from XML.
     */
    public PatternLockerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setStyleDecorator(DefaultStyleDecorator decorator) {
        this.decorator = decorator;
        invalidate();
    }

    public void setHitCellView(IHitCellView hitCellView) {
        this.hitCellView = hitCellView;
        invalidate();
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the drawn pattern as right (false) or wrong (true). */
    public void updateStatus(boolean isError) {
        this.isError = isError;
        invalidate();
    }

    /** Clears the drawn pattern. */
    public void clearHitState() {
        hitList.clear();
        for (CellBean cell : cells) cell.hit = false;
        isError = false;
        invalidate();
        if (listener != null) listener.onClear(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cells.clear();
        float step = Math.min(w, h) / 3f;
        for (int i = 0; i < 9; i++) {
            cells.add(new CellBean(i, step * (i % 3) + step / 2, step * (i / 3) + step / 2, step / 4));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearHitState();
                if (listener != null) listener.onStart(this);
                hit(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                hit(x, y);
                break;
            // After release the pattern stays drawn in this stub until the next touch or a
            // clearHitState call, whereas the library by default clears it on its own after a
            // freeze delay.
            case MotionEvent.ACTION_UP:
                hit(x, y);
                fingerX = fingerY = -1;
                if (listener != null) listener.onComplete(this, new ArrayList<>(hitList));
                break;
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    private void hit(float x, float y) {
        fingerX = x;
        fingerY = y;
        for (CellBean cell : cells) {
            if (!cell.hit && cell.contains(x, y)) {
                cell.hit = true;
                hitList.add(cell.getId());
                if (listener != null) listener.onChange(this, new ArrayList<>(hitList));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineColor = isError ? decorator.getErrorColor() : decorator.getHitColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(lineColor);
        for (int i = 1; i < hitList.size(); i++) {
            CellBean a = cells.get(hitList.get(i - 1)), b = cells.get(hitList.get(i));
            canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
        }
        if (!hitList.isEmpty() && fingerX >= 0) {
            CellBean last = cells.get(hitList.get(hitList.size() - 1));
            canvas.drawLine(last.getX(), last.getY(), fingerX, fingerY, paint);
        }
        for (CellBean cell : cells) {
            if (cell.hit && hitCellView != null) {
                hitCellView.draw(canvas, cell, isError);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(cell.hit ? lineColor : decorator.getNormalColor());
                canvas.drawCircle(cell.getX(), cell.getY(), cell.getRadius(), paint);
            }
        }
    }
}
