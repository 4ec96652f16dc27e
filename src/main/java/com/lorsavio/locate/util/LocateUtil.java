package com.lorsavio.locate.util;

import com.lorsavio.utils.NumberUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Helpers for lists of located rows.
 */
public class LocateUtil {

    /**
     * Sorts rows in place, nearest first, by the numeric value under distanceKey (e.g. metres
     * worked out by GeoDistanceUtil). Equal values, or a NaN on either side, compare as 0, so those
     * rows keep their order.
     */
    public static void sortByDistance(List<Map<String, String>> rows, final String distanceKey) {
        if (rows == null) {
            return;
        }
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> first, Map<String, String> second) {
                double firstDistance = NumberUtil.parseDouble(first.get(distanceKey));
                double secondDistance = NumberUtil.parseDouble(second.get(distanceKey));
                int i = 0;
                if (firstDistance > secondDistance) {
                    i = 1;
                } else if (firstDistance < secondDistance) {
                    i = -1;
                }
                return i;
            }
        });
    }
}
