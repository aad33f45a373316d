/*
 * Turns a Header and an optional IMessage into one byte array, header first, and rebuilds both
 * objects from received bytes. On receive, getMessageHeader runs first, because getMessageBody
 * picks the body type from the parsed header.
 */
package com.obdalix.participantinterface.cbs.tcp.service;

import com.obdalix.api.message.Header;
import com.obdalix.api.message.IMessage;
import com.obdalix.library.EndianLibrary;

import org.springframework.stereotype.Service;

@Service
public class MessageFormationService {
	public byte[] getMessageByteArray(Header messageHeader, IMessage messageBody) throws Exception {
		byte[] headerBytes = new byte[0];
		byte[] dataBytes = new byte[0];
		int messageLength = 0;
		// Endian reversal is never applied, so the length is written as is
		boolean isReverseEndian = false;
		
		// A null body yields a header-only message with an empty data array.
		if(messageBody != null) {
			dataBytes = messageBody.getByteArray();
		}
		
		// The length covers header and body, e.g. a header size of 20 and a 30-byte body give 50,
		// with the body copied from offset 20.
		messageLength = messageHeader.getHeaderMessageSize() + dataBytes.length;
		messageHeader.setmessageLength(isReverseEndian ? EndianLibrary.convertLittleEndianToBigEndian(messageLength) : messageLength);
		
		// Serialize only after setmessageLength so the header bytes carry the final length.
		headerBytes = messageHeader.getByteArray();

		byte[] returnValue = new byte[messageLength];
		
		System.arraycopy(headerBytes, 0, returnValue, 0, headerBytes.length);
		System.arraycopy(dataBytes, 0, returnValue, headerBytes.length, dataBytes.length);
		
		return returnValue;
	}
	
	public Header getMessageHeader(byte[] headerBytes) {
		Header returnValue = new Header();
		returnValue.setByteArray(headerBytes);
		return returnValue;
	}
	
	public IMessage getMessageBody(Header headerMessage, byte[] dataBytes) {
		// An unrecognised type gives null, the data bytes are dropped and null is returned.
		IMessage messageBody = headerMessage.getMessageObjectByType(headerMessage.getmessageType());
		
		if(messageBody != null) {
			messageBody.setByteArray(dataBytes);
		}
		
		return messageBody;
	}
}
