/*
 * Protocol constants; the web-server port choice compares HTTP's name with the configured protocol
 * string.
 */
package com.obdalix.participantinterface.enumeration;

public enum PIProtocols {
	NONE,
	HTTP,
	TCPIP,
}
