/*
 * Holds one transaction body and converts it to and from bytes: the fixed-width reference, type,
 * source and destination fields, then a Y/N flag, a big-endian length and the UTF-8 message. The
 * message carries its own length, so setByteArray reads it back exactly, while the fixed fields
 * are space-padded when written and trimmed when read. getInstructionMessageHeader and
 * getInstructionMessageBody prepare the header and fill the fields before framing.
 */
package com.obdalix.api.message;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.library.BinaryManipulationLibrary;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * This is the message class for the Transaction message type: message reference number (30),
 * message type (20), source (20), destination (20), is last (1, Y or N), message length (int) and
 * the message in UTF-8.
 */
public class InstructionMessage implements IMessage {

	private static final int messageReferenceNumberSize = 30;

	private String messageReferenceNumber;
	private String messageType;
	private String source;
	private String destination;
	private Boolean isLast;
	private String message;

	public String GetMessageReferenceNumber() {
		return messageReferenceNumber;
	}

	public String GetMessageType() {
		return messageType;
	}

	public Boolean getIsLast() {
		return isLast;
	}

	public String GetMessage() {
		return message;
	}

	@Override
	public byte[] getByteArray() {
		// message must already be set, or getBytes throws NullPointerException; UTF-8 here, unlike
		// the ISO-8859-1 fixed fields, lets one character take several bytes, e.g. "é" gives 2
		// bytes and a length of 2.
		byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
		// The buffer is sized as the sum of the fixed parts plus the message bytes, so the frame
		// ends exactly where the message does.
		ByteBuffer buffer = ByteBuffer.allocate(messageReferenceNumberSize + 3 * GlobalVariables.commonStringSize
				+ GlobalVariables.charSize + GlobalVariables.integerSize + messageBytes.length);
		buffer.put(BinaryManipulationLibrary.getFixedByteArrayFromString(messageReferenceNumber, messageReferenceNumberSize));
		buffer.put(BinaryManipulationLibrary.getFixedByteArrayFromString(messageType, GlobalVariables.commonStringSize));
		buffer.put(BinaryManipulationLibrary.getFixedByteArrayFromString(source, GlobalVariables.commonStringSize));
		buffer.put(BinaryManipulationLibrary.getFixedByteArrayFromString(destination, GlobalVariables.commonStringSize));
		// isLast must not be null, since unboxing it throws NullPointerException; true writes
		// GlobalVariables.yes and false writes N.
		buffer.put(BinaryManipulationLibrary.getByteArrayFromString(isLast ? GlobalVariables.yes : "N"));
		buffer.putInt(messageBytes.length);
		buffer.put(messageBytes);
		return buffer.array();
	}

	@Override
	public void setByteArray(byte[] value) {
		ByteBuffer buffer = ByteBuffer.wrap(value);
		messageReferenceNumber = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, messageReferenceNumberSize);
		messageType = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, GlobalVariables.commonStringSize);
		source = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, GlobalVariables.commonStringSize);
		destination = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, GlobalVariables.commonStringSize);
		// Any trimmed flag other than GlobalVariables.yes reads as false, so a blank flag means
		// not last.
		isLast = BinaryManipulationLibrary.getStringFromByteBuffer(buffer, GlobalVariables.charSize).equals(GlobalVariables.yes);
		// The length read here sizes the message array; if it exceeds the bytes left, buffer.get
		// throws BufferUnderflowException.
		byte[] messageBytes = new byte[buffer.getInt()];
		buffer.get(messageBytes);
		message = new String(messageBytes, StandardCharsets.UTF_8);
	}

	public Header getInstructionMessageHeader(String destination) {
		Header returnValue = new Header();
		// Every transaction header carries the Transaction ordinal, which
		// Header.getMessageObjectByType maps back to InstructionMessage when the frame is read.
		returnValue.setmessageType(returnValue.getMessageTypeForMessageClassName(MessageType.Transaction));
		returnValue.setsource(GlobalVariables.p_Source);
		returnValue.setdestination(destination);
		return returnValue;
	}

	public InstructionMessage getInstructionMessageBody(String messageReferenceNumber, String messageType, String source,
			String destination, String message, Boolean isLast) {
		this.messageReferenceNumber = messageReferenceNumber;
		this.messageType = messageType;
		this.source = source;
		this.destination = destination;
		this.message = message;
		this.isLast = isLast;
		return this;
	}
}
