/*
 * Pairs each digital-signature rejection with a seven-digit code and a readable reason, so a
 * caller picks a constant and reads both through the getters.
 */
package com.obdalix.api.enumeration;

/**
 * Different digital signature rejection code and rejection reason.
 */
public enum PIDigitalSignatureRejectionCode {

	DIGITAL_SIGNATURE_STARTING_INDENTIFIER_NOT_PRESENT("0030001", "Digital signature begin identifier not present"),
	DIGITAL_SIGNATURE_END_INDENTIFIER_NOT_PRESENT("0030002", "Digital signature end identifier not present"),
	INVALID_DIGITAL_SIGNATURE("0030003", "Invalid digital signature");

	/**
	 * Only the constructor sets the two fields, once per constant, and no setter exists, so a
	 * constant's code and reason stay fixed at run time.
	 */
	PIDigitalSignatureRejectionCode(String rejectionCode, String rejectionReason){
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
