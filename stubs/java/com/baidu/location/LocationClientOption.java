// Stand-in for the Baidu location SDK (a device service): request settings of a LocationClient.
package com.baidu.location;

/**
 * Mode and GPS switch decide which Android providers are read; scan span and single-shot flag
 * decide how often. Address, coordinate type and Wi-Fi cache settings are kept but change
 * nothing: no address lookup or coordinate conversion is made.
 */
public class LocationClientOption {

    /**
     * Hight_Accuracy reads GPS then network, Device_Sensors only GPS, Battery_Saving only network.
     */
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private boolean openGps;
    private boolean needAddress;
    private String coorType = "gcj02";
    private int wifiCacheTimeOut;
    private int scanSpan;
    private boolean onceLocation;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    LocationMode getLocationMode() {
        return locationMode;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    boolean isOpenGps() {
        return openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setWifiCacheTimeOut(int wifiCacheTimeOut) {
        this.wifiCacheTimeOut = wifiCacheTimeOut;
    }

    /**
     * Milliseconds between fixes; under 1000 means a single fix.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    boolean isOnceLocation() {
        return onceLocation || scanSpan < 1000;
    }
}
