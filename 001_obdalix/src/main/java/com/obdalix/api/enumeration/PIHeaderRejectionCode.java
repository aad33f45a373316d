/*
 * Lists the header rejection cases, each pairing a fixed code string with a reason text that
 * callers read through the two getters.
 */
package com.obdalix.api.enumeration;

/**
 * Different Header rejection code and rejection reason.
 */
public enum PIHeaderRejectionCode {


	INVALID_HEADER_BEGIN_IDENTIFIER("0020001", "Invalid header begin identifier"),
	INVALID_HEADER_END_IDENTIFIER("0021002", "Invalid header end identifier"),
	INVALID_HEADER_LENGTH("0022001", "Invalid header length"),

	/**
	 * OTHERREASON has an empty reason text, and two other constants share one reason text, so only
	 * the code string tells every constant apart.
	 */
	OTHERREASON("0000999",""),
	INVALID_MESSAGE_LENGTH("0001001","Format not as per specification"),
	INVALID_CHANNEL("0002001","Invalid channel"),
	INVALID_MESSAGE_TYPE("0003001","Invalid message type"),
	INVALID_MRN("0004002","Format not as per specification"),
	INVALID_TIMESTAMP("0010001","Invalid timestamp");


	PIHeaderRejectionCode(String rejectionCode, String rejectionReason){
		this.rejectionCode = rejectionCode;
		this.rejectionReason = rejectionReason;
	}

	private String rejectionCode;
	private String rejectionReason;


	public String getRejectionCode() {
		return rejectionCode;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

}
