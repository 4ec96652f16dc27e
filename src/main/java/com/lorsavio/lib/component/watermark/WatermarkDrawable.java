/*
 * Paints a repeating watermark. The text tile is rendered once into an offscreen bitmap in the
 * constructor, and a repeating BitmapShader then fills any bounds with copies of it. Alpha and
 * color filter apply to the shader paint, not to the tile.
 */
package com.lorsavio.lib.component.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class WatermarkDrawable extends Drawable {
    private WatermarkTextDrawable textDrawable;
    private RectF bounds;
    private BitmapShader shader;
    private Paint paint;

    public WatermarkDrawable(String text,int textColor, int textSize, int backgroundColor) {
        super();
        textDrawable = new WatermarkTextDrawable(text,textColor,textSize, backgroundColor);
        bounds = new RectF();
        int w = textDrawable.getIntrinsicWidth();
        int h = textDrawable.getIntrinsicHeight();
        // The bitmap takes the tile's intrinsic size. The text drawable adds 220 to each side, so
        // width and height stay positive even for empty text.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(b);
        textDrawable.setBounds(0, 0, w, h);
        textDrawable.draw(offscreenCanvas);
        shader = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint = new  Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fills from the canvas origin to bounds.right and bounds.bottom, so left and top are not
        // used; tiles repeat from the canvas origin.
        canvas.drawRect(0, 0, bounds.right, bounds.bottom, paint);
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

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }
}
