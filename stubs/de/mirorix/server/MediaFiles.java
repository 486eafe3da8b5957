/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file makes the binary answers: map tiles, images and icons as plain
 * PNGs of one colour derived from the request path (so neighbouring tiles and different images
 * differ), audio guides as a short silent WAV and videos as a one-frame MP4.
 */
package de.mirorix.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the bytes of generated media files by hand (PNG chunks with Deflater and CRC32).
 */
final class MediaFiles {

	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	private MediaFiles() {
	}

	/**
	 * @return a width x height PNG filled with one colour, e.g. 0x7fa05a
	 */
	static byte[] png(int width, int height, int rgb) {
		// raw image data: each row starts with filter type 0 (none), then RGB triples
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int y = 0; y < height; y++) {
			deflater.setInput(row);
			while (!deflater.needsInput()) {
				compressed.write(buffer, 0, deflater.deflate(buffer));
			}
		}
		deflater.finish();
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		header.write(8); // bit depth
		header.write(2); // colour type RGB
		header.write(0); // compression
		header.write(0); // filter
		header.write(0); // no interlace

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", compressed.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * A light, map-like colour for a path: the same path always gives the same colour.
	 */
	static int colourOf(String path) {
		int hash = path.hashCode();
		int r = 150 + ((hash >>> 16) & 0xff) % 90;
		int g = 170 + ((hash >>> 8) & 0xff) % 80;
		int b = 120 + (hash & 0xff) % 100;
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * @return one second of silence as 8 kHz, 8 bit mono PCM WAV
	 */
	static byte[] silentWav() {
		int samples = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
		writeIntLE(out, 36 + samples);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
		writeIntLE(out, 16); // size of the fmt chunk
		writeShortLE(out, 1); // PCM
		writeShortLE(out, 1); // mono
		writeIntLE(out, 8000); // sample rate
		writeIntLE(out, 8000); // byte rate
		writeShortLE(out, 1); // block align
		writeShortLE(out, 8); // bits per sample
		out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
		writeIntLE(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write(128); // 8 bit PCM silence
		}
		return out.toByteArray();
	}

	/**
	 * @return one second of 16 x 16 video as MP4: H.264 baseline, one frame of one colour whose
	 *         only macroblock is stored uncompressed (I_PCM)
	 */
	static byte[] mp4Video() {
		byte[] sps = nal(0x67, new Bits().u(66, 8).u(0xc0, 8).u(10, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1).ue(0).ue(0)
				.u(1, 1).u(1, 1).u(0, 1).u(0, 1).trailing());
		// the se(v) fields of value 0 are written as ue(0), the same bit
		byte[] pps = nal(0x68, new Bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2).ue(0).ue(0)
				.ue(0).u(0, 1).u(0, 1).u(0, 1).trailing());
		// IDR slice header, then the macroblock: mb_type 25 (I_PCM), 256 Y, 64 Cb and 64 Cr samples
		Bits slice = new Bits().ue(0).ue(7).ue(0).u(0, 4).ue(0).u(0, 1).u(0, 1).ue(0).ue(25).align();
		for (int i = 0; i < 384; i++) {
			slice.u(i < 256 ? 0x8c : i < 320 ? 0x70 : 0x68, 8);
		}
		byte[] frame = nal(0x65, slice.trailing());
		byte[] sample = new Bits().u(frame.length, 32).bytes(frame);

		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII),
				new Bits().u(512, 32).bytes("isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII)));
		byte[] matrix = new Bits().u(0x10000, 32).u(0, 32).u(0, 32).u(0, 32).u(0x10000, 32).u(0, 32).u(0, 32).u(0, 32)
				.u(0x40000000, 32).bytes();
		byte[] mvhd = box("mvhd", new Bits().u(0, 32).u(0, 32).u(0, 32).u(1000, 32).u(1000, 32).u(0x10000, 32)
				.u(0x100, 16).u(0, 16).u(0, 32).u(0, 32).bytes(matrix), new byte[24], new Bits().u(2, 32).bytes());
		byte[] tkhd = box("tkhd", new Bits().u(3, 32).u(0, 32).u(0, 32).u(1, 32).u(0, 32).u(1000, 32).u(0, 32).u(0, 32)
				.u(0, 16).u(0, 16).u(0, 16).u(0, 16).bytes(matrix), new Bits().u(16 << 16, 32).u(16 << 16, 32).bytes());
		byte[] mdhd = box("mdhd", new Bits().u(0, 32).u(0, 32).u(0, 32).u(1000, 32).u(1000, 32).u(0x55c4, 16).u(0, 16)
				.bytes());
		byte[] hdlr = box("hdlr", new Bits().u(0, 32).u(0, 32).bytes("vide".getBytes(StandardCharsets.US_ASCII)),
				new byte[12], "Video\0".getBytes(StandardCharsets.US_ASCII));
		byte[] dinf = box("dinf", box("dref", new Bits().u(0, 32).u(1, 32).bytes(box("url ", new Bits().u(1, 32)
				.bytes()))));
		byte[] avcC = box("avcC", new Bits().u(1, 8).u(66, 8).u(0xc0, 8).u(10, 8).u(0xff, 8).u(0xe1, 8)
				.u(sps.length, 16).bytes(sps), new Bits().u(1, 8).u(pps.length, 16).bytes(pps));
		byte[] avc1 = box("avc1", new byte[6], new Bits().u(1, 16).u(0, 16).u(0, 16).u(0, 32).u(0, 32).u(0, 32)
				.u(16, 16).u(16, 16).u(0x480000, 32).u(0x480000, 32).u(0, 32).u(1, 16).bytes(new byte[32]),
				new Bits().u(0x18, 16).u(0xffff, 16).bytes(avcC));
		byte[] stbl = box("stbl", box("stsd", new Bits().u(0, 32).u(1, 32).bytes(avc1)),
				box("stts", new Bits().u(0, 32).u(1, 32).u(1, 32).u(1000, 32).bytes()),
				box("stsc", new Bits().u(0, 32).u(1, 32).u(1, 32).u(1, 32).u(1, 32).bytes()),
				box("stsz", new Bits().u(0, 32).u(0, 32).u(1, 32).u(sample.length, 32).bytes()),
				// the sample starts right after the headers of ftyp and mdat
				box("stco", new Bits().u(0, 32).u(1, 32).u(ftyp.length + 8, 32).bytes()));
		byte[] minf = box("minf", box("vmhd", new Bits().u(1, 32).u(0, 32).u(0, 32).bytes()), dinf, stbl);
		byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
		return new Bits().bytes(ftyp, box("mdat", sample), moov);
	}

