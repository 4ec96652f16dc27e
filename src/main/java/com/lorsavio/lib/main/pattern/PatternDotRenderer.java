/*
 * Draws each pattern-lock cell as an outer circle with a centre dot, using one shared Paint whose
 * colour and style are set again on every draw.
 */
package com.lorsavio.lib.main.pattern;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.github.ihsg.patternlocker.CellBean;
import com.github.ihsg.patternlocker.IHitCellView;

public class PatternDotRenderer implements IHitCellView {

    private Paint paint = new Paint();

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull CellBean dot, boolean hitState) {
        // Saves the canvas so that restoreToCount at the end returns it to its prior state.
        int layer = canvas.save();

        // A hit cell gets a filled disc first; the drawCircle below then outlines it in the stroke
        // colour.
        if (hitState) {
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(dot.getX(), dot.getY(), dot.getRadius(), paint);

            paint.setColor(0xFFF44336);
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setColor(0xFFD7EAFF);

            paint.setStyle(Paint.Style.FILL);
        }

        canvas.drawCircle(dot.getX(), dot.getY(), dot.getRadius(), paint);

        if (hitState) {
            paint.setColor(0xFFF44336);
        } else {
            paint.setColor(0xFF3E84DA);
        }

        paint.setStyle(Paint.Style.FILL);

        // The center dot has a quarter of dot.getRadius(); for example, 40 gives 10.
        canvas.drawCircle(dot.getX(), dot.getY(), dot.getRadius() / 4f, paint);
        canvas.restoreToCount(layer);
    }
}
