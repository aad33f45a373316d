package com.obdalix.pi.message.enumeration;

/**
 * 
 * This enum stores the source type.
 *
 */
public enum SourceType {

	/**
	 * This is passed to header validation, where the reference number check depends on the sender.
	 */
	API,
	CBS,
	PI

}
