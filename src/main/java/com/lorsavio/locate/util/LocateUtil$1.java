package com.lorsavio.locate.util;

import com.lorsavio.utils.NumberUtil;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by ascending numeric value under distanceKey. Equal values, or a NaN on either side,
 * compare as 0.
 */
final class LocateUtil$1 implements Comparator<Map<String, String>> {
    final String distanceKey;
    
    LocateUtil$1(String distanceKey) {
        super();
        this.distanceKey = distanceKey;
    }
    
    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        double firstDistance = NumberUtil.parseDouble(first.get(this.distanceKey));
        double secondDistance = NumberUtil.parseDouble(second.get(this.distanceKey));
        int i = 0;
        if (firstDistance > secondDistance) {
            i = 1;
        } else if (firstDistance < secondDistance) {
            i = -1;
        }
        return i;
    }
}
