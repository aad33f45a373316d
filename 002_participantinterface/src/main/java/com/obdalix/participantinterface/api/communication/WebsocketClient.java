/*
 * Keeps one websocket link to the API server up on behalf of the parent service. initalise stores
 * the settings and runs a blocking connect loop that builds a fresh library client for each
 * attempt. The client callbacks mark the link open, ask the parent to register and pass each text
 * frame to the parent. When an open link closes, they start one background reconnect thread,
 * guarded by an atomic flag. The volatile client and connected fields are shared by the caller's
 * thread, the library's callback threads and that reconnect thread. Other services also read and
 * set the per-participant queues and ack and nack flags kept here.
 */
package com.obdalix.participantinterface.api.communication;

import com.obdalix.api.services.dto.APIQueueDTO;
import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.api.service.ProxyConfigService;
import com.obdalix.participantinterface.enumeration.ProxyTypes;
import com.obdalix.service.EncodingService;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websocket link to the API server. Frames travel as Base64 text. It registers on every open,
 * hands each received frame to the parent, reconnects when the link closes, and keeps the outgoing
 * queue and the ack and nack state per participant.
 */
public class WebsocketClient {

	private Logger log = LoggerFactory.getLogger(WebsocketClient.class);

	private APIWebSocketService parent;
	private URI serverUri;
	private int reconnectAttemptCount;
	private int reconnectIntervalInMilliSec;
	private ProxyConfigService proxyConfig;

	private EncodingService encodingService = new EncodingService();
	private volatile WebSocketClient client;
	/**
	 * Set only in onOpen and in onClose of the current client; sendMessage and handleDisconnection
	 * read it to choose between sending, closing and reconnecting.
	 */
	private volatile Boolean connected = false;
	/**
	 * Lets at most one reconnect thread run at a time; it is reset in a finally so that a later
	 * close can start another.
	 */
	private AtomicBoolean reconnecting = new AtomicBoolean(false);

	/**
	 * A plain HashMap, but every access to it goes through the two synchronized methods below,
	 * which keeps it consistent across threads.
	 */
	private Map<String, Queue<APIQueueDTO>> participantWiseQueue = new HashMap<>();
	/**
	 * Concurrent maps because the flags are written and read from different threads; the getters
	 * hand out the live maps, so callers can change them directly.
	 */
	private Map<String, Boolean> isAckReceived = new ConcurrentHashMap<>();
	private Map<String, Boolean> isNAckReceived = new ConcurrentHashMap<>();

