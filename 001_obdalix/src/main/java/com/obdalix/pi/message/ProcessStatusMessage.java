package com.obdalix.pi.message;

/**
 * FX06 process status. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 MRN of the request, 32 status code, 33 reason.
 */
public class ProcessStatusMessage extends TaggedMessageBody {

	public ProcessStatusMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33");
	}
}
