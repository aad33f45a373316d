package com.obdalix.participantinterface.FIX;

public class FIXMessageFormatter {

	/**
	 * Not final, so reassigning it changes later SendingTime values.
	 */
	public static String fixMessageDateTimeFormat = "yyyyMMdd-HH:mm:ss.SSS";
}
