/*
 * Finds the largest GeoHash bit precision whose cell is at least as large as a bounding box in
 * both latitude and longitude. It looks up cell sizes for 0 to 63 bits, which the static block
 * computes once through the two size functions.
 */
package com.lorsavio.locate.geohash.precision;

import com.lorsavio.locate.geohash.BoundingBox;

/**
 * Helper class to calculate the precision of a GeoHash based on a
 * {@link BoundingBox}
 * 
 */
public class GeoHashPrecision {
    private static final double[] latitudeSizes = new double[64];
    private static final double[] longitudeSizes = new double[64];

    static {
        for (int bitPrecision = 0; bitPrecision < 64; bitPrecision++) {
            latitudeSizes[bitPrecision] = latitudeSizeAt(bitPrecision);
            longitudeSizes[bitPrecision] = longitudeSizeAt(bitPrecision);

        }
    }

    protected final static double latitudeSizeAt(int bitPrecision) {
        // Integer division gives latitude the lower half of the bits, e.g. 5 bits → 180 / 2^2 =
        // 45.
        return 180.0 / Math.pow(2, (bitPrecision / 2));
    }

    protected final static double longitudeSizeAt(int bitPrecision) {
        final int base = 2;
        // Longitude takes the extra bit at odd precisions, e.g. 5 bits → 360 / 2^3 = 45.
        return 360.0 / Math.pow(base, ((1 + bitPrecision) / 2));
    }

    public final static int precisionFor(BoundingBox bbox) {
        final double bboxLatSize = bbox.getLatitudeSize();
        final double bboxLonSize = bbox.getLongitudeSize();

        int bitPrecision = 63;
        // Steps down from 63 until both cell sizes cover the box, e.g. a 40×40 box fails at 6 bits
        // (latitude 22.5) and stops at 5 (45×45); 0 is returned even if the box is still too big.
        while (latitudeSizes[bitPrecision] < bboxLatSize || longitudeSizes[bitPrecision] < bboxLonSize) {
            if (!(bitPrecision > 0))
                break;
            bitPrecision--;
        }
        return bitPrecision;
    }

}
