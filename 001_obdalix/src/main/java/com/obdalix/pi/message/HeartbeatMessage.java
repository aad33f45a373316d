package com.obdalix.pi.message;

/**
 * AD03 heartbeat. It carries no tags.
 */
public class HeartbeatMessage extends TaggedMessageBody {

	public HeartbeatMessage() {
		super(new String[0]);
	}
}
