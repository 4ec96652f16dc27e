package com.lorsavio.locate.geohash;

import java.io.Serializable;

/**
 * A latitude / longitude rectangle, such as the area of one geohash cell. Boxes do not cross the
 * 180th meridian.
 */
public class BoundingBox implements Serializable {
    private static final long serialVersionUID = 1L;

    private double minLat;
    private double maxLat;
    private double minLon;
    private double maxLon;

    public BoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
    }

    /**
     * A copy of that box.
     */
    public BoundingBox(BoundingBox that) {
        this(that.minLat, that.maxLat, that.minLon, that.maxLon);
    }

    /** North-west corner. */
    public WGS84Point getUpperLeft() {
        return new WGS84Point(maxLat, minLon);
    }

    /** South-east corner. */
    public WGS84Point getLowerRight() {
        return new WGS84Point(minLat, maxLon);
    }

    public WGS84Point getCenterPoint() {
        return new WGS84Point((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    /** Height in degrees. */
    public double getLatitudeSize() {
        return maxLat - minLat;
    }

    /** Width in degrees. */
    public double getLongitudeSize() {
        return maxLon - minLon;
    }

    /**
     * Edges count as inside.
     */
    public boolean contains(WGS84Point point) {
        return point.getLatitude() >= minLat && point.getLatitude() <= maxLat
                && point.getLongitude() >= minLon && point.getLongitude() <= maxLon;
    }

    /**
     * True when the two boxes overlap; boxes that only share an edge count as overlapping.
     */
    public boolean intersects(BoundingBox other) {
        return !(other.minLon > maxLon || other.maxLon < minLon || other.minLat > maxLat || other.maxLat < minLat);
    }

    /**
     * Grows this box to the smallest box that holds both boxes.
     */
    public void expandToInclude(BoundingBox other) {
        minLat = Math.min(minLat, other.minLat);
        maxLat = Math.max(maxLat, other.maxLat);
        minLon = Math.min(minLon, other.minLon);
        maxLon = Math.max(maxLon, other.maxLon);
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLon() {
        return maxLon;
    }

    @Override
    public String toString() {
        return getUpperLeft() + " -> " + getLowerRight();
    }
}
