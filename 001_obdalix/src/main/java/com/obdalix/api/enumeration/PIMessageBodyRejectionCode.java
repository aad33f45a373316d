/*
 * Lists the structural rejections of a PI message body, each a seven-digit code with its reason
 * text. A caller picks a constant and reads both through the getters, and the constructor is the
 * only place they are set.
 */
package com.obdalix.api.enumeration;

/**
 * Different body structure rejection code and rejection reason.
 */
public enum PIMessageBodyRejectionCode {

	/**
	 * Codes sharing their first four digits belong to one part of the body: 0023 for the body
	 * markers, 0024 for the non-repeating block, 0025 for tag pairs and 0026 for repeating blocks.
	 */
	BODY_STARTING_INDENTIFIER_NOT_PRESENT("0023001", "Body begin identifier not present"),
	BODY_ENDING_INDENTIFIER_NOT_PRESENT("0023002", "Body end identifier not present"),
	NON_REPEATING_BLOCK_NOT_PRESENT("0024001", "Non repeating block not present"),
	NON_REPEATING_BLOCK_NOT_REPEAT("0024002", "Non repeating block repeated"),
	NON_REPEATING_BLOCK_END_IDENTIFIER_NOT_PRESENT("0024003", "Non repeating block end identifier not present"),
	INVALID_TAG_OR_TAG_VALUE_PAIR("0025001", "Invalid tag or tag value pair"),
	REPEATING_BLOCK_NOT_PRESENT("0026001", "Repeating block not present"),
	REPEATING_BLOCK_END_INDENTIFIER_NOT_PRESENT("0026002", "Repeating block end identifier not present");

	PIMessageBodyRejectionCode(String rejectionCode, String rejectionReason){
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
