/*
 * Holds an immutable latitude and longitude pair that BoundingBox and GeoHash use for corners,
 * centres and containment tests.
 */
package com.lorsavio.locate.geohash;

import java.io.Serializable;

/**
 * A point on the WGS84 ellipsoid, latitude and longitude in degrees.
 */
public class WGS84Point implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;

    public WGS84Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Prints Java's default double text inside parentheses, for example (39.9,116.4).
        return "(" + latitude + "," + longitude + ")";
    }
}
