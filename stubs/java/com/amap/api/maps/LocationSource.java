// Stand-in for the AMap 3D map SDK (a native map renderer): feeds positions to the my-location layer.
package com.amap.api.maps;

import android.location.Location;

/**
 * Set on the map with setLocationSource; activated when the my-location layer is enabled.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
