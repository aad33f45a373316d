package com.obdalix.api.enumeration;

/**
 * Message types carried in API Transaction messages. They are compared by name.
 */
public enum APITransactionMessageType {
	EODTradeConsolidate,
	NoTradesOnEOD,
	CustomerOnBoardOnEOD,
	NoCustomerOnBoardEOD,
	Trade,
	CustomerOnBoard
}
