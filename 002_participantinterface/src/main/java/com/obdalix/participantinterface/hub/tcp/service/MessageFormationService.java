/*
 * Builds outgoing frames by writing the total length into a Header and placing the header bytes
 * ahead of the body, and turns incoming bytes back into a Header and then an IMessage. parseHeader
 * must run first, since parseMessage picks the message object from the parsed header's type.
 */
package com.obdalix.participantinterface.hub.tcp.service;

import com.obdalix.api.message.Header;
import com.obdalix.api.message.IMessage;
import com.obdalix.library.EndianLibrary;

import org.springframework.stereotype.Service;

@Service
public class MessageFormationService {

	public byte[] formatMessage(Header header,IMessage message)
	{
		byte[] request = new byte[0];
		byte[] requestBody = new byte[0];
		// a non-zero value converts the length from little to big endian
		int endian = 0;

		if (message != null) {
			requestBody = message.getByteArray();
		}

		// The frame size uses the header's reported size. Example: a header size of 20 and a
		// 30-byte body give a 50-byte frame.
		int messageLength = header.getHeaderMessageSize() + requestBody.length;

		header.setmessageLength(
				endian != 0 ? EndianLibrary.convertLittleEndianToBigEndian(messageLength)
						: messageLength);

		byte[] headerBuffer = header.getByteArray();
		request = new byte[messageLength];

		System.arraycopy(headerBuffer, 0, request, 0, headerBuffer.length);
		System.arraycopy(requestBody, 0, request, headerBuffer.length, requestBody.length);

		return request;
	}
	
	public Header parseHeader(byte[] response)
	{
		Header header = new Header();
		
		header.setByteArray(response);
		
		return header;
	}
	
	public IMessage parseMessage(Header header,byte[] response)
	{
		IMessage iMessage = header.getMessageObjectByType(header.getmessageType());
		
		if (iMessage  != null) {
			iMessage.setByteArray(response);
		}
		
		return iMessage;
	}
}
