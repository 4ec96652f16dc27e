// Stand-in for the AMap 3D map SDK (a native map renderer): a marker that travels along a path.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves one marker from the first to the last point of a path at constant speed (by distance in
 * degrees) over the total duration, in steps of about 16 ms on the main thread.
 */
public class SmoothMoveMarker {

    private static final long FRAME_MS = 16;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private BitmapDescriptor descriptor;
    private Marker marker;
    private long totalDurationMs = 10_000;
    private long startTime;
    private double[] cumulative = new double[0];

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) Math.max(1, totalDurationMs));
            marker.setPosition(positionAt(fraction));
            if (fraction < 1f) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    /**
     * The icon of the moving marker; an existing marker is replaced by one with the new icon.
     */
    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
        if (marker != null) {
            LatLng position = marker.getPosition();
            marker.remove();
            marker = map.addMarker(new MarkerOptions().position(position).icon(descriptor).anchor(0.5f, 0.5f));
        }
    }

    /**
     * The path; the marker is placed (created if needed) at its first point.
     */
    public void setPoints(List<LatLng> newPoints) {
        stopMove();
        points.clear();
        if (newPoints != null) {
            points.addAll(newPoints);
        }
        cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1);
            LatLng b = points.get(i);
            cumulative[i] = cumulative[i - 1] + Math.hypot(b.latitude - a.latitude, b.longitude - a.longitude);
        }
        if (points.isEmpty()) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(descriptor).anchor(0.5f, 0.5f));
        } else {
            marker.setPosition(points.get(0));
        }
    }

    /**
     * Seconds for the whole path.
     */
    public void setTotalDuration(int seconds) {
        this.totalDurationMs = seconds * 1000L;
    }

    public void startSmoothMove() {
        if (marker == null || points.isEmpty()) {
            return;
        }
        handler.removeCallbacks(frame);
        startTime = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    public void stopMove() {
        handler.removeCallbacks(frame);
    }

    public Marker getMarker() {
        return marker;
    }

    private LatLng positionAt(float fraction) {
        double total = cumulative[cumulative.length - 1];
        if (points.size() == 1 || total == 0) {
            return points.get(points.size() - 1);
        }
        double distance = total * fraction;
        for (int i = 1; i < points.size(); i++) {
            if (distance <= cumulative[i]) {
                double segment = cumulative[i] - cumulative[i - 1];
                double t = segment == 0 ? 1 : (distance - cumulative[i - 1]) / segment;
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                return new LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t);
            }
        }
        return points.get(points.size() - 1);
    }
}
