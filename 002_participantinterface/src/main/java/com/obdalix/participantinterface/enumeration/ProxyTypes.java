/*
 * Declares five proxy setup constants, from NoProxy through NTLM with any authentication scope.
 */
package com.obdalix.participantinterface.enumeration;

public enum ProxyTypes {
	NoProxy,
	HostPortAlone,
	HostPortWithCredentials,
	NTLMWithHostPortAuthScope,
	NTLMWithAnyAuthScope,
}
