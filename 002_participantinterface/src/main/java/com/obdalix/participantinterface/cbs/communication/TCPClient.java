/*
 * Frames text messages over a socket channel as a fixed-size header followed by a body. The header
 * text holds, at a set position, the total message length including the header. readAndGetMessage
 * reads the header, works out the body size from it, reads exactly that many bytes and returns
 * header plus body as one string, or "" on any failure. sendMessage writes a whole string by
 * repeating writes until every byte is out. readAndGetMessage also stores its channel, and the
 * one-argument readAndGetBytes reads from that stored channel.
 */
package com.obdalix.participantinterface.cbs.communication;

import com.obdalix.pi.message.shared.MessageValues;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClient {

	private Logger log = LoggerFactory.getLogger(TCPClient.class);
	private SocketChannel client;

	private Integer headerSize = MessageValues.headerSize;
	private Integer messageSizeStartPosition = MessageValues.messageSizeStartPosition;
	private Integer messageSizeLength = MessageValues.messageSizeLength;

	public HashMap<String, Boolean> isAckReceived = new HashMap<>();
	public HashMap<String, Boolean> isNAckReceived = new HashMap<>();

	public Boolean isConnected = false;


	public boolean sendMessage(SocketChannel client, String messageToSend) {

		try {
			byte[] messageToSendBytes = messageToSend.getBytes();
			ByteBuffer sendBuffer = null;
			Integer messageTotalBytes = messageToSendBytes.length;
			Integer remainingBytes = messageTotalBytes;

			sendBuffer = ByteBuffer.wrap(messageToSendBytes);

			// The buffer position advances with each write, so unsent bytes stay in place
			while (remainingBytes != 0) {
				// A write that transfers zero bytes changes nothing, and the loop tries again
				// until the remaining count reaches zero.
				Integer bytesTransfered = client.write(sendBuffer);
				if (bytesTransfered > 0) {
					remainingBytes = remainingBytes - bytesTransfered;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String readAndGetMessage(SocketChannel client) throws IOException {

		// The channel read last is the one the one-argument readAndGetBytes reads from
		this.client = client;
		String returnValue = "";
		byte[] messageHeader = readAndGetBytes(client, headerSize);
		byte[] messageBody = null;

		if (null != messageHeader) {
			Integer messageBodySize = getMessageBodySizeFromHeaderBytes(messageHeader);
			// A negative size comes from a size field that does not parse, or from a declared
			// total smaller than the header; returning "" makes TCPServer.readMessage drop the
			// connection.
			if (messageBodySize < 0) {
				log.error("Read message - invalid message size in header");
				return "";
			}
			messageBody = readAndGetBytes(client, messageBodySize);
			if (null != messageBody) {
				// The header is put back in front of the body, so callers receive the full framed
				// message.
				byte[] message = new byte[messageBodySize + headerSize];
				System.arraycopy(messageHeader, 0, message, 0, headerSize);
				System.arraycopy(messageBody, 0, message, headerSize, messageBodySize);
				returnValue = new String(message);
			} else {
				returnValue = "";
			}
		} else {
			returnValue = "";
		}
		return returnValue;
	}

	private Integer getMessageBodySizeFromHeaderBytes(byte[] messageHeader) {

		String headerString = new String(messageHeader);
		Integer returnValue;
		try {
			// Example: if the size field reads 120 and headerSize is 20, the body to read is 100
			// bytes.
			returnValue = Integer.parseInt(headerString.substring(messageSizeStartPosition,
					messageSizeStartPosition + messageSizeLength)) - headerSize;
		} catch (NumberFormatException | IndexOutOfBoundsException ex) {
			returnValue = -1;
		}
		return returnValue;
	}

	public byte[] readAndGetBytes(Integer sizeToRead) throws IOException {
		return readAndGetBytes(client, sizeToRead);
	}

	public byte[] readAndGetBytes(SocketChannel client, Integer sizeToRead) throws IOException {

		// A null or negative size yields null, which callers treat as failure; a size of zero
		// returns an empty array without reading.
		if (sizeToRead == null || sizeToRead < 0) {
			return null;
		}

		Integer remainingBytes = sizeToRead;
		ByteBuffer receiveBuffer = null;
		byte[] message = new byte[sizeToRead];

		if (client.isConnected()) {
			try {
				while (remainingBytes != 0) {

					// The buffer is sized to what is still missing, so a read never takes bytes
					// that belong to the next message.
					receiveBuffer = ByteBuffer.allocate(remainingBytes);
					Integer bytesTransfered = client.read(receiveBuffer);

					// End of stream: the peer closed the connection
					if (bytesTransfered < 0) {
						message = null;
						break;
					}

					if (bytesTransfered > 0) {
						// The copy offset is the count already received; for 100 bytes wanted with
						// 60 still remaining, new bytes land at index 40.
						System.arraycopy(receiveBuffer.array(), 0, message, sizeToRead - remainingBytes,
								bytesTransfered);
						remainingBytes = remainingBytes - bytesTransfered;
					}
				}
			} catch (Exception ex) {
				// Read failures are logged and turned into null instead of being passed to the
				// caller.
				log.error("Read message - " + ex.getMessage());
				message = null;
			}
		} else
			message = null;

		return message;
	}

}
