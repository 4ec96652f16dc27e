package com.lorsavio.lib.tool.map.overlay;

import android.content.Context;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.lorsavio.lib.tool.R;
import com.lorsavio.lib.tool.util.ImageHelper;

/**
 * Builds the map markers the screens share, such as the current-location / map-centre marker.
 */
public class MarkerFactory {

    /** Size of the default location icon, in dp. */
    private static final int LOCATION_ICON_SIZE_DP = 18;

    /**
     * Marker options for a point, centred on it.
     *
     * @param icon the marker's icon; null gives the default location icon
     */
    public static MarkerOptions createMarkerOptions(Context context, LatLng position, BitmapDescriptor icon) {
        if (icon == null) {
            icon = ImageHelper.createMarkerIcon(context, R.drawable.location_marker,
                    LOCATION_ICON_SIZE_DP, LOCATION_ICON_SIZE_DP);
        }
        MarkerOptions options = new MarkerOptions();
        options.icon(icon);
        options.position(position);
        options.anchor(0.5f, 0.5f);
        return options;
    }
}
