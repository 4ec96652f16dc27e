// Stand-in for the Baidu location SDK (a device service): one fix, taken from what Android's LocationManager holds.
package com.baidu.location;

import android.location.Location;

/**
 * A location result. A successful fix (type 61 GPS or 161 network) carries the coordinates,
 * accuracy radius and speed of the provider's Location; address fields are null because no
 * address lookup is made. A failed fix has coordinates 0 and an error type (62 no position,
 * 167 location permission missing).
 */
public class BDLocation {

    public static final int TypeGpsLocation = 61;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float speed;

    BDLocation(Location source, int locType) {
        this.locType = locType;
        this.latitude = source.getLatitude();
        this.longitude = source.getLongitude();
        this.radius = source.getAccuracy();
        // Baidu reports speed in km/h; Android in m/s.
        this.speed = source.getSpeed() * 3.6f;
    }

    BDLocation(int errorType) {
        this.locType = errorType;
        this.latitude = 0;
        this.longitude = 0;
        this.radius = 0;
        this.speed = 0;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public String getAddrStr() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }
}
