/*
 * Swaps the byte order of an int, e.g. 0x01020304 becomes 0x04030201.
 */
package com.obdalix.library;

/**
 * Byte order conversions.
 */
public class EndianLibrary {

	public static int convertLittleEndianToBigEndian(int value) {
		return Integer.reverseBytes(value);
	}
}
