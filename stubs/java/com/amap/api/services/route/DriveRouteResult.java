// Plain stand-in for the AMap route search service (a remote service): a driving route answer (never produced offline).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes found between a start and an end; RouteSearch never produces one offline.
 */
public class DriveRouteResult {

    private final List<DrivePath> paths = new ArrayList<>();
    private LatLonPoint startPos;
    private LatLonPoint targetPos;

    public List<DrivePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }
}
