package com.obdalix.pi.message;

/**
 * FX05 trade response. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 trade number, 32 order number, 33 customer code, 34 buy/sell,
 * 35 instrument, 36 traded amount, 37 traded rate, 38 settlement date.
 */
public class TradeResponseMessage extends TaggedMessageBody {

	public TradeResponseMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33", "34", "35", "36", "37", "38");
	}
}
