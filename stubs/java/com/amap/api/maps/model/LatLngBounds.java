// Stand-in for the AMap 3D map SDK (a native map renderer): a rectangle of latitudes and longitudes.
package com.amap.api.maps.model;

/**
 * The box between a south-west and a north-east corner. A box whose west edge lies east of its
 * east edge crosses the 180th meridian.
 */
public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point == null) {
            return false;
        }
        boolean latIn = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean lngIn;
        if (southwest.longitude <= northeast.longitude) {
            lngIn = southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        } else {
            lngIn = southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        }
        return latIn && lngIn;
    }

    /**
     * Grows the smallest box holding every included point.
     */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            if (point != null) {
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
