/*
 * Tests the link rules without a real API server; only the connect test runs a local websocket
 * server. The ack test subclasses WebsocketClient so that sendMessage records the bytes and sets
 * the ack or nack flag, possibly from another thread. It then times
 * APIMessageSendingService.checkAckAndSendMessage against its retry limit. The IP test calls the
 * private isValidIP by reflection. The connect test times the retry loop first against a closed
 * port, then against a server that starts late.
 */
package com.obdalix.participantinterface;

import static org.assertj.core.api.Assertions.assertThat;

import com.obdalix.api.services.dto.APIQueueDTO;
import com.obdalix.participantinterface.api.communication.WebsocketClient;
import com.obdalix.participantinterface.api.service.APIMessageSendingService;
import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.api.service.ProxyConfigService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.test.util.ReflectionTestUtils;

@Timeout(30)
class APILinkRulesTest {

	private static final String DEST = "BNK01";
	/**
	 * Shared by all sends in one test, so the single-element check holds only right after the
	 * first send.
	 */
	private final List<byte[]> sent = new CopyOnWriteArrayList<>();
	private WebsocketClient client;
	private long elapsedMs;
	private int replyDelayMs = 40;

	/** reply: null = peer stays silent, true = ack, false = nack, each replyDelayMs after the send (0: within it). */
	private APIMessageSendingService link(Boolean reply, boolean sendFails) {
		client = new WebsocketClient() {
			@Override
			public void sendMessage(byte[] message) {
				if (sendFails) {
					throw new IllegalStateException("Not connected");
				}
				sent.add(message);
				if (reply != null) {
					Runnable answer = () -> {
						if (reply) {
							insertIntoAckReceived(DEST, true);
						} else {
							insertIntoNAckReceived(DEST, true);
						}
					};
					if (replyDelayMs == 0) {
						answer.run();
					} else {
						new Thread(() -> {
							pause(replyDelayMs);
							answer.run();
						}).start();
					}
				}
			}
		};
		APIMessageSendingService service = new APIMessageSendingService();
		// 30 checks at 30 ms apart give the 900 ms give-up time asserted below.
		ReflectionTestUtils.setField(service, "ackCheckIntevalInMilliSec", "30");
		ReflectionTestUtils.setField(service, "ackCheckRetryCount", "30");
		// The service works through the fake client, so no socket is opened.
		service.initialise(client);
		return service;
	}

	private boolean send(APIMessageSendingService service) {
		long start = System.nanoTime();
		boolean result = service.checkAckAndSendMessage(DEST, new APIQueueDTO("M1", "payload".getBytes()));
		elapsedMs = (System.nanoTime() - start) / 1_000_000;
		return result;
	}

	@Test
	void ackWaitEndsOnAckNackRetryLimitOrFailedSend() {
		assertThat(send(link(true, false))).isTrue();
		assertThat(elapsedMs).as("ack ends the wait early").isLessThan(600);
		// The payload bytes reach the client unchanged.
		assertThat(sent).singleElement().isEqualTo("payload".getBytes());
		replyDelayMs = 0;
		// With a delay of 0 the ack is set before sendMessage returns, and it must still be seen.
		assertThat(send(link(true, false))).as("an ack that comes at once counts").isTrue();
		replyDelayMs = 40;

		assertThat(send(link(false, false))).isFalse();
		assertThat(elapsedMs).as("nack ends the wait early").isLessThan(600);

		APIMessageSendingService silent = link(null, false);
		// The flag is set before the send, so to pass the service must reset it when it sends.
		client.insertIntoAckReceived(DEST, true); // a stale ack of an earlier message must not count
		assertThat(send(silent)).isFalse();
		// 890 ms leaves a little slack under 30 x 30 = 900 ms for timer granularity.
		assertThat(elapsedMs).as("gives up after 30 x 30 ms").isBetween(890L, 5000L);

		// With sendFails the fake throws as the real client does when it is down; the service must
		// report false without waiting.
		assertThat(send(link(true, true))).isFalse();
		assertThat(elapsedMs).as("failed send does not wait").isLessThan(300);
	}

	@Test
	void isValidIpAcceptsValidAddressesAndHostNames() {
		APIWebSocketService service = new APIWebSocketService();
		// isValidIP is private, so reflection reaches it.
		Function<String, Boolean> valid = ip -> ReflectionTestUtils.invokeMethod(service, "isValidIP", ip);
		assertThat(valid.apply("127.0.0.1")).isTrue();
		assertThat(valid.apply("300.1.1.1")).isFalse();
		assertThat(valid.apply("api.example")).isTrue();
		assertThat(valid.apply("::1")).isTrue();
		assertThat(valid.apply("1:2:3")).isFalse();
	}

	@Test
	void connectRetriesWhileAttemptsRemainThenGivesUp() throws Exception {
		ProxyConfigService proxy = new ProxyConfigService();
		ReflectionTestUtils.setField(proxy, "proxyType", "NoProxy");
		int port;
		// Binding port 0 and closing at once gives a free port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		WebsocketClient down = new WebsocketClient();
		long start = System.nanoTime();
		down.initalise(new APIWebSocketService(), "127.0.0.1", port, "127.0.0.1", port, 3, 50, proxy);
		// 3 attempts at 50 ms apart take at least 100 ms, two sleeps.
		assertThat((System.nanoTime() - start) / 1_000_000).isBetween(100L, 5000L);
		assertThat(down.getConnected()).isFalse();

		CountDownLatch registered = new CountDownLatch(1);
		APIWebSocketService parent = new APIWebSocketService() {
			@Override
			public void generateAndSentRegistrationMessage() {
				registered.countDown();
			}
		};
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) { }
			public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
			public void onMessage(WebSocket conn, String message) { }
			public void onError(WebSocket conn, Exception ex) { }
			public void onStart() { }
		};
		// Lets the server bind the port that was just closed.
		server.setReuseAddr(true);
		WebsocketClient up = new WebsocketClient();
		try {
			new Thread(() -> {
				// The server starts about 300 ms in, so the first attempts are refused and a later
				// one, 50 ms apart, succeeds.
				pause(300);
				server.start();
			}).start();
			start = System.nanoTime();
			// 40 attempts at 50 ms cover well over the 300 ms start delay.
			up.initalise(parent, "127.0.0.1", port, "127.0.0.1", port, 40, 50, proxy);
			assertThat((System.nanoTime() - start) / 1_000_000).as("connected on a later attempt").isGreaterThan(250);
			assertThat(up.getConnected()).isTrue();
			assertThat(registered.await(2, TimeUnit.SECONDS)).as("registers on open").isTrue();
		} finally {
			// With 0 attempts the connect loop never runs, so the reconnect that the server stop
			// sets off returns at once.
			ReflectionTestUtils.setField(up, "reconnectAttemptCount", 0); // no reconnect loop after stop
			server.stop(200);
		}
	}

	/**
	 * Restores the interrupt flag, so helper threads simply end early.
	 */
	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
