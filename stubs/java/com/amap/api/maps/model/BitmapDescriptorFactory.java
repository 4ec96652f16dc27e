// Stand-in for the AMap 3D map SDK (a native map renderer): turns resources and views into marker icons.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BitmapDescriptorFactory {

    private static Context appContext;

    private BitmapDescriptorFactory() {
    }

    /**
     * Called by MapView: fromResource reads that application's resources.
     */
    public static void attachContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The drawable resId drawn at its intrinsic size (1x1 when it has none).
     *
     * @throws IllegalStateException before any MapView exists
     */
    public static BitmapDescriptor fromResource(int resId) {
        if (appContext == null) {
            throw new IllegalStateException("no MapView created yet");
        }
        Drawable drawable = appContext.getResources().getDrawable(resId, appContext.getTheme());
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }

    /**
     * The view measured at its wanted size, laid out and drawn (at least 1x1).
     */
    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
