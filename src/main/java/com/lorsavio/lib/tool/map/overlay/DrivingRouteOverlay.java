package com.lorsavio.lib.tool.map.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a driving route found by the route search on a map: one line from the start through
 * every step of the path to the target, with markers at the start, the target and any points
 * passed on the way. It can take itself off the map again and move the camera to show it whole.
 */
public class DrivingRouteOverlay {

    private static final int ROUTE_COLOR = 0xFF1E88E5;
    private static final float ROUTE_WIDTH_DP = 6f;
    private static final float SPAN_PADDING_DP = 48f;

    private final Context context;
    private final AMap aMap;
    private final DrivePath path;
    private final LatLng start;
    private final LatLng target;
    private final List<LatLng> throughPoints = new ArrayList<LatLng>();

    private Polyline routeLine;
    private final List<Marker> markers = new ArrayList<Marker>();

    /**
     * @param throughPoints points the route passes on the way; may be null
     */
    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint target, List<LatLonPoint> throughPoints) {
        this.context = context;
        this.aMap = aMap;
        this.path = path;
        this.start = toLatLng(start);
        this.target = toLatLng(target);
        if (throughPoints != null) {
            for (LatLonPoint point : throughPoints) {
                LatLng latLng = toLatLng(point);
                if (latLng != null) {
                    this.throughPoints.add(latLng);
                }
            }
        }
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return point == null ? null : new LatLng(point.getLatitude(), point.getLongitude());
    }

    private int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The route's points in driving order: start, the points of each step, target.
     */
    private List<LatLng> routePoints() {
        List<LatLng> points = new ArrayList<LatLng>();
        if (start != null) {
            points.add(start);
        }
        if (path != null && path.getSteps() != null) {
            for (DriveStep step : path.getSteps()) {
                if (step == null || step.getPolyline() == null) {
                    continue;
                }
                for (LatLonPoint point : step.getPolyline()) {
                    LatLng latLng = toLatLng(point);
                    if (latLng != null && (points.isEmpty() || !latLng.equals(points.get(points.size() - 1)))) {
                        points.add(latLng);
                    }
                }
            }
        }
        if (target != null && (points.isEmpty() || !target.equals(points.get(points.size() - 1)))) {
            points.add(target);
        }
        return points;
    }

    /**
     * Puts the route on the map, replacing what this overlay drew before.
     */
    public void addToMap() {
        removeFromMap();
        List<LatLng> points = routePoints();
        if (points.size() >= 2) {
            routeLine = aMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(ROUTE_COLOR)
                    .width(dp(ROUTE_WIDTH_DP)));
        }
        if (start != null) {
            markers.add(aMap.addMarker(new MarkerOptions().position(start).title("起点")));
        }
        for (LatLng point : throughPoints) {
            markers.add(aMap.addMarker(new MarkerOptions().position(point).title("途经点")));
        }
        if (target != null) {
            markers.add(aMap.addMarker(new MarkerOptions().position(target).title("终点")));
        }
    }

    /**
     * Takes the line and markers this overlay drew off the map.
     */
    public void removeFromMap() {
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * Moves the camera so the whole route, with its markers, is in view.
     */
    public void zoomToSpan() {
        List<LatLng> points = routePoints();
        points.addAll(throughPoints);
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dp(SPAN_PADDING_DP)));
    }
}
