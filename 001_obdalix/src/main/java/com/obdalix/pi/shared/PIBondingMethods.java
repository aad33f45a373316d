package com.obdalix.pi.shared;

/**
 * Hands the calls of the PI message classes to the child that the program gives at start-up.
 */
public class PIBondingMethods {

	private static IPIBondingChild piBondingChild;

	public static void setPIBondingChild(IPIBondingChild child) {
		piBondingChild = child;
	}

	public String getBankMembershipID() {
		return piBondingChild.getBankMembershipID();
	}

	public String getProcessedMRNFileName() {
		return piBondingChild.getProcessedMRNFileName();
	}

	public Integer getMessageReferenceNoSequenceLength() {
		return piBondingChild.getMessageReferenceNoSequenceLength();
	}

	public String getMessageReferenceNoSourceIdentiferTag() {
		return piBondingChild.getMessageReferenceNoSourceIdentiferTag();
	}

	public Long updateAndGetMRNSequence(String code) {
		return piBondingChild.updateAndGetMRNSequence(code);
	}

	public Boolean isValidateMRN() {
		return piBondingChild.isValidateMRN();
	}
}
