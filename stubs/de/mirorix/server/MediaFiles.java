/*
 * Replacement for the content, routing, community, tile and image servers the app calls, which
 * can't be reached here. This file makes the binary answers: map tiles, images and icons as plain
 * PNGs of one colour derived from the request path (so neighbouring tiles and different images
 * differ), and audio guides as a short silent WAV.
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