	/** an MP4 box: size, type and contents */
	private static byte[] box(String type, byte[]... contents) {
		byte[] content = new Bits().bytes(contents);
		return new Bits().u(8 + content.length, 32).bytes(type.getBytes(StandardCharsets.US_ASCII), content);
	}

	/** a NAL unit of an H.264 stream: its header byte, then the RBSP with emulation prevention */
	private static byte[] nal(int header, byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros == 2 && (b & 0xff) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/** bits written most significant first: fixed-length fields and Exp-Golomb codes (ue) */
	private static final class Bits {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private int mByte;
		private int mCount;

		Bits u(int value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				mByte = (mByte << 1) | ((value >>> i) & 1);
				if (++mCount == 8) {
					mOut.write(mByte);
					mByte = 0;
					mCount = 0;
				}
			}
			return this;
		}

		Bits ue(int value) {
			int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(0, bits - 1).u(value + 1, bits);
		}

		Bits align() {
			while (mCount != 0) {
				u(0, 1);
			}
			return this;
		}

		/** the stop bit and the alignment that end an RBSP */
		byte[] trailing() {
			return u(1, 1).align().bytes();
		}

		/** the bits so far, followed by these bytes */
		byte[] bytes(byte[]... more) {
			for (byte[] part : more) {
				mOut.write(part, 0, part.length);
			}
			return mOut.toByteArray();
		}
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(typeBytes, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	private static void writeIntLE(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >>> 8);
		out.write(value >>> 16);
		out.write(value >>> 24);
	}

	private static void writeShortLE(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >>> 8);
	}
}
