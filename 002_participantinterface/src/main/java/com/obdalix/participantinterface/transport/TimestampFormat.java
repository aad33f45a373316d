package com.obdalix.participantinterface.transport;

public class TimestampFormat {
	
	/**
	 * Date and time are joined by a dash, with millisecond precision.
	 */
	public static String timestampPattern = "yyyyMMdd-HH:mm:ss.SSS";
}
