package com.obdalix.stubs;

import com.obdalix.pi.message.AcknowledgementMessage;
import com.obdalix.pi.message.MessageHeader;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.service.DigitalSignatureService;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;

/**
 * STAND-IN of the bank's HUB, for local runs only; the real HUB is the bank's own system. It
 * prints every PI message it gets and answers FX messages with an AD01.
 *
 * http mode: serves /<identifier>/message-from-pi on listenPort and posts its messages to the PI's
 * /participantinterface/send. tcp mode: connects to the PI's TCP port.
 *
 * Standard input lines: "TYPE @bodyfile" sends the body under a new header (B-source MRN, current
 * timestamp), "raw @file" sends the file as it is, "repeat" sends the last message again.
 *
 * With a key folder, the messages it forms are signed with HUB.pfx and the PI's are checked with
 * <participant>.cer; an FX message whose signature fails gets an AD01 with the rejection.
 *
 * Usage: HUBStandIn http|tcp [participant] [piPort] [listenPort] [identifier] [keyFolder password]
 */
public class HUBStandIn {

	private final String participant;
	private int sequence = LocalTime.now().toSecondOfDay() * 10;
	private String lastMessage;
	private PrivateKey hubKey;
	private PublicKey piKey;

	HUBStandIn(String participant) {
		this.participant = participant;
	}

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "tcp";
		String participant = args.length > 1 ? args[1] : "OBDALIXBNK01";
		boolean http = mode.equals("http");
		int piPort = args.length > 2 ? Integer.parseInt(args[2]) : 9100;
		HUBStandIn hub = new HUBStandIn(participant);
		if (args.length > 6) {
			KeyStore keyStore = APIServerStandIn.readKeyStore(args[5] + "/HUB.pfx", args[6]);
			hub.hubKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), args[6].toCharArray());
			hub.piKey = APIServerStandIn.readPublicKey(args[5] + "/" + participant + ".cer");
		}
		OutputStream tcpOut = null;
		HttpClient httpClient = HttpClient.newHttpClient();
		if (http) {
			int listenPort = args.length > 3 ? Integer.parseInt(args[3]) : 9200;
			String identifier = args.length > 4 ? args[4] : "hub";
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
			server.createContext("/" + identifier + "/message-from-pi", exchange -> {
				String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] reply = hub.received(message).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			server.start();
			System.out.println("HUB stand-in serving http://127.0.0.1:" + listenPort + "/" + identifier + "/message-from-pi");
		} else {
			Socket socket = new Socket("127.0.0.1", piPort);
			tcpOut = socket.getOutputStream();
			OutputStream out = tcpOut;
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						byte[] header = new byte[MessageValues.headerSize];
						in.readFully(header);
						int length = Integer.parseInt(new String(header, StandardCharsets.UTF_8).substring(
								MessageValues.messageSizeStartPosition, MessageValues.messageSizeStartPosition + MessageValues.messageSizeLength));
						byte[] rest = new byte[length - MessageValues.headerSize];
						in.readFully(rest);
						String reply = hub.received(new String(header, StandardCharsets.UTF_8) + new String(rest, StandardCharsets.UTF_8));
						if (!reply.isEmpty()) {
							write(out, reply);
						}
					}
				} catch (Exception e) {
					System.out.println("Connection closed - " + e);
					System.exit(0);
				}
			});
			reader.setDaemon(true);
			reader.start();
			System.out.println("HUB stand-in connected to 127.0.0.1:" + piPort);
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			try {
				String message = hub.command(line.trim());
				if (message == null) {
					continue;
				}
				if (http) {
					HttpResponse<String> response = httpClient.send(HttpRequest
							.newBuilder(URI.create("http://127.0.0.1:" + piPort + "/participantinterface/send"))
							.POST(HttpRequest.BodyPublishers.ofString(message)).build(), HttpResponse.BodyHandlers.ofString());
					System.out.println("Reply " + response.statusCode() + ":\n" + response.body());
				} else {
					write(tcpOut, message);
				}
			} catch (Exception e) {
				System.out.println("Not sent - " + e);
			}
		}
	}

	private static synchronized void write(OutputStream out, String message) throws Exception {
		out.write(message.getBytes(StandardCharsets.UTF_8));
		out.flush();
		System.out.println("Sent:\n" + message);
	}

	/**
	 * The message to send for the line, or null.
	 */
	String command(String line) throws Exception {
		String[] parts = line.split(" ", 2);
		if (parts[0].equals("repeat")) {
			return lastMessage;
		} else if (parts.length == 2 && parts[1].startsWith("@")) {
			String text = APIServerStandIn.readText(parts[1].substring(1));
			lastMessage = parts[0].equals("raw") ? text : sign(form(parts[0], text));
			return lastMessage;
		}
		System.out.println("Use: TYPE @bodyfile | raw @file | repeat");
		return null;
	}

	/**
	 * Prints the message and gives the reply: an AD01 for an FX message, else "".
	 */
	synchronized String received(String message) {
		System.out.println("Received:\n" + message);
		MessageStatus status = piKey == null ? null : new DigitalSignatureService().checkPIMessage(message, piKey);
		System.out.println(piKey == null ? "" : status == null ? "Signature verified" : "Signature rejected - " + status.getReason());
		String type = message.length() > 11 ? message.substring(10, 14) : "";
		if (!type.startsWith("FX")) {
			return "";
		}
		AcknowledgementMessage acknowledgement = new AcknowledgementMessage();
		acknowledgement.setTagValue("20", message.substring(14, 39));
		acknowledgement.setTagValue("21", status == null ? "0000000" : status.getStatusCode());
		acknowledgement.setTagValue("22", status == null ? "Accepted" : status.getReason());
		return sign(form("AD01", acknowledgement.formAndGet()));
	}

	/**
	 * The message with the HUB's {D:} block when it has a key, else as it is.
	 */
	private String sign(String message) {
		try {
			return hubKey == null ? message : new DigitalSignatureService().signPIMessage(message, hubKey);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to sign - " + e, e);
		}
	}

	/**
	 * The body under a new header with the next B-source MRN.
	 */
	synchronized String form(String type, String body) {
		MessageHeader header = new MessageHeader();
		header.setMessageLength(Integer.toString(MessageValues.headerSize + MessageValues.sNewLineCharacter.length() + body.length()));
		header.setChannel(MessageValues.piChannel);
		header.setMessageType(type);
		header.setMessageReferenceNo(participant + "B" + new SimpleDateFormat(MessageValues.sMRNTimestampFormat).format(new Date())
				+ String.format("%06d", ++sequence));
		header.setOriginatingTimestamp(new SimpleDateFormat(MessageValues.sOriginatingTimeStampFormat).format(new Date()));
		return header.formAndGet() + MessageValues.sNewLineCharacter + body;
	}
}
