package com.obdalix.api.message;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.structure.RegistrationStructure;
import com.obdalix.library.BinaryManipulationLibrary;
import com.obdalix.library.StringManipulationLibrary;

import java.util.Arrays;

/**
*This is the message class for Registration message type.
*/
public class RegistrationMessage implements IMessage {	
	
	/** participant code. */
	private String participantCode;
	
	/** IP address. */
	private String IPAdress;
	
	/** Maximum size of the message. */
	private short messageMaxSize = 1000;
	
	/**
	 *  This is the getter function of the participant code property.
	 * 
	 *	returns participant code.
	 */
	public String GetParticipantCode(){
		return participantCode;
	}
	
	/**
	 *  This is the getter function of the IP address property.
	 * 
	 *	returns IP address.
	 */
	public String GetIPAdress(){
		return IPAdress;
	}	
	
	/**
	 *  This is the setter function of the participant code property.
	 * 
	 * @param participantCode
	 *            participant code.
	 */
	public void SetParticipantCode(String participantCode)
	{
		this.participantCode = participantCode;
	}

	/**
	 *  This is the setter function of the IP address property.
	 * 
	 * @param iPAdress
	 *            IP address.
	 */
	public void SetIPAdress(String iPAdress)
	{
		IPAdress = iPAdress;
	}
	
	/**
	 * This function is used to get the byte array of the Registration structure. 
	 * 
	 * returns Returns the byte array of the Registration structure.
	 */
	@Override
	public byte[] getByteArray() {
		// Fixed layout: participant code in bytes 0-19 and IP address in bytes 20-39, each
		// right-padded to commonStringSize (20). The 1000-byte work buffer is then trimmed to 40
		// bytes.
		RegistrationStructure RegistrationStructureValue = new RegistrationStructure();
		byte[] returnValue = new byte[messageMaxSize];
		int currentPosition = 0;
				
		RegistrationStructureValue.participantCode = StringManipulationLibrary.padRight(participantCode, GlobalVariables.commonStringSize);
		// arraycopy takes exactly commonStringSize bytes. A converted string shorter than that
		// throws IndexOutOfBoundsException, and any bytes beyond it are dropped.
		System.arraycopy(BinaryManipulationLibrary.getByteArrayFromString(RegistrationStructureValue.participantCode), GlobalVariables.defaultStartLocation, returnValue, currentPosition, GlobalVariables.commonStringSize);
		currentPosition += GlobalVariables.commonStringSize;
		
		
		RegistrationStructureValue.IPAdress =  StringManipulationLibrary.padRight(IPAdress, GlobalVariables.commonStringSize);
		System.arraycopy(BinaryManipulationLibrary.getByteArrayFromString(RegistrationStructureValue.IPAdress), GlobalVariables.defaultStartLocation, returnValue, currentPosition, GlobalVariables.commonStringSize);
		currentPosition += GlobalVariables.commonStringSize;		
				
		// Only the bytes actually written are returned, not the whole messageMaxSize buffer.
		return Arrays.copyOfRange(returnValue, GlobalVariables.defaultStartLocation, currentPosition);
		
	}

	/**
	 * This function is used to set the converted byte array to Registration structure. 
	 * 
	 * @param value
     *            Converted byte array of the Registration structure. 
	 */
	@Override
	public void setByteArray(byte[] value) {
		int currentPosition = 0;
		int fieldSize = GlobalVariables.commonStringSize;
		// Reads the same 20 + 20 layout. If value is shorter than 40 bytes, copyOfRange pads the
		// missing part with zero bytes. If it is shorter than 20, reading the second field throws.
		participantCode = BinaryManipulationLibrary.getStringFromByteArray(Arrays.copyOfRange(value, currentPosition, currentPosition + fieldSize));
		currentPosition += fieldSize;
		
		
		// fieldSize still holds commonStringSize from the first field.
		IPAdress = BinaryManipulationLibrary.getStringFromByteArray(Arrays.copyOfRange(value, currentPosition, currentPosition + fieldSize));
		currentPosition += fieldSize;
				
		
	}
	
	/**
	 * This function is used to assign the header for the Registration request message.
	 * 
	 * @param destination
	 *  Destination participant code.
	 * @return A header for the Registration request message.
	 */
	public Header getRegistrationMessageHeader(String destination) {
		Header returnValue = new Header();
		// Only the message type, source and destination are set here; every other header field
		// keeps its default.
		returnValue.setmessageType(returnValue.getMessageTypeForMessageClassName(MessageType.Registration));
		returnValue.setsource(GlobalVariables.p_Source);
		returnValue.setdestination(destination);
		
		return returnValue;
	}
		

	/**
	 * This function is used to assign the body for the Registration request message. 
	 * 
	 * @return A body of the Registration request message.
	 */
	public RegistrationMessage getRegistrationMessageBody(){
			// Overwrites any participant code set earlier with p_Source, and returns this same
			// instance rather than a new one.
			this.participantCode = GlobalVariables.p_Source;		
			return this;
	}


}
