// Plain stand-in for the AMap route search service (a remote service): no route can be computed offline, so every search reports a network error to the listener.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Route planning needs AMap's servers. calculateDriveRouteAsyn answers on the main thread, after
 * the call returns, with onDriveRouteSearched(null, AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION).
 */
public class RouteSearch {

    public static final int DrivingDefault = 0;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    /**
     * The start and end of a route.
     */
    public static class FromAndTo {

        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * A driving route request: start and end, driving mode, points to pass, areas and a road to
     * avoid (each may be null or empty).
     */
    public static class DriveRouteQuery {

        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidPolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDriveRouteSearched(null, AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION);
                }
            }
        });
    }
}
