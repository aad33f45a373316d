package com.obdalix.api.message;

/**
 * API message types. The ordinal is the value carried in the header, so the order is fixed.
 */
public enum MessageType {
	Registration,
	Acknowledge,
	NegativeAcknowledge,
	HeartBeat,
	Transaction
}
