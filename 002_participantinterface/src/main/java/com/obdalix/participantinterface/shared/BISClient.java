/*
 * Holds an IP address and a participant code as two plain string properties, read and written
 * through getters and setters without checks.
 */
package com.obdalix.participantinterface.shared;

public class BISClient {
	private String ipaddress;
	private String participantCode;
	
	public String getIpaddress() {
		return ipaddress;
	}
	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}
	public String getParticipantCode() {
		return participantCode;
	}
	public void setParticipantCode(String participantCode) {
		this.participantCode = participantCode;
	} 
}
