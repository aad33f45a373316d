/*
 * Plays the API server for the participant interface tests: a websocket server on the loopback
 * address that signs as APS, broadcasts frames and collects every frame it receives. Outgoing
 * frames are built by send as header and body sized to messageLength, followed by an RSA signature
 * made with the given key, then encoded to text. Incoming frames are decoded, split, parsed and
 * checked in onMessage, then queued in received, where tests pick them up with next. Transactions
 * are acknowledged automatically while acknowledge is true.
 */
package com.obdalix.participantinterface;

import com.obdalix.api.message.AcknowledgeMessage;
import com.obdalix.api.message.Header;
import com.obdalix.api.message.IMessage;
import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.api.service.APIMessageFormationService;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.service.DigitalSignatureService;
import com.obdalix.service.EncodingService;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The PI's peer on the API link in tests: a websocket server on 127.0.0.1 that signs as APS,
 * records every frame it gets (with whether its signature verified) and acknowledges Transactions.
 */
public class TestAPIServer extends WebSocketServer {

	/** A frame received: its header, its body and whether the signature verified. */
	public record Frame(Header header, IMessage body, boolean verified) {
		/**
		 * Maps the numeric type in the header to the MessageType constant, which is what next and
		 * onMessage compare against.
		 */
		public MessageType type() {
			return header.getMessageClassNameForMessageType(header.getmessageType());
		}
	}

	/**
	 * Unbounded; onMessage fills it on the server's thread while test threads drain it, directly
	 * or through next.
	 */
	public final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();
	/**
	 * Volatile so that a test thread switching it off is seen by the server thread; Transactions
	 * are still recorded then, just not acknowledged.
	 */
	public volatile boolean acknowledge = true;
	private final PrivateKey key;
	private final APIMessageFormationService formationService = new APIMessageFormationService();
	private final EncodingService encodingService = new EncodingService();

	public TestAPIServer(int port, PrivateKey key) {
		super(new InetSocketAddress("127.0.0.1", port));
		// Lets a test bind the same port again soon after an earlier server on it was stopped.
		setReuseAddr(true);
		this.key = key;
	}

	/** Sends a Transaction to every connected PI and gives the frame. */
	public byte[] sendTransaction(String mrn, String type, String content, boolean isLast) throws Exception {
		InstructionMessage instruction = new InstructionMessage();
		Header header = instruction.getInstructionMessageHeader("OBDALIXBNK01");
		// Replaces the header's reference number so the frame carries the caller's MRN.
		header.setmessageReferenceNo(mrn);
		return send(header, instruction.getInstructionMessageBody(mrn, type, "APS", "OBDALIXBNK01", content, isLast));
	}

	public byte[] send(Header header, IMessage body) throws Exception {
		// Every frame, including the acknowledgements sent from onMessage, claims APS as its
		// source, so the receiver verifies it against APS's certificate.
		header.setsource("APS");
		byte[] bodyBytes = body.getByteArray();
		header.setmessageLength(GlobalVariables.headerSize + bodyBytes.length);
		// The header bytes are copied into an array sized to the full messageLength, and the body
		// is then placed at offset headerSize; a 30-byte body ends up as the last 30 bytes of the
		// message.
		byte[] message = Arrays.copyOf(header.getByteArray(), header.getmessageLength());
		System.arraycopy(bodyBytes, 0, message, GlobalVariables.headerSize, bodyBytes.length);
		// The signature covers header and body together and is appended after them to form the
		// frame.
		byte[] signature = new DigitalSignatureService().sign(message, key);
		byte[] frame = Arrays.copyOf(message, message.length + signature.length);
		System.arraycopy(signature, 0, frame, message.length, signature.length);
		sendFrame(frame);
		return frame;
	}

	public void sendFrame(byte[] frame) {
		broadcast(encodingService.encodeByteArrayToString(frame));
	}

	/** The next frame of the type within the time, skipping others; null when none came. */
	public Frame next(MessageType type, long timeoutInMilliSec) throws InterruptedException {
		// A fixed deadline; each pass waits only for the time left. With 1000 ms, a HeartBeat
		// arriving at 300 ms is taken off the queue and dropped, not put back, and the wait goes
		// on for about 700 ms more.
		long end = System.currentTimeMillis() + timeoutInMilliSec;
		for (long left = timeoutInMilliSec; left > 0; left = end - System.currentTimeMillis()) {
			Frame frame = received.poll(left, TimeUnit.MILLISECONDS);
			if (frame != null && frame.type() == type) {
				return frame;
			}
		}
		return null;
	}

	@Override
	public void onMessage(WebSocket connection, String text) {
		try {
			byte[] frame = encodingService.decodeStringToByteArray(text);
			byte[] headerBytes = formationService.getHeaderBytesFromMessageBytes(frame);
			byte[] bodyBytes = formationService.getBodyBytesFromMessageBytes(frame);
			Header header = formationService.getMessageHeader(headerBytes);
			// The check short-circuits to false when no certificates are loaded, so frames are
			// still recorded.
			Frame received = new Frame(header, formationService.getMessageBody(header, bodyBytes),
					SharedValues.participantCertificates != null
							&& formationService.VerifyDigitalSignInMessage(header.getsource(), headerBytes, bodyBytes));
			this.received.add(received);
			// The frame is queued before the acknowledgement is sent.
			if (received.type() == MessageType.Transaction && acknowledge) {
				AcknowledgeMessage ack = new AcknowledgeMessage();
				// The reply is addressed to the sender and carries its reference number, but send
				// broadcasts it to every connection.
				send(ack.getACKMessageHeader(header.getsource()), ack.getAckMessageBody(header.getmessageReferenceNo(), ""));
			}
		} catch (Exception e) {
			// A frame that fails here is never queued, so a test waiting for it gets null from
			// next.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket connection, Exception ex) {
	}

	@Override
	public void onStart() {
	}
}
