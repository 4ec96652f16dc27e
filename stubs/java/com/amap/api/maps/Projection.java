// Stand-in for the AMap 3D map SDK (a native map renderer): converts between map coordinates and view pixels.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Web Mercator at the camera of the moment it was taken: the camera target sits in the middle
 * of the view, one zoom level doubles the scale, and zoom 0 shows the world 256 dp wide. Tilt
 * and bearing are not applied.
 */
public final class Projection {

    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.target = target;
        this.worldSize = worldSize(zoom, density);
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /**
     * x as a fraction of the world width (0 at 180°W).
     */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * y as a fraction of the world height (0 at the top).
     */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        double n = Math.PI - 2.0 * Math.PI * y;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public Point toScreenLocation(LatLng latLng) {
        double dx = (mercatorX(latLng.longitude) - mercatorX(target.longitude)) * worldSize;
        double dy = (mercatorY(latLng.latitude) - mercatorY(target.latitude)) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = mercatorY(target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /**
     * Unrounded screen position, for drawing.
     */
    float[] toScreen(LatLng latLng) {
        double dx = (mercatorX(latLng.longitude) - mercatorX(target.longitude)) * worldSize;
        double dy = (mercatorY(latLng.latitude) - mercatorY(target.latitude)) * worldSize;
        return new float[]{(float) (width / 2.0 + dx), (float) (height / 2.0 + dy)};
    }
}
