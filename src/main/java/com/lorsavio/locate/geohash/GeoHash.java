package com.lorsavio.locate.geohash;

import java.io.Serializable;

/**
 * A geohash cell: the bits of a point's position found by halving the world rectangle again and
 * again, alternating longitude (first) and latitude; each bit tells which half holds the point.
 * The bits are kept left-aligned in a long, so a cell's hash is a prefix of the hashes of every
 * smaller cell inside it. Five bits make one character of the base32 text form
 * ("0123456789bcdefghjkmnpqrstuvwxyz"), e.g. "wx4g0" around Beijing.
 */
public final class GeoHash implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int MAX_BIT_PRECISION = 64;
    private static final int MAX_CHARACTER_PRECISION = 12;
    private static final char[] BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz".toCharArray();
    private static final long FIRST_BIT = 0x8000000000000000L;

    /** The hash bits, left-aligned; the bits after significantBits are 0. */
    private final long bits;
    private final int significantBits;
    private final BoundingBox boundingBox;

    private GeoHash(long bits, int significantBits) {
        this.bits = bits;
        this.significantBits = significantBits;
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        for (int i = 0; i < significantBits; i++) {
            boolean upperHalf = (bits & (FIRST_BIT >>> i)) != 0;
            narrow(i % 2 == 0 ? lonRange : latRange, upperHalf);
        }
        this.boundingBox = new BoundingBox(latRange[0], latRange[1], lonRange[0], lonRange[1]);
    }

    private static void narrow(double[] range, boolean upperHalf) {
        double mid = (range[0] + range[1]) / 2;
        if (upperHalf) {
            range[0] = mid;
        } else {
            range[1] = mid;
        }
    }

    /**
     * The cell of numberOfBits bits (0 to 64) that holds the point.
     */
    public static GeoHash withBitPrecision(double latitude, double longitude, int numberOfBits) {
        if (numberOfBits < 0 || numberOfBits > MAX_BIT_PRECISION) {
            throw new IllegalArgumentException("A geohash has 0 to 64 bits: " + numberOfBits);
        }
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        long bits = 0;
        for (int i = 0; i < numberOfBits; i++) {
            double[] range = i % 2 == 0 ? lonRange : latRange;
            double value = i % 2 == 0 ? longitude : latitude;
            boolean upperHalf = value >= (range[0] + range[1]) / 2;
            if (upperHalf) {
                bits |= FIRST_BIT >>> i;
            }
            narrow(range, upperHalf);
        }
        return new GeoHash(bits, numberOfBits);
    }

    /**
     * The base32 text of the cell of numberOfCharacters characters (1 to 12) that holds the point.
     */
    public static String geoHashStringWithCharacterPrecision(double latitude, double longitude,
                                                             int numberOfCharacters) {
        if (numberOfCharacters < 1 || numberOfCharacters > MAX_CHARACTER_PRECISION) {
            throw new IllegalArgumentException("A geohash text has 1 to 12 characters: " + numberOfCharacters);
        }
        return withBitPrecision(latitude, longitude, numberOfCharacters * 5).toBase32();
    }

    /**
     * Parses base32 text (at most 12 characters, lower case).
     *
     * @throws IllegalArgumentException for a character outside the geohash alphabet
     */
    public static GeoHash fromGeohashString(String geohash) {
        if (geohash.length() > MAX_CHARACTER_PRECISION) {
            throw new IllegalArgumentException("A geohash text has at most 12 characters: " + geohash);
        }
        long bits = 0;
        for (int i = 0; i < geohash.length(); i++) {
            int value = decodeChar(geohash.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Not a geohash character: " + geohash.charAt(i));
            }
            for (int j = 0; j < 5; j++) {
                if ((value & (0x10 >>> j)) != 0) {
                    bits |= FIRST_BIT >>> (i * 5 + j);
                }
            }
        }
        return new GeoHash(bits, geohash.length() * 5);
    }

    private static int decodeChar(char c) {
        for (int i = 0; i < BASE32.length; i++) {
            if (BASE32[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The base32 text; only for hashes whose bit count is a multiple of 5.
     */
    public String toBase32() {
        if (significantBits % 5 != 0) {
            throw new IllegalStateException("Only a multiple of 5 bits has a base32 text: " + significantBits);
        }
        StringBuilder sb = new StringBuilder(significantBits / 5);
        for (int i = 0; i < significantBits / 5; i++) {
            int index = (int) ((bits >>> (59 - i * 5)) & 0x1f);
            sb.append(BASE32[index]);
        }
        return sb.toString();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public boolean contains(WGS84Point point) {
        return boundingBox.contains(point);
    }

    /**
     * True when this cell lies inside boundingHash's cell (the same cell included), i.e. when
     * boundingHash is a prefix of this hash.
     */
    public boolean within(GeoHash boundingHash) {
        return significantBits >= boundingHash.significantBits
                && (bits & mask(boundingHash.significantBits)) == boundingHash.bits;
    }

    private static long mask(int leadingBits) {
        return leadingBits == 0 ? 0L : -1L << (MAX_BIT_PRECISION - leadingBits);
    }

    /**
     * The 8 cells of the same size around this one: north, north-east, east, south-east, south,
     * south-west, west, north-west. Rows and columns wrap around the edges of the map.
     */
    public GeoHash[] getAdjacent() {
        int lonBitCount = (significantBits + 1) / 2;
        int latBitCount = significantBits / 2;
        long lonBits = 0;
        long latBits = 0;
        for (int i = 0; i < significantBits; i++) {
            long bit = (bits >>> (63 - i)) & 1;
            if (i % 2 == 0) {
                lonBits = (lonBits << 1) | bit;
            } else {
                latBits = (latBits << 1) | bit;
            }
        }
        return new GeoHash[]{
                shifted(latBits, lonBits, latBitCount, lonBitCount, 1, 0),
                shifted(latBits, lonBits, latBitCount, lonBitCount, 1, 1),
                shifted(latBits, lonBits, latBitCount, lonBitCount, 0, 1),
                shifted(latBits, lonBits, latBitCount, lonBitCount, -1, 1),
                shifted(latBits, lonBits, latBitCount, lonBitCount, -1, 0),
                shifted(latBits, lonBits, latBitCount, lonBitCount, -1, -1),
                shifted(latBits, lonBits, latBitCount, lonBitCount, 0, -1),
                shifted(latBits, lonBits, latBitCount, lonBitCount, 1, -1)
        };
    }

    /**
     * The cell latSteps rows north and lonSteps columns east of the cell given by its separate
     * latitude and longitude bits (right-aligned).
     */
    private GeoHash shifted(long latBits, long lonBits, int latBitCount, int lonBitCount, int latSteps,
                            int lonSteps) {
        long newLat = (latBits + latSteps) & lowBits(latBitCount);
        long newLon = (lonBits + lonSteps) & lowBits(lonBitCount);
        long result = 0;
        for (int i = 0; i < significantBits; i++) {
            long bit = i % 2 == 0
                    ? (newLon >>> (lonBitCount - 1 - i / 2)) & 1
                    : (newLat >>> (latBitCount - 1 - i / 2)) & 1;
            if (bit != 0) {
                result |= FIRST_BIT >>> i;
            }
        }
        return new GeoHash(result, significantBits);
    }

    private static long lowBits(int count) {
        return count == 0 ? 0L : (1L << count) - 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoHash)) {
            return false;
        }
        GeoHash other = (GeoHash) obj;
        return bits == other.bits && significantBits == other.significantBits;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(bits) + significantBits;
    }

    /**
     * The base32 text when the bit count allows it, else the bits; plus the cell's corners.
     */
    @Override
    public String toString() {
        String hash;
        if (significantBits % 5 == 0) {
            hash = toBase32();
        } else {
            StringBuilder sb = new StringBuilder(significantBits);
            for (int i = 0; i < significantBits; i++) {
                sb.append((bits & (FIRST_BIT >>> i)) != 0 ? '1' : '0');
            }
            hash = sb.toString();
        }
        return hash + " " + boundingBox;
    }
}
