package com.obdalix.pi.message;

/**
 * FX04 swap quotes. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 instrument code, 32 value date, 33 swap points.
 */
public class SwapQuoteMessage extends TaggedMessageBody {

	public SwapQuoteMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33");
	}
}
