/*
 * Holds the fixed header of each API frame and converts it to and from bytes in one order: the
 * length as a big-endian int, the type byte, two 12-byte participant codes, then the 30-byte
 * reference number. The type byte is a MessageType ordinal. getMessageObjectByType turns that byte
 * back into an empty body object, which the caller then fills from the body bytes.
 */
package com.obdalix.api.message;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.library.BinaryManipulationLibrary;

import java.nio.ByteBuffer;

/**
 * Header of every API message, 59 bytes: message length (int, header and body), message type (1
 * byte), source (12), destination (12) and message reference number (30).
 */
public class Header implements IMessage {

	private static final int participantCodeSize = 12;
	private static final int messageReferenceNoSize = 30;

	private int messageLength;
	private byte messageType;
	private String source;
	private String destination;
	private String messageReferenceNo;

	public int getmessageLength() {
		return messageLength;
	}

	public void setmessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	public byte getmessageType() {
		return messageType;
	}

	public void setmessageType(byte messageType) {
		this.messageType = messageType;
	}

	public String getsource() {
		return source;
	}

	public void setsource(String source) {
		this.source = source;
	}

	public String getdestination() {
		return destination;
	}

	public void setdestination(String destination) {
		this.destination = destination;
	}

	public String getmessageReferenceNo() {
		return messageReferenceNo;
	}

	public void setmessageReferenceNo(String messageReferenceNo) {
		this.messageReferenceNo = messageReferenceNo;
	}

	public int getHeaderMessageSize() {
		return GlobalVariables.headerSize;
	}

	public byte getMessageTypeForMessageClassName(MessageType messageType) {
		return (byte) messageType.ordinal();
	}

	public MessageType getMessageClassNameForMessageType(byte messageType) {
		// Ordinals run from Registration at 0 to Transaction at 4; a larger byte, or a negative
		// one for raw values above 127, makes values() throw ArrayIndexOutOfBoundsException.
		return MessageType.values()[messageType];
	}

	/**
	 * Gives an empty body object of the given type.
	 */
	public IMessage getMessageObjectByType(byte messageType) {
		// Both acknowledgement types share AcknowledgeMessage, and the only type left to the
		// default, Transaction, gets InstructionMessage.
		switch (getMessageClassNameForMessageType(messageType)) {
		case Registration:
			return new RegistrationMessage();
		case Acknowledge:
		case NegativeAcknowledge:
			return new AcknowledgeMessage();
		case HeartBeat:
			return new HeartBeatMessage();
		default:
			return new InstructionMessage();
		}
	}

	@Override
	public byte[] getByteArray() {
		// The int goes in big-endian, and each string is space-padded and cut to its size, so a
		// 14-character source keeps only its first 12 characters.
		return ByteBuffer.allocate(GlobalVariables.headerSize).putInt(messageLength).put(messageType)
				.put(BinaryManipulationLibrary.getFixedByteArrayFromString(source, participantCodeSize))
				.put(BinaryManipulationLibrary.getFixedByteArrayFromString(destination, participantCodeSize))
				.put(BinaryManipulationLibrary.getFixedByteArrayFromString(messageReferenceNo, messageReferenceNoSize)).array();
	}

	@Override
	public void setByteArray(byte[] value) {
		ByteBuffer buffer = ByteBuffer.wrap(value);
		// Fields are read in the same order getByteArray writes them, and each string is trimmed,
		// so the padding spaces disappear.
		messageLength = buffer.getInt();
		messageType = buffer.get();
		source = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, participantCodeSize);
		destination = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, participantCodeSize);
		messageReferenceNo = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, messageReferenceNoSize);
	}
}
