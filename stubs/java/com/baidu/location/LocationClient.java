// Stand-in for the Baidu location SDK (a device service): reports the last known position of Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Location client. Each fix is what LocationManager.getLastKnownLocation returns for the GPS
 * provider (when the option opens GPS and the mode allows it) or else the network provider;
 * nothing is estimated. Without a known position listeners get type 62 (167 when permission is
 * missing). Results arrive on the main looper: once for a single-shot option, else every scan
 * span until stop.
 */
public class LocationClient {

    private static final int TYPE_NETWORK_LOCATION = 161;
    private static final int TYPE_CRITERIA_EXCEPTION = 62;
    private static final int TYPE_SERVER_ERROR = 167;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fixTask = new Runnable() {
        @Override
        public void run() {
            deliverFix();
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    /**
     * Starts (or restarts) locating; the first result is posted right away.
     */
    public void start() {
        handler.removeCallbacks(fixTask);
        started = true;
        handler.post(fixTask);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fixTask);
    }

    private void deliverFix() {
        if (!started) {
            return;
        }
        BDLocation location = readFix();
        // The next fix is planned before the listeners run, so a stop from a listener cancels it.
        if (option.isOnceLocation()) {
            started = false;
        } else {
            handler.postDelayed(fixTask, option.getScanSpan());
        }
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation readFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new BDLocation(TYPE_CRITERIA_EXCEPTION);
        }
        LocationClientOption.LocationMode mode = option.getLocationMode();
        boolean useGps = option.isOpenGps() && mode != LocationClientOption.LocationMode.Battery_Saving;
        boolean useNetwork = mode != LocationClientOption.LocationMode.Device_Sensors;
        boolean permissionDenied = false;
        if (useGps) {
            try {
                Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) {
                    return new BDLocation(gps, BDLocation.TypeGpsLocation);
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
                    return new BDLocation(network, TYPE_NETWORK_LOCATION);
                }
            } catch (SecurityException e) {
                permissionDenied = true;
            } catch (IllegalArgumentException e) {
                // no such provider on this device
            }
        }
        return new BDLocation(permissionDenied ? TYPE_SERVER_ERROR : TYPE_CRITERIA_EXCEPTION);
    }
}
