package com.obdalix.library;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between values and their byte form in the API messages. Strings are ISO-8859-1 and
 * integers big-endian.
 */
public class BinaryManipulationLibrary {

	public static byte[] getByteArrayFromString(String value) {
		return value.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The padding written by padRight is trimmed away.
	 */
	public static String getStringFromByteArray(byte[] value) {
		return new String(value, StandardCharsets.ISO_8859_1).trim();
	}

	/**
	 * The value right-padded with spaces and cut to exactly size bytes.
	 */
	public static byte[] getFixedByteArrayFromString(String value, int size) {
		return Arrays.copyOf(getByteArrayFromString(StringManipulationLibrary.padRight(value, size)), size);
	}

	/**
	 * Reads the next size bytes of the buffer as a trimmed string.
	 */
	public static String getStringFromByteBuffer(ByteBuffer buffer, int size) {
		byte[] value = new byte[size];
		buffer.get(value);
		return getStringFromByteArray(value);
	}
}
