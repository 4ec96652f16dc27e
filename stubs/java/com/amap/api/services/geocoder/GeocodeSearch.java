// Stand-in for the AMap search SDK (a remote service): reverse geocoding answered by Android's Geocoder, nothing invented.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Describes a point with what android.location.Geocoder returns for it: the first address gives
 * the formatted address and its parts (empty when absent; Android has no township field), and
 * every returned address that has a name and a position within the query radius becomes a place
 * (PoiItem). No Geocoder answer means an empty address with code 1000; a Geocoder failure gives
 * code 1902 (IO) or 1900 (no Geocoder on the device). The lookup runs on a worker thread and the
 * listener is called on the main thread.
 */
public class GeocodeSearch {

    public static final String AMAP = "autonavi";

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_UNKNOWN_ERROR = 1900;
    private static final int CODE_IO_EXCEPTION = 1902;
    private static final int MAX_RESULTS = 20;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                int code;
                if (!Geocoder.isPresent()) {
                    code = CODE_UNKNOWN_ERROR;
                } else {
                    try {
                        result = new RegeocodeResult(query, describe(query));
                        code = CODE_SUCCESS;
                    } catch (IOException e) {
                        code = CODE_IO_EXCEPTION;
                    }
                }
                final RegeocodeResult finalResult = result;
                final int finalCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(finalResult, finalCode);
                        }
                    }
                });
            }
        }, "GeocodeSearch").start();
    }

    @SuppressWarnings("deprecation")
    private RegeocodeAddress describe(RegeocodeQuery query) throws IOException {
        LatLonPoint point = query.getPoint();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), MAX_RESULTS);
        List<PoiItem> pois = new ArrayList<>();
        if (addresses == null || addresses.isEmpty()) {
            return new RegeocodeAddress("", "", "", "", "", pois);
        }
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            if (address.getFeatureName() == null || !address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            float[] distance = new float[1];
            android.location.Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                    address.getLatitude(), address.getLongitude(), distance);
            if (distance[0] > query.getRadius()) {
                continue;
            }
            PoiItem poi = new PoiItem(String.valueOf(i), new LatLonPoint(address.getLatitude(), address.getLongitude()),
                    address.getFeatureName(), nonNull(address.getAddressLine(0)));
            poi.setDistance(Math.round(distance[0]));
            pois.add(poi);
        }
        Address first = addresses.get(0);
        return new RegeocodeAddress(nonNull(first.getAddressLine(0)), nonNull(first.getAdminArea()),
                nonNull(first.getLocality()), nonNull(first.getSubLocality()), "", pois);
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
