// Stand-in for the AMap location SDK (a device service): reports the last known position of Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Location client. Each fix is what LocationManager.getLastKnownLocation returns for the GPS or
 * network provider (as the option's mode allows, GPS first); nothing is estimated. Its address is
 * the first one android.location.Geocoder gives for it, as AMap adds the address by default. Without a
 * known position the listener gets an error result (code 13; 12 when permission is missing).
 * Results arrive on the looper of the thread that created the client (the main looper if it has
 * none): once for a single-shot option, else every interval until stopLocation.
 */
public class AMapLocationClient {

    private static final int LOCATION_TYPE_CELL = 6;
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 13;

    private final Context context;
    private final Handler handler;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable fixTask = new Runnable() {
        @Override
        public void run() {
            deliverFix();
        }
    };

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    /**
     * Starts (or restarts) the request; the first result is posted right away.
     */
    public void startLocation() {
        handler.removeCallbacks(fixTask);
        started = true;
        handler.post(fixTask);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(fixTask);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliverFix() {
        if (!started) {
            return;
        }
        AMapLocation location = readFix();
        if (location.getErrorCode() == 0) {
            describe(location);
        }
        // The next fix is planned before the listener runs, so a stopLocation from the listener
        // cancels it.
        if (option.isOnceLocation()) {
            started = false;
        } else {
            handler.postDelayed(fixTask, option.getInterval());
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @SuppressWarnings("deprecation")
    private void describe(AMapLocation location) {
        if (!android.location.Geocoder.isPresent()) {
            return;
        }
        try {
            java.util.List<android.location.Address> found = new android.location.Geocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                location.describe(found.get(0));
            }
        } catch (java.io.IOException e) {
            // no address: the fix keeps empty address fields
        }
    }

    private AMapLocation readFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new AMapLocation("lbs", ERROR_NO_FIX, "no location service");
        }
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        boolean useGps = mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving;
        boolean useNetwork = mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors;
        boolean permissionDenied = false;
        if (useGps) {
            try {
                Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) {
                    return new AMapLocation(gps, AMapLocation.LOCATION_TYPE_GPS);
                }
            } catch (SecurityException e) {
                permissionDenied = true;
            } catch (IllegalArgumentException e) {
                // no such provider on this device
            }
        }
        if (useNetwork) {
            try {
                Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (network != null) {
                    return new AMapLocation(network, LOCATION_TYPE_CELL);
                }
            } catch (SecurityException e) {
                permissionDenied = true;
            } catch (IllegalArgumentException e) {
                // no such provider on this device
            }
        }
        if (permissionDenied) {
            return new AMapLocation("lbs", ERROR_NO_PERMISSION, "no location permission");
        }
        return new AMapLocation("lbs", ERROR_NO_FIX, "no known position from the "
                + (useGps && useNetwork ? "gps or network" : useGps ? "gps" : "network") + " provider");
    }
}
