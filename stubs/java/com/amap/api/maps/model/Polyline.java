// Stand-in for the AMap 3D map SDK (a native map renderer): a line added to the map.
package com.amap.api.maps.model;

import java.util.List;

/**
 * A line on the map with the points and look of its options, drawn by the map that created it
 * until it is removed.
 */
public final class Polyline {

    /**
     * The map side a line reports to.
     */
    public interface Host {
        void removePolyline(Polyline polyline);
    }

    private final Host host;
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        host.removePolyline(this);
    }
}
