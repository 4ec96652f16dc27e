// Plain stand-in for the AMap route search service (a remote service): one driving route of a DriveRouteResult (never produced offline).
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route as a list of steps in driving order. Offline no route is computed, so the
 * list stays empty unless steps are set.
 */
public class DrivePath {

    private List<DriveStep> steps = new ArrayList<>();

    public List<DriveStep> getSteps() {
        return steps;
    }

    public void setSteps(List<DriveStep> steps) {
        this.steps = steps != null ? steps : new ArrayList<DriveStep>();
    }
}
