/*
 * Holds one rejection as a status code and a reason, optionally with the bRN of the failing block
 * and the mRNOfSourceMessage. Each longer constructor calls the next shorter one and then sets its
 * one extra field.
 */
package com.obdalix.pi.message.shared;

/**
 * One error found while parsing or validating a PI message.
 */
public class MessageStatus {

	/**
	 * Starts as "" rather than null, so a status built with a shorter constructor still reads as
	 * an empty value.
	 */
	private String mRNOfSourceMessage = "";
	private String bRN = "";
	private String statusCode;
	private String reason;

	public MessageStatus(String statusCode, String reason) {
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public MessageStatus(String bRN, String statusCode, String reason) {
		this(statusCode, reason);
		this.bRN = bRN;
	}

	public MessageStatus(String mRNOfSourceMessage, String bRN, String statusCode, String reason) {
		this(bRN, statusCode, reason);
		this.mRNOfSourceMessage = mRNOfSourceMessage;
	}

	public String getmRNOfSourceMessage() {
		return mRNOfSourceMessage;
	}

	public void setmRNOfSourceMessage(String mRNOfSourceMessage) {
		this.mRNOfSourceMessage = mRNOfSourceMessage;
	}

	public String getbRN() {
		return bRN;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}
}
