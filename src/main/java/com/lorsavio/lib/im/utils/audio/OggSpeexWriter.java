/*
 * Writes Speex packets into an Ogg stream. The caller opens a file, writes the two header pages,
 * adds packets, then closes. writeHeaders puts the Speex header and the comment on one page each.
 * writePacket collects packets into a shared page buffer and segment table, and flushPage turns
 * that buffer into one checksummed Ogg page. All pages share one random stream serial and a
 * running page sequence number; configure must run before writeHeaders, because the Speex header
 * is built from the stored settings.
 */
package com.lorsavio.lib.im.utils.audio;

import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Ogg压缩写入器
 */
public class OggSpeexWriter extends OggPages {
	private int sampleRate;
	private int channels;
	private int bandMode;
	private boolean vbr;
	/**
	 * Chosen at random in the constructor and stamped on every page, so readers treat all pages as
	 * one logical stream.
	 */
	private int streamSerial;
	private int pageSequence;
	private OutputStream output;

	/**
	 * Running sample count up to the last buffered packet; each flushed page carries the value
	 * reached at that point.
	 */
	private long granulePosition;
	private byte[] pageBuffer;
	private int pageBufferLength;

	/**
	 * One lacing byte per buffered packet, holding that packet's length; 255 entries is the Ogg
	 * limit for one page.
	 */
	private byte[] segmentTable;
	private int segmentCount;
	private int packetCount;
	private int framesPerPacket;

	public OggSpeexWriter(int bandMode, int sampleRate, int channels, int framesPerPacket, boolean vbr) {
		this();
		configure(bandMode, sampleRate, channels, framesPerPacket, vbr);
	}

	public OggSpeexWriter() {
		super();
		if (this.streamSerial == 0) {
			this.streamSerial = new Random().nextInt();
		}

		pageBuffer = new byte[65565];
		pageBufferLength = 0;

		segmentTable = new byte[255];
		segmentCount = 0;

		pageSequence = 0;
		packetCount = 0;

		granulePosition = 0;

	}

	private void flushPage(boolean eos) throws IOException {
		int type = 0;
		if (eos) {
			// Header type 4 is the Ogg end-of-stream flag.
			type |= 4;
		}
		byte[] tableToCalc = buildPage(type, granulePosition, streamSerial, pageSequence++, packetCount, segmentTable);
		// The CRC covers the page header first, then the payload; the result goes into header
		// bytes 22 to 25, where Ogg keeps the page checksum.
		int checksum = OggCrc.update(0, tableToCalc, 0, tableToCalc.length);
		checksum = OggCrc.update(checksum, pageBuffer, 0, pageBufferLength);
		setChecksum(tableToCalc, 22, checksum);
		this.output.write(tableToCalc);
		this.output.write(pageBuffer, 0, pageBufferLength);
		// Resetting the counts makes the next page start empty.
		this.pageBufferLength = 0;
		this.segmentCount = 0;
		this.packetCount = 0;
	}

	private void configure(int bandMode, int sampleRate, int channels, int framesPerPacket, boolean vbr) {
		this.bandMode = bandMode;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.framesPerPacket = framesPerPacket;
		this.vbr = vbr;
	}

	public void close() throws IOException {
		// Writes a final page even when no packets are pending, so the stream always ends with an
		// end-of-stream page.
		flushPage(true);
		this.output.close();
	}

	public void openFile(File file) throws IOException {
		// Removes any existing file first, so the stream starts at byte zero.
		file.delete();
		this.output = new FileOutputStream(file);
	}

	public void openPath(String filePath) throws IOException {
		openFile(new File(filePath));
	}

	public void writeHeaders(String comment) throws IOException {
		int checksum = 0;
		byte[] speex = buildSpeexHeader(this.sampleRate, this.bandMode, this.channels, this.vbr, this.framesPerPacket);
		// Type 2 marks the beginning of the stream. This page holds one packet, so its segment
		// table is a single length byte, and the header must be shorter than 256 bytes.
		byte[] tableToCalc = buildPage(2, 0, this.streamSerial, this.pageSequence++, 1, new byte[]{(byte) speex.length});
		checksum = OggCrc.update(checksum, tableToCalc, 0, tableToCalc.length);
		checksum = OggCrc.update(checksum, speex, 0, speex.length);
		setChecksum(tableToCalc, 22, checksum);
		this.output.write(tableToCalc);
		this.output.write(speex);
		checksum = 0;
		speex = buildComment(comment);
		tableToCalc = buildPage(0, 0, this.streamSerial, this.pageSequence++, 1, new byte[]{(byte) speex.length});
		checksum = OggCrc.update(checksum, tableToCalc, 0, tableToCalc.length);
		checksum = OggCrc.update(checksum, speex, 0, speex.length);
		setChecksum(tableToCalc, 22, checksum);
		this.output.write(tableToCalc);
		this.output.write(speex);
	}

	public void writePacket(byte[] data, int offset, int len) throws IOException {
		DebugLog.logInfo("OggSpeexWriter","**************************data="+data.toString()+" len="+len);
		if (len > 0) {
			// Flushing before the add caps a page at 251 packets, which fits the 255-entry segment
			// table.
			if (this.packetCount > 250) {
				flushPage(false);
			}
			System.arraycopy(data, offset, this.pageBuffer, this.pageBufferLength, len);
			this.pageBufferLength += len;
			byte[] bArr = this.segmentTable;
			int i = this.segmentCount;
			this.segmentCount = i + 1;
			bArr[i] = (byte) len;
			this.packetCount++;
			// Samples per frame are 640 for band mode 2, 320 for mode 1 and 160 otherwise; for
			// example, mode 1 with 2 frames per packet adds 640.
			this.granulePosition += (long) (this.framesPerPacket * (this.bandMode == 2 ? 640 : this.bandMode == 1 ? 320 : 160));
		}
	}
}
