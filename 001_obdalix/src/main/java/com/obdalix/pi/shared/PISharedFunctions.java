package com.obdalix.pi.shared;

import com.obdalix.library.StringManipulationLibrary;
import com.obdalix.pi.message.enumeration.PIMessageTypes;
import com.obdalix.pi.message.shared.MessageValues;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Common functions of the PI messages.
 */
public class PISharedFunctions {

	/**
	 * Strict parse: the whole value must match the format and name a real date, or null is
	 * returned.
	 */
	public static Date parseAndGetDateFromGivenStringAndFormat(String value, String format) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date returnValue = dateFormat.parse(value, position);
		return position.getIndex() == value.length() ? returnValue : null;
	}

	/**
	 * The current date and time in the given format.
	 */
	public static String getDateStringInGivenFormat(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String padLeft(String value, int size, String padChar) {
		StringBuilder returnValue = new StringBuilder();
		String content = value == null ? "" : value;
		for (int i = content.length(); i < size; i++) {
			returnValue.append(padChar);
		}
		return returnValue.append(content).toString();
	}

	public static String padRight(String value, int size, String padChar) {
		return StringManipulationLibrary.padRight(value, size, padChar);
	}

	/**
	 * True for a non-empty value of digits only.
	 */
	public static Boolean isNumericValue(String value) {
		return value != null && value.matches("[0-9]+");
	}

	public static Boolean isValidChannelType(String value) {
		return MessageValues.piChannel.equals(value);
	}

	public static Boolean isValidMessageType(String value) {
		return Arrays.stream(PIMessageTypes.values()).anyMatch(type -> type.toString().equals(value));
	}
}
