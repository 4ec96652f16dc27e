/*
 * Computes great-circle distances between latitude/longitude pairs and screens coordinates before
 * they are used. distanceOf and distanceFromStrings pass points to calcDistance, which maps each
 * point to a unit vector, measures the chord between them and converts it to an arc length. If any
 * coordinate is exactly zero, a sentinel is returned instead. The validity checks treat a
 * coordinate of 10 or less as unset, and isNeighbor tests whether a point falls in a geohash cell
 * or in the cells around it. All methods are static and share no state.
 */
package com.lorsavio.locate.util;

import android.text.TextUtils;

import com.amap.api.location.DPoint;
import com.lorsavio.locate.geohash.GeoHash;
import com.lorsavio.locate.geohash.WGS84Point;
import com.lorsavio.utils.NumberUtil;

public class GeoDistanceUtil {
    /**
     * Precondition: both points are non-null and in degrees. Worked example: identical points give
     * a chord of 0 and a distance of 0. Antipodal points give a chord of 2, and asin(1) = π/2, so
     * the result is about 2.0015E7 meters.
     */
    private static double calcDistance(DPoint from, DPoint to) {
        double fromLon = from.getLongitude();
        double fromLat = from.getLatitude();
        double toLon = to.getLongitude();
        double toLat = to.getLatitude();
        // Converts degrees to radians (multiply by π/180), because Math.sin and Math.cos take
        // radians.
        double fromLonRad = fromLon * 0.01745329251994329;
        double fromLatRad = fromLat * 0.01745329251994329;
        double toLonRad = toLon * 0.01745329251994329;
        double toLatRad = toLat * 0.01745329251994329;
        double sinFromLon = Math.sin(fromLonRad);
        double sinFromLat = Math.sin(fromLatRad);
        double cosFromLon = Math.cos(fromLonRad);
        double cosFromLat = Math.cos(fromLatRad);
        double sinToLon = Math.sin(toLonRad);
        double sinToLat = Math.sin(toLatRad);
        double cosToLon = Math.cos(toLonRad);
        double cosToLat = Math.cos(toLatRad);
        double[] fromVec = new double[3];
        double[] toVec = new double[3];
        // Each point becomes the unit vector (cos lat·cos lon, cos lat·sin lon, sin lat), so the
        // chord between the two vectors always lies in [0, 2].
        fromVec[0] = cosFromLon * cosFromLat;
        fromVec[1] = cosFromLat * sinFromLon;
        fromVec[2] = sinFromLat;
        toVec[0] = cosToLon * cosToLat;
        toVec[1] = cosToLat * sinToLon;
        toVec[2] = sinToLat;
        // 单位球上两点的弦长，换算为大圆距离（米）
        double distance = Math.sqrt((fromVec[0] - toVec[0]) * (fromVec[0] - toVec[0]) + (fromVec[1] - toVec[1]) * (fromVec[1] - toVec[1]) + (fromVec[2] - toVec[2]) * (fromVec[2] - toVec[2]));
        // For a chord c on a unit sphere the central angle is 2·asin(c/2), so the factor on the
        // next line acts as twice the sphere's radius in meters.
        double asin = Math.asin(distance / 2.0);
        return asin * 1.27420015798544E07;
    }
    
    public static double distanceOf(double lat1, double lon1, double lat2, double lon2) {
        // Sentinel returned when any coordinate is exactly 0, which is treated as unset, or when
        // the calculation throws. For example, distanceOf(0, 120, 30, 120) returns 2147483647.0
        // without computing anything.
        double distance = 2147483647.0;
        if (0.0 != lat1 && 0.0 != lon1 && 0.0 != lat2 && 0.0 != lon2)
            try {
                distance = GeoDistanceUtil.calcDistance(new DPoint(lat1, lon1), new DPoint(lat2, lon2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return distance;
    }
    
    /**
     * Each string goes through NumberUtil.parseDouble, and the parsed values then face
     * distanceOf's zero check and sentinel.
     */
    public static double distanceFromStrings(String lat1, String lon1, String lat2, String lon2) {
        double lat1Value = NumberUtil.parseDouble(lat1);
        double lon1Value = NumberUtil.parseDouble(lon1);
        double lat2Value = NumberUtil.parseDouble(lat2);
        return GeoDistanceUtil.distanceOf(lat1Value, lon1Value, lat2Value, NumberUtil.parseDouble(lon2));
    }
    
    public static boolean isLocationInvalid(double lat, double lon, String geohash) {
        // A location is invalid when either coordinate is 10 or less, or when the geohash is null
        // or empty; for example, lat 5.0 gives true. Negative coordinates therefore always count
        // as invalid.
        return lat <= 10.0 || lon <= 10.0 || TextUtils.isEmpty(geohash);
    }
    
    public static boolean isLocationInvalid(String lat, String lon, String geohash) {
        // The geohash is checked first, so an empty one short-circuits before any parsing happens.
        return TextUtils.isEmpty(geohash) || GeoDistanceUtil.isLocationInvalid(NumberUtil.parseDouble(lat), NumberUtil.parseDouble(lon), geohash);
    }
    
    /**
     * Returns true when the point lies inside the given geohash cell or inside any cell that
     * getAdjacent returns for it. Any exception, such as one from a malformed geohash string, is
     * printed and the result stays false.
     */
    public static boolean isNeighbor(double lat, double lon, String geohash) {
        boolean result = false;
        try {
            WGS84Point point = new WGS84Point(lat, lon);
            GeoHash hash = GeoHash.fromGeohashString(geohash);
            // 统计当前格子及相邻格子中不包含该点的个数
            int missCount = (hash.contains(point)) ? 0 : 1;
            GeoHash[] adjacent = hash.getAdjacent();
            int count = adjacent.length;
            int index = 0;
            while(true) {
                if (index >= count) {
                    // Only a miss count of exactly 9 gives false. With eight adjacent cells, that
                    // means the center and every neighbour missed: 1 center miss plus 8 neighbour
                    // misses.
                    result = (9 != missCount) ? true : result;
                    break;
                } else {
                    int previous = missCount;
                    missCount = (adjacent[index].contains(point)) ? previous : previous + 1;
                    index = index + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean isNeighbor(String lat, String lon, String geohash) {
        return GeoDistanceUtil.isNeighbor(NumberUtil.parseDouble(lat), NumberUtil.parseDouble(lon), geohash);
    }
    
    /**
     * Uses the same 10-degree threshold as isLocationInvalid but needs no geohash; for example,
     * "31.2" and "121.5" give true.
     */
    public static boolean areCoordsValid(String lat, String lon) {
        double latValue = NumberUtil.parseDouble(lat);
        double lonValue = NumberUtil.parseDouble(lon);
        return latValue > 10.0 && lonValue > 10.0;
    }
    
    public static boolean areCoordsValid(double lat, double lon) {
        return lat > 10.0 && lon > 10.0;
    }
}
