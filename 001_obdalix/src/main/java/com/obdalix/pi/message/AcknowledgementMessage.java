package com.obdalix.pi.message;

/**
 * AD01 acknowledgement. Tags: 20 MRN of the message acknowledged, 21 status code (0000000 when
 * accepted, else the rejection code), 22 reason (Accepted, or the rejection reason).
 */
public class AcknowledgementMessage extends TaggedMessageBody {

	public AcknowledgementMessage() {
		super(new String[] { "20", "21", "22" });
	}
}
