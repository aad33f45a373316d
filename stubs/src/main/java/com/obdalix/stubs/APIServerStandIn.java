/*
 * Runs as a command-line websocket server. main first fills GlobalVariables.p_Source and
 * SharedValues.participantCertificates from the key files, where the participant's entry holds
 * only a public key. It then starts listening and turns each standard-input line into an outgoing
 * frame through command. Frames from command go to every connected client by broadcast, while
 * replies from onMessage go only to the connection that sent the frame. command keeps the last
 * Transaction's bytes so that repeat and badsign can send it again, badsign after flipping the
 * lowest bit of its final byte.
 */
package com.obdalix.stubs;

import com.obdalix.api.enumeration.NackReason;
import com.obdalix.api.message.AcknowledgeMessage;
import com.obdalix.api.message.Header;
import com.obdalix.api.message.HeartBeatMessage;
import com.obdalix.api.message.IMessage;
import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.api.message.RegistrationMessage;
import com.obdalix.api.service.APIMessageFormationService;
import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.service.EncodingService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * STAND-IN of the API server, for local runs and tests only; the real API server is not part of
 * this project. It listens on a websocket, signs its frames with APS.pfx and checks the
 * participant's with <participant>.cer (a bad signature gets a NACK InvalidDigitalSignature),
 * prints every frame, acknowledges every Transaction and answers heartbeats.
 *
 * Standard input lines: "TYPE ISLAST CONTENT" sends a Transaction (CONTENT literal, or @file),
 * "nack REASON" a NACK, "repeat" the last Transaction again, "badsign" the last Transaction with
 * a broken signature.
 *
 * Usage: APIServerStandIn [port] [participant] [keyFolder] [password]
 */
public class APIServerStandIn extends WebSocketServer {

	private final APIMessageFormationService formationService = new APIMessageFormationService();
	private final EncodingService encodingService = new EncodingService();
	private final String participant;
	private byte[] lastTransaction;

