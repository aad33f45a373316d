package com.obdalix.api.enumeration;

/**
 * Reasons for sending NACK message.
 */
public enum NackReason {
	/**
	 * Declaration order fixes each constant's ordinal(), so reordering changes any value derived
	 * from it.
	 */
	NotReady,
	InvalidDigitalSignature,
	ConnectionNotAllowed,
	EODProcessed,
	Others
}
