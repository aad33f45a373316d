/*
 * Lists the rejections of a PI message's content, each a seven-digit code with its reason text. A
 * caller chooses a constant and reads both through the getters, and the values are set only in the
 * constructor.
 */
package com.obdalix.api.enumeration;

/**
 * Different message content rejection code and rejection reason.
 */
public enum PIMessageRejectionCode {

	/**
	 * Codes sharing their first four digits cover one field: 1020 the business date and timestamp,
	 * 1021 the membership ID, 1022 the number of records and 1030 the block reference numbers.
	 */
	INVALID_BUSINESS_DATE_FORMAT("1020001", "Invalid business date format"),
	INVALID_TIME_STAMP("1020002", "Invalid timestamp"),
	INVALID_MEMBERSHIPID("1021001", "Invalid bank membership ID"),
	INVALID_NO_OF_RECORDS_FORMAT("1022001", "Invalid number of records format"),
	BELOW_MIN_NO_OF_RECORDS("1022002", "Number of records below minimum"),
	EXCEEDED_MAX_NO_OF_RECORDS("1022003", "Number of records exceeded maximum"),
	NO_OF_RECORDS_NOT_EQUAL("1022004", "Number of records not equal to the blocks present"),
	INVALID_BLOCK_REFERENCE_NO_FORMAT("1030001", "Invalid block reference number format"),
	BELOW_MIN_BLOCK_REFERENCE_NO("1030002", "Block reference number below minimum"),
	EXCEEDED_MAX_NO_OF_BLOCKS_IN_MESSAGE("1030003", "Number of blocks in message exceeded maximum"),
	SEQUENTIAL_UNIQUE_BLOCK_REFERENCE_NO("1030004", "Block reference number not sequential and unique");

	PIMessageRejectionCode(String rejectionCode, String rejectionReason){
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
