package com.lorsavio.lib.im.utils.audio;

import java.io.UnsupportedEncodingException;

/**
 * Ogg封装基础: builds the byte blocks OggSpeexWriter writes: Ogg page headers (RFC 3533), the
 * Speex identification header and the Speex comment header, all little-endian. A page header holds
 * one lacing value per segment, taken from the segment table passed in; the checksum field is left
 * 0 for OggCrc and filled afterwards with setChecksum.
 */
public class OggPages {

    /**
     * Byte offset of the checksum field in a page header.
     */
    protected static final int CHECKSUM_OFFSET = 22;

    /**
     * Size of the Speex identification header.
     */
    private static final int SPEEX_HEADER_SIZE = 80;

    private static final String SPEEX_VERSION = "speex-1.2";

    /**
     * Page header: "OggS", version 0, headerType (2 = first page, 4 = last page), granule position,
     * stream serial, page sequence, checksum 0, segment count and the first segmentCount entries of
     * segmentTable.
     *
     * @throws IllegalArgumentException when segmentTable holds fewer than segmentCount entries
     */
    protected byte[] buildPage(int headerType, long granulePosition, int streamSerial, int pageSequence,
                               int segmentCount, byte[] segmentTable) {
        if (segmentCount < 0 || segmentCount > 255 || segmentTable == null || segmentTable.length < segmentCount) {
            throw new IllegalArgumentException("segment table holds fewer entries than " + segmentCount);
        }
        byte[] page = new byte[27 + segmentCount];
        page[0] = 'O';
        page[1] = 'g';
        page[2] = 'g';
        page[3] = 'S';
        page[4] = 0;
        page[5] = (byte) headerType;
        writeLong(page, 6, granulePosition);
        writeInt(page, 14, streamSerial);
        writeInt(page, 18, pageSequence);
        writeInt(page, CHECKSUM_OFFSET, 0);
        page[26] = (byte) segmentCount;
        System.arraycopy(segmentTable, 0, page, 27, segmentCount);
        return page;
    }

    /**
     * Writes checksum little-endian at offset (CHECKSUM_OFFSET for a page header).
     */
    protected void setChecksum(byte[] page, int offset, int checksum) {
        writeInt(page, offset, checksum);
    }

    /**
     * Speex identification header (80 bytes). mode is 0 narrow band (8 kHz), 1 wide band (16 kHz)
     * or 2 ultra-wide band (32 kHz); a frame holds 160, 320 or 640 samples accordingly.
     */
    protected byte[] buildSpeexHeader(int sampleRate, int mode, int channels, boolean vbr, int framesPerPacket) {
        byte[] header = new byte[SPEEX_HEADER_SIZE];
        writeAscii(header, 0, "Speex   ", 8);
        writeAscii(header, 8, SPEEX_VERSION, 20);
        writeInt(header, 28, 1);                        // speex_version_id
        writeInt(header, 32, SPEEX_HEADER_SIZE);        // header_size
        writeInt(header, 36, sampleRate);
        writeInt(header, 40, mode);
        writeInt(header, 44, 4);                        // mode_bitstream_version
        writeInt(header, 48, channels);
        writeInt(header, 52, -1);                       // bitrate: not given
        writeInt(header, 56, 160 << mode);              // frame_size
        writeInt(header, 60, vbr ? 1 : 0);
        writeInt(header, 64, framesPerPacket);
        writeInt(header, 68, 0);                        // extra_headers
        writeInt(header, 72, 0);                        // reserved1
        writeInt(header, 76, 0);                        // reserved2
        return header;
    }

    /**
     * Comment header: vendor string length, vendor string (comment, UTF-8) and an empty user
     * comment list. Its size is 8 plus the comment's byte length.
     */
    protected byte[] buildComment(String comment) {
        byte[] vendor;
        try {
            vendor = (comment == null ? "" : comment).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            vendor = new byte[0];
        }
        byte[] packet = new byte[8 + vendor.length];
        writeInt(packet, 0, vendor.length);
        System.arraycopy(vendor, 0, packet, 4, vendor.length);
        writeInt(packet, 4 + vendor.length, 0);
        return packet;
    }

    private static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >>> 8);
        buf[offset + 2] = (byte) (value >>> 16);
        buf[offset + 3] = (byte) (value >>> 24);
    }

    private static void writeLong(byte[] buf, int offset, long value) {
        writeInt(buf, offset, (int) value);
        writeInt(buf, offset + 4, (int) (value >>> 32));
    }

    private static void writeAscii(byte[] buf, int offset, String text, int fieldLength) {
        int n = Math.min(text.length(), fieldLength);
        for (int i = 0; i < n; i++) {
            buf[offset + i] = (byte) text.charAt(i);
        }
    }
}
