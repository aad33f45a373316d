package com.obdalix.pi.shared;

/**
 * What the program that uses the PI messages supplies to them.
 */
public interface IPIBondingChild {

	String getBankMembershipID();

	void logError(Exception exception);

	/** File of the MRNs already processed. */
	String getProcessedMRNFileName();

	Integer getMessageReferenceNoSequenceLength();

	/** Source letter of the own MRNs. */
	String getMessageReferenceNoSourceIdentiferTag();

	/** Next MRN sequence number of the code. */
	Long updateAndGetMRNSequence(String code);

	Boolean isValidateMRN();
}
