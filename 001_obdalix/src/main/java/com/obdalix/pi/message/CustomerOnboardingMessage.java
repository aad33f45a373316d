package com.obdalix.pi.message;

/**
 * FX01 customer onboarding. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 customer code, 32 customer name, 33 customer type, 34 PAN,
 * 35 home branch IFSC, 36 bank account number, 37 e-mail, 38 mobile.
 */
public class CustomerOnboardingMessage extends TaggedMessageBody {

	public CustomerOnboardingMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33", "34", "35", "36", "37", "38");
	}
}
