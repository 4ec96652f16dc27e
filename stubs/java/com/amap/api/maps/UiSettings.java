// Stand-in for the AMap 3D map SDK (a native map renderer): which on-map controls are wanted.
package com.amap.api.maps;

/**
 * The switches are kept; this stand-in map draws no zoom or locate buttons either way.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
