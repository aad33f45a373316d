package com.obdalix.participantinterface.transport;

/**
 * The no-argument validate leaves the choice of file to the implementation.
 */
public interface FileStatusChecker
{
	public Boolean validate(String fileToValidate);
	public Boolean validate();
}