	/**
	 * Connects to ws://host:port/, trying up to reconnectAttemptCount times.
	 */
	public void initalise(APIWebSocketService parent, String host, Integer port, String hostName, Integer portValue,
			Integer reconnectAttemptCount, Integer reconnectIntervalInMilliSec, ProxyConfigService proxyConfig) {
		this.parent = parent;
		this.serverUri = URI.create("ws://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + "/");
		this.reconnectAttemptCount = reconnectAttemptCount;
		this.reconnectIntervalInMilliSec = reconnectIntervalInMilliSec;
		this.proxyConfig = proxyConfig;
		// Blocks the caller until connected or out of attempts; the result is dropped, so callers
		// learn the outcome from getConnected.
		connect();
	}

	/**
	 * True once connected; false when every attempt failed.
	 */
	private boolean connect() {
		// With a count of 0 or less the loop never runs and false comes back at once. With 3
		// attempts at 50 ms, a server that is down costs two 50 ms sleeps, with none after the
		// last try.
		for (int attempt = 1; attempt <= reconnectAttemptCount; attempt++) {
			try {
				log.info("Connecting to " + serverUri + " - attempt " + attempt);
				// The new client is stored before connecting, so onClose of any older client fails
				// the this == client check and starts no reconnect.
				client = createClient();
				if (client.connectBlocking()) {
					return true;
				}
				if (attempt < reconnectAttemptCount) {
					Thread.sleep(reconnectIntervalInMilliSec);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller or the reconnect thread and stops
				// retrying.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		log.error("Unable to connect to " + serverUri + " after " + reconnectAttemptCount + " attempts");
		return false;
	}

	private WebSocketClient createClient() {
		WebSocketClient returnValue = new WebSocketClient(serverUri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				log.info("Connected to " + serverUri);
				connected = true;
				// Runs on every successful open, reconnects included, so the server gets a
				// registration each time the link comes back.
				parent.generateAndSentRegistrationMessage();
			}

			@Override
			public void onMessage(String message) {
				parent.processReceivedMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Only the current link, once it was open, reconnects. A failed attempt is retried
				// by the connect loop itself.
				if (this == client && connected) {
					log.info("Disconnected from " + serverUri + " - " + reason);
					connected = false;
					reconnectInBackground();
				}
			}

			@Override
			public void onError(Exception ex) {
				log.error("Websocket error - " + ex.getMessage());
			}
		};
		// The proxy is applied while the client is built, before connectBlocking opens the socket.
		setProxy(returnValue);
		return returnValue;
	}

	private void setProxy(WebSocketClient webSocketClient) {
		ProxyTypes proxyType = proxyConfig.getProxyType();
		if (proxyType == ProxyTypes.NoProxy) {
			return;
		}
		webSocketClient.setProxy(new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(proxyConfig.getProxyHost(), proxyConfig.getProxyPort())));
		if (proxyType != ProxyTypes.HostPortAlone) {
			// HostPortWithCredentials sends the bare user; any other credentialed type sends
			// domain and user joined by a backslash, e.g. ACME and pi give ACME\pi.
			String user = proxyType == ProxyTypes.HostPortWithCredentials ? proxyConfig.getProxyUser()
					: proxyConfig.getProxyDomain() + "\\" + proxyConfig.getProxyUser();
			char[] password = proxyConfig.getProxyPassword().toCharArray();
			// Basic authentication of a tunnel is off by default in the JDK.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			// setDefault replaces the JVM-wide authenticator; the proxy's challenge is answered
			// from it with the user and password captured above.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		}
	}

	private void reconnectInBackground() {
		// Only the first caller wins the compareAndSet and starts a thread; further closes or
		// disconnect requests are ignored while that thread runs.
		if (reconnecting.compareAndSet(false, true)) {
			new Thread(() -> {
				try {
					// Runs the same bounded loop as the first connect; if it gives up, the link
					// stays down until handleDisconnection is called again.
					connect();
				} finally {
					reconnecting.set(false);
				}
			}, "websocket-reconnect").start();
		}
	}

	/**
	 * Drops the link and connects again.
	 */
	public void handleDisconnection(String reason) {
		log.info("Disconnecting - " + reason);
		// An open link is closed, and its onClose does the reconnect; a link that is already down
		// raises no close event, so the reconnect is started directly.
		if (connected) {
			client.close();
		} else {
			reconnectInBackground();
		}
	}

	public Boolean getConnected() {
		return connected;
	}

	public void sendMessage(byte[] message) {
		// Fails at once instead of queuing, so a caller that catches the exception knows the frame
		// was not sent.
		if (!connected) {
			throw new IllegalStateException("Not connected to the API server");
		}
		client.send(encodingService.encodeByteArrayToString(message));
	}

	public synchronized void putMessageIntoQueue(String participant, APIQueueDTO message) {
		// Creates the FIFO queue on first use for a participant; messages leave in insertion
		// order.
		participantWiseQueue.computeIfAbsent(participant, key -> new LinkedList<>()).add(message);
	}

	/**
	 * The oldest queued message, or null when there is none.
	 */
	public synchronized APIQueueDTO checkAndGetMessageFromQueue(String participant) {
		Queue<APIQueueDTO> queue = participantWiseQueue.get(participant);
		// An unknown participant and an emptied queue both give null; the empty queue stays in the
		// map.
		return queue == null ? null : queue.poll();
	}

	public Map<String, Boolean> getIsAckReceived() {
		return isAckReceived;
	}

	public Map<String, Boolean> getIsNAckReceived() {
		return isNAckReceived;
	}

	/**
	 * A participant never written reads as false, not null; the same holds for the nack lookup
	 * below.
	 */
	public Boolean getAckReceivedParticipant(String participant) {
		return isAckReceived.getOrDefault(participant, false);
	}

	public Boolean getNAckReceivedParticipant(String participant) {
		return isNAckReceived.getOrDefault(participant, false);
	}

	public void insertIntoAckReceived(String participant, Boolean value) {
		isAckReceived.put(participant, value);
	}

	public void insertIntoNAckReceived(String participant, Boolean value) {
		isNAckReceived.put(participant, value);
	}
}