	public APIServerStandIn(int port, String participant) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.participant = participant;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
		String participant = args.length > 1 ? args[1] : "OBDALIXBNK01";
		String keyFolder = args.length > 2 ? args[2] : "keys";
		String password = args.length > 3 ? args[3] : "changeit";
		loadKeys(participant, keyFolder, password);
		APIServerStandIn server = new APIServerStandIn(port, participant);
		server.setReuseAddr(true);
		server.start();
		System.out.println("API server stand-in listening on 127.0.0.1:" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				server.command(line.trim());
			} catch (Exception e) {
				System.out.println("Not sent - " + e);
			}
		}
	}

	static void loadKeys(String participant, String keyFolder, String password) throws Exception {
		GlobalVariables.p_Source = SharedValues.serverCode;
		SharedValues.participantCertificates = new HashMap<>();
		KeyStore keyStore = readKeyStore(keyFolder + "/" + SharedValues.serverCode + ".pfx", password);
		String alias = keyStore.aliases().nextElement();
		SharedValues.participantCertificates.put(SharedValues.serverCode, new CertificateDTO(
				keyStore.getCertificate(alias).getPublicKey(), (PrivateKey) keyStore.getKey(alias, password.toCharArray())));
		SharedValues.participantCertificates.put(participant, new CertificateDTO(readPublicKey(keyFolder + "/" + participant + ".cer"), null));
	}

	static KeyStore readKeyStore(String fileName, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(fileName)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	static PublicKey readPublicKey(String fileName) throws Exception {
		try (InputStream in = new FileInputStream(fileName)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
	}

	void command(String line) throws Exception {
		if (line.isEmpty()) {
			return;
		}
		String[] parts = line.split(" ", 3);
		if (parts[0].equals("nack")) {
			AcknowledgeMessage nack = new AcknowledgeMessage();
			Header header = nack.getACKMessageHeader(participant);
			header.setmessageType(header.getMessageTypeForMessageClassName(MessageType.NegativeAcknowledge));
			send(formationService.getMessageByteArray(header,
					nack.getAckMessageBody("", parts.length > 1 ? parts[1] : NackReason.Others.toString())));
		} else if (parts[0].equals("repeat")) {
			send(lastTransaction);
		} else if (parts[0].equals("badsign")) {
			byte[] frame = lastTransaction.clone();
			frame[frame.length - 1] ^= 1;
			send(frame);
		} else if (parts.length == 3) {
			String content = parts[2].startsWith("@") ? readText(parts[2].substring(1)) : parts[2];
			String reference = "APS" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			InstructionMessage instruction = new InstructionMessage();
			Header header = instruction.getInstructionMessageHeader(participant);
			header.setmessageReferenceNo(reference);
			lastTransaction = formationService.getMessageByteArray(header, instruction.getInstructionMessageBody(reference,
					parts[0], SharedValues.serverCode, participant, content, Boolean.parseBoolean(parts[1])));
			send(lastTransaction);
		} else {
			System.out.println("Use: TYPE ISLAST CONTENT | nack REASON | repeat | badsign");
		}
	}

	/**
	 * The file's text with CRLF line ends, as PI messages need them.
	 */
	static String readText(String fileName) throws Exception {
		return new String(Files.readAllBytes(Paths.get(fileName))).trim().replace("\r\n", "\n").replace("\n", "\r\n");
	}

	private void send(byte[] frame) {
		broadcast(encodingService.encodeByteArrayToString(frame));
		System.out.println("Sent " + frame.length + " bytes");
	}

	@Override
	public void onMessage(WebSocket connection, String text) {
		byte[] frame = encodingService.decodeStringToByteArray(text);
		byte[] headerBytes = formationService.getHeaderBytesFromMessageBytes(frame);
		byte[] bodyBytes = formationService.getBodyBytesFromMessageBytes(frame);
		Header header = formationService.getMessageHeader(headerBytes);
		MessageType type = header.getMessageClassNameForMessageType(header.getmessageType());
		System.out.println("Received " + type + " from " + header.getsource() + " " + header.getmessageReferenceNo());
		if (!formationService.VerifyDigitalSignInMessage(header.getsource(), headerBytes, bodyBytes)) {
			System.out.println("  invalid digital signature");
			AcknowledgeMessage nack = new AcknowledgeMessage();
			Header nackHeader = nack.getACKMessageHeader(header.getsource());
			nackHeader.setmessageType(nackHeader.getMessageTypeForMessageClassName(MessageType.NegativeAcknowledge));
			connection.send(encodingService.encodeByteArrayToString(formationService.getMessageByteArray(nackHeader,
					nack.getAckMessageBody(header.getmessageReferenceNo(), NackReason.InvalidDigitalSignature.toString()))));
			return;
		}
		IMessage body = formationService.getMessageBody(header, bodyBytes);
		if (type == MessageType.Registration) {
			System.out.println("  participant " + ((RegistrationMessage) body).GetParticipantCode());
		} else if (type == MessageType.HeartBeat) {
			HeartBeatMessage heartBeat = new HeartBeatMessage();
			connection.send(encodingService.encodeByteArrayToString(
					formationService.getMessageByteArray(heartBeat.getHearBeatHeader(header.getsource()), heartBeat)));
		} else if (type == MessageType.Transaction) {
			InstructionMessage instruction = (InstructionMessage) body;
			System.out.println("  " + instruction.GetMessageType() + " last=" + instruction.getIsLast() + "\n" + instruction.GetMessage());
			AcknowledgeMessage ack = new AcknowledgeMessage();
			connection.send(encodingService.encodeByteArrayToString(formationService.getMessageByteArray(
					ack.getACKMessageHeader(header.getsource()), ack.getAckMessageBody(header.getmessageReferenceNo(), ""))));
		} else {
			System.out.println("  " + ((AcknowledgeMessage) body).GetMessageReferenceNo());
		}
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		System.out.println("Connected " + connection.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		System.out.println("Disconnected " + connection.getRemoteSocketAddress());
	}

	@Override
	public void onError(WebSocket connection, Exception ex) {
		System.out.println("Error " + ex);
	}

	@Override
	public void onStart() {
	}
}
