// Stand-in for the AMap 3D map SDK (a native map renderer): a line added to the map.
package com.amap.api.maps.model;

import java.util.List;

/**
 * A line on the map with the points and look of its options.
 */
public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
