package com.obdalix.library;

/**
 * String helpers for the fixed-width fields of the API messages.
 */
public class StringManipulationLibrary {

	/**
	 * Pads with spaces on the right to the given size. A null value counts as "".
	 */
	public static String padRight(String value, int size) {
		return padRight(value, size, " ");
	}

	/**
	 * Pads with padChar on the right to the given size. A longer value is returned as it is.
	 */
	public static String padRight(String value, int size, String padChar) {
		StringBuilder returnValue = new StringBuilder(value == null ? "" : value);
		while (returnValue.length() < size) {
			returnValue.append(padChar);
		}
		return returnValue.toString();
	}
}
