/*
 * Draws one watermark tile: the text rotated by angle degrees about the tile center, over a solid
 * background color. The tile size is computed once from the measured text width, and the repeating
 * parent drawable reads it through the intrinsic size.
 */
package com.lorsavio.lib.component.watermark;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class WatermarkTextDrawable extends Drawable {
    private String text;
    private TextPaint paint;
    private RectF bounds;
    private int textColor = 0xfff8e1e2;
    private int backgroundColor = 0xffffff;
    private int textSize = 40;
    private int angle = 30;

    public WatermarkTextDrawable(String text, int textColor,int textSize, int backgroundColor) {
        super();
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.backgroundColor = backgroundColor;
        initBounds();
    }


    private void initBounds() {
        paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        float width = paint.measureText(text, 0, text.length());
        Rect rect = new Rect();
        paint.getTextBounds(text,0,text.length(),rect);

        bounds = new RectF();
        // Tile size projects the text width onto the slant and adds a 220 margin. A 400-wide text
        // at 30 degrees gives 0.866*400+220 ≈ 566 wide by 0.5*400+220 = 420 high.
        bounds.set(0, 0, (float)(Math.cos(Math.toRadians(angle))*width)+220, (float)(Math.sin(Math.toRadians(angle))*width) +220);
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.drawColor(backgroundColor);
        // Moving the origin to the center makes the rotation turn about the tile's middle; save
        // and restore keep this transform from leaking into later drawing.
        canvas.translate(bounds.width() / 2, bounds.height() / 2);
        canvas.rotate(-angle);
        /*------------------控制位置----------------*/
        //零点是 canvas.translate的点
        float textLeft = 110-bounds.width()/2;
        float textBottom = 0;
        /*-----------------控制位置---------------*/
        canvas.drawText(text, textLeft, textBottom, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) bounds.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) bounds.width();
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
