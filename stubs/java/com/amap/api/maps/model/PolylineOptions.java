// Stand-in for the AMap 3D map SDK (a native map renderer): points and look of a new line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings for AMap.addPolyline. A custom texture, when set, paints the line instead of the
 * colour. The gradient flag is kept; this stand-in draws each line in one colour or texture.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10f;
    private boolean useGradient;
    private BitmapDescriptor customTexture;

    public PolylineOptions addAll(Iterable<LatLng> newPoints) {
        if (newPoints != null) {
            for (LatLng point : newPoints) {
                points.add(point);
            }
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions useGradient(boolean useGradient) {
        this.useGradient = useGradient;
        return this;
    }

    public PolylineOptions setCustomTexture(BitmapDescriptor customTexture) {
        this.customTexture = customTexture;
        return this;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public BitmapDescriptor getCustomTexture() {
        return customTexture;
    }
}
