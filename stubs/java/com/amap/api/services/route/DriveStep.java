// Plain stand-in for the AMap route search service (a remote service): one step of a DrivePath (never produced offline).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One stretch of a driving route, as the points of its line in driving order. Offline no route
 * is computed, so the list stays empty unless points are set.
 */
public class DriveStep {

    private List<LatLonPoint> polyline = new ArrayList<>();

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public void setPolyline(List<LatLonPoint> polyline) {
        this.polyline = polyline != null ? polyline : new ArrayList<LatLonPoint>();
    }
}
