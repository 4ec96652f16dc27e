// Stand-in for the AMap location SDK (a device service): request settings of an AMapLocationClient.
package com.amap.api.location;

/**
 * Mode (which Android providers are read), interval between fixes and single-shot flag.
 */
public class AMapLocationClientOption {

    /**
     * Hight_Accuracy reads GPS then network, Device_Sensors only GPS, Battery_Saving only network.
     */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean onceLocation;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    /**
     * Milliseconds between fixes of a continuous request; values under 1000 count as 1000.
     */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = Math.max(1000, interval);
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
