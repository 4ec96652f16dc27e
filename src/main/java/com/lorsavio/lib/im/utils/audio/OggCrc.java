package com.lorsavio.lib.im.utils.audio;

/**
 * Ogg页校验: the CRC-32 an Ogg page carries (RFC 3533: polynomial 0x04C11DB7, not reflected,
 * initial value 0, no final xor), computed over the page header with its checksum field zeroed and
 * then over the page body.
 */
public class OggCrc {

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                if ((r & 0x80000000) != 0) {
                    r = (r << 1) ^ 0x04C11DB7;
                } else {
                    r <<= 1;
                }
            }
            TABLE[i] = r;
        }
    }

    private OggCrc() {
    }

    /**
     * Continues crc over data[offset, offset + length). Start with 0 and chain the calls, e.g.
     * update(update(0, header, 0, header.length), body, 0, body.length).
     */
    public static int update(int crc, byte[] data, int offset, int length) {
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            crc = (crc << 8) ^ TABLE[((crc >>> 24) & 0xFF) ^ (data[i] & 0xFF)];
        }
        return crc;
    }
}
