package com.obdalix.pi.shared;

import com.obdalix.pi.message.shared.MessageValues;

import java.util.HashMap;
import java.util.Map;

/**
 * Common values of the PI messages.
 */
public class PISharedValues {

	/** Membership ID of the bank, the participant code (12 characters). */
	public static String membershipId = "";

	/** The PI's counterpart. */
	public static String p_Destination = "HUB";

	public static String channel = MessageValues.piChannel;

	public static Integer maxNumberOfRecordsAllowedInRepeatingBlock = 100;

	/** Last MRN sequence given out, per code. */
	public static Map<String, Long> currentMRN = new HashMap<>();
}
