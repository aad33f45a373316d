package com.obdalix.api.structure;

import com.sun.jna.Structure;

/**
 * The RegistrationStructure class.
 */
public class RegistrationStructure extends Structure{
	/** Participant code */
	public String participantCode;
	
	/** IP address */
	public String IPAdress;	
}
