// Stand-in for the AMap 3D map SDK (a native map renderer): a marker placed on the map.
package com.amap.api.maps.model;

/**
 * A marker drawn by the map that created it, from its options; position and visibility can
 * change afterwards. Its info window is shown and hidden by the map.
 */
public final class Marker {

    /**
     * The map side a marker reports to.
     */
    public interface Host {
        void onMarkerChanged(Marker marker);

        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final MarkerOptions options;
    private LatLng position;
    private boolean visible = true;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.onMarkerChanged(this);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Hiding a marker also closes its info window.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            host.hideInfoWindow(this);
        }
        host.onMarkerChanged(this);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.removeMarker(this);
    }
}
