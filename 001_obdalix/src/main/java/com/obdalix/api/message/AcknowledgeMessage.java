/*
 * Holds one acknowledgement body and converts it to and from bytes: a 30-byte space-padded
 * reference number, then the response text with no length field, so a reader takes everything
 * after byte 30 as the response. getACKMessageHeader and getAckMessageBody prepare the header and
 * fill the body before both are framed together.
 */
package com.obdalix.api.message;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.library.BinaryManipulationLibrary;

import java.util.Arrays;

/**
 * This is the message class for the Acknowledge and NegativeAcknowledge message types: the
 * reference number of the message acknowledged (30 bytes), then the response message, which for a
 * negative acknowledgement is the name of a NackReason.
 */
public class AcknowledgeMessage implements IMessage {

	private static final int messageReferenceNoSize = 30;

	private String messageReferenceNo;

	private String responseMessage;

	public String GetMessageReferenceNo() {
		return messageReferenceNo;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public byte[] getByteArray() {
		byte[] reference = BinaryManipulationLibrary.getFixedByteArrayFromString(messageReferenceNo, messageReferenceNoSize);
		byte[] response = BinaryManipulationLibrary.getByteArrayFromString(responseMessage == null ? "" : responseMessage);
		// copyOf widens the 30 reference bytes to the full length with zero bytes, which arraycopy
		// then overwrites with the response; a 5-byte response gives 35 bytes.
		byte[] returnValue = Arrays.copyOf(reference, messageReferenceNoSize + response.length);
		System.arraycopy(response, 0, returnValue, messageReferenceNoSize, response.length);
		return returnValue;
	}

	@Override
	public void setByteArray(byte[] value) {
		// value must hold at least 30 bytes, or copyOfRange throws; both parts are trimmed, so
		// trailing spaces of the response are lost.
		messageReferenceNo = BinaryManipulationLibrary.getStringFromByteArray(Arrays.copyOf(value, messageReferenceNoSize));
		responseMessage = BinaryManipulationLibrary.getStringFromByteArray(Arrays.copyOfRange(value, messageReferenceNoSize, value.length));
	}

	public Header getACKMessageHeader(String destination) {
		Header returnValue = new Header();
		// Only type, source and destination are set here; the length is set when the frame is
		// formed, and the reference number stays null, which is written as 30 spaces.
		returnValue.setmessageType(returnValue.getMessageTypeForMessageClassName(MessageType.Acknowledge));
		returnValue.setsource(GlobalVariables.p_Source);
		returnValue.setdestination(destination);
		return returnValue;
	}

	public AcknowledgeMessage getAckMessageBody(String messageReferenceNo, String responseMessage) {
		this.messageReferenceNo = messageReferenceNo;
		this.responseMessage = responseMessage;
		return this;
	}
}
