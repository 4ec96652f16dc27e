package com.lorsavio.lib.main.pattern;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.github.ihsg.patternlocker.a_2;
import com.github.ihsg.patternlocker.j;

/**
 * Draws one pattern dot. The canvas is saved and restored so the caller's canvas state is
 * unchanged.
 */
public class PatternDotRenderer implements j {

    /**
     * Shared across all draws, so every branch sets both color and style before drawing.
     */
    private Paint paint = new Paint();

    @Override
    public void a(@NonNull Canvas canvas, @NonNull a_2 dot, boolean hitState) {
        int layer = canvas.save();

        // When hit, a filled disc is drawn first and then an outline over the same circle.
        if (hitState) {
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(dot.c(), dot.d(), dot.b(), paint);

            paint.setColor(0xFFF44336);
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setColor(0xFFD7EAFF);

            paint.setStyle(Paint.Style.FILL);
        }

        canvas.drawCircle(dot.c(), dot.d(), dot.b(), paint);

        if (hitState) {
            paint.setColor(0xFFF44336);
        } else {
            paint.setColor(0xFF3E84DA);
        }

        paint.setStyle(Paint.Style.FILL);

        // The center dot has a quarter of dot.b(); for example, 40 gives 10.
        canvas.drawCircle(dot.c(), dot.d(), dot.b() / 4f, paint);
        canvas.restoreToCount(layer);
    }
}
