package com.obdalix.pi.message;

/**
 * FX03 customer markups. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 customer code, 32 instrument code, 33 markup value.
 */
public class MarkupMessage extends TaggedMessageBody {

	public MarkupMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33");
	}
}
