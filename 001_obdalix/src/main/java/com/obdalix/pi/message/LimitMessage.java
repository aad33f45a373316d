package com.obdalix.pi.message;

/**
 * FX02 customer limits. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 customer code, 32 limit amount, 33 expiry date.
 */
public class LimitMessage extends TaggedMessageBody {

	public LimitMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33");
	}
}
