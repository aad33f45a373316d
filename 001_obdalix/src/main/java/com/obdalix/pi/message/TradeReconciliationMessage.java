package com.obdalix.pi.message;

/**
 * FX07 trade reconciliation. Non-repeating block: 20 business date (yyyyMMdd), 21 bank membership ID, 22 number of records.
 * Repeating block: 30 block reference number, 31 trade number, 32 customer code, 33 traded amount,
 * 34 settlement date.
 */
public class TradeReconciliationMessage extends TaggedMessageBody {

	public TradeReconciliationMessage() {
		super(fxNonRepeatingTags, "30", "31", "32", "33", "34");
	}
}
