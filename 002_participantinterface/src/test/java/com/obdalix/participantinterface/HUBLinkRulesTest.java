/*
 * Tests the HUB link's wait for an acknowledgement and the framing of PI messages on a socket. The
 * send helper wires a HUBMessageSendingService to a stub client that records each message and,
 * when asked, sets the ack flag on a HUBMessagingService from a second thread, then times
 * sendAndWaitForAck. The socket tests bind a loopback server channel and drive SocketMessageIo
 * directly. readMessage is fed split, malformed and closed input, and writeMessage is given a
 * multi-megabyte text on a non-blocking channel.
 */
package com.obdalix.participantinterface;

import static org.assertj.core.api.Assertions.assertThat;

import com.obdalix.participantinterface.hub.service.HUBMessageSendingService;
import com.obdalix.participantinterface.hub.service.HUBMessagingService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.participantinterface.transport.SocketMessageIo;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * JUnit applies this to each test method, so a read or ack wait that never ends fails the test
 * after 30 seconds instead of hanging the build.
 */
@Timeout(30)
class HUBLinkRulesTest {

	/**
	 * Messages handed to the stub client accumulate across the send calls of one test, so the
	 * containsExactly check must run right after the first call.
	 */
	private final List<String> sent = new CopyOnWriteArrayList<>();
	/**
	 * Wall time in ms of the last sendAndWaitForAck call, read by the assertions after each send.
	 */
	private long elapsedMs;

	/** ack: whether the HUB answers (AD01) 60 ms after a successful send. */
	private boolean send(boolean sends, boolean ack) {
		HUBMessagingService messagingService = new HUBMessagingService();
		HUBMessageSendingService service = new HUBMessageSendingService();
		// Both settings are injected as strings: 20 ms between checks and 30 checks, so a missing
		// ack ends the wait after about 30 x 20 = 600 ms.
		ReflectionTestUtils.setField(service, "ackCheckIntevalInMilliSec", "20");
		ReflectionTestUtils.setField(service, "ackCheckRetryCount", "30");
		// The sends flag drives both the send result and isConnected, and the ack thread starts
		// only after a successful send, so a failed send is never acknowledged.
		service.setClient(new ICommunicationInterface() {
			public Boolean sendMessage(String message) {
				sent.add(message);
				if (sends && ack) {
					// The flag is set 60 ms later from another thread, so the wait loop must see a
					// value written outside the calling thread.
					new Thread(() -> {
						APILinkRulesTest.pause(60);
						messagingService.setAckReceived(true);
					}).start();
				}
				return sends;
			}

			public Boolean isConnected() {
				return sends;
			}
		});
		long start = System.nanoTime();
		// The second argument is the text the stub records, as the containsExactly("MSG-1") check
		// shows.
		boolean result = service.sendAndWaitForAck(messagingService, new PIQueueDTO("F1", "MSG-1"));
		elapsedMs = (System.nanoTime() - start) / 1_000_000;
		return result;
	}

	@Test
	void ackWaitEndsOnAckRetryLimitOrFailedSend() {
		assertThat(send(true, true)).isTrue();
		// 400 ms leaves room for the 60 ms ack delay plus one 20 ms check interval, while staying
		// well below the 600 ms give-up time.
		assertThat(elapsedMs).as("ack ends the wait early").isLessThan(400);
		assertThat(sent).containsExactly("MSG-1");

		assertThat(send(true, false)).isFalse();
		assertThat(elapsedMs).as("gives up after 30 x 20 ms").isBetween(590L, 5000L);

		assertThat(send(false, false)).isFalse();
		assertThat(elapsedMs).as("failed send does not wait").isLessThan(300);
	}

	/**
	 * The five digits after "{H:" hold the full length: 3 for "{H:" plus 5 for the digits plus the
	 * rest, so the field equals text.length().
	 */
	private static String piText() {
		String rest = "01AD03OBDALIXBNK01B26121700000120261217101530}\r\n{B:\r\n{00:\r\n}\r\n}";
		return "{H:" + String.format("%05d", 8 + rest.length()) + rest;
	}

	/**
	 * A channel write may send only part of the buffer, so the loop repeats until nothing remains.
	 */
	private static void write(SocketChannel channel, String text) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(text.getBytes());
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	@Test
	void readMessageReassemblesFramesAndRejectsBadLengthOrClosedPeer() throws Exception {
		SocketMessageIo io = new SocketMessageIo();
		String text = piText();
		// The header is the first 54 characters, which the assertion confirms by checking that
		// they end with "}".
		assertThat(text.substring(0, 54)).endsWith("}");
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel client = SocketChannel.open(server.getLocalAddress());
				SocketChannel accepted = server.accept()) {
			// The first 30 characters stop inside the 54-character header, and the next 30 finish
			// it and start the body. readMessage must therefore keep reading across several
			// arrivals.
			write(client, text.substring(0, 30)); // header split, then body split
			// The 50 ms pauses make each part arrive separately while readMessage is already
			// blocked on the accepted channel.
			CompletableFuture.runAsync(() -> {
				try {
					APILinkRulesTest.pause(50);
					write(client, text.substring(30, 60));
					APILinkRulesTest.pause(50);
					write(client, text.substring(60));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertThat(io.readMessage(accepted)).isEqualTo(text);

			// A length of 53 is below the 54-character header, so readMessage gives an empty
			// string.
			write(client, "{H:00053" + text.substring(8, 54)); // length below the header size
			assertThat(io.readMessage(accepted)).isEmpty();
			write(client, "{H:0A071" + text.substring(8, 54)); // not a number
			assertThat(io.readMessage(accepted)).isEmpty();

			// Closing the client gives end of stream on the accepted channel, which readMessage
			// also reports as an empty string.
			client.close();
			assertThat(io.readMessage(accepted)).isEmpty();
		}
	}

	@Test
	void writeMessageDeliversEveryByteOnPartialWrites() throws Exception {
		StringBuilder big = new StringBuilder();
		// The text is ASCII digits and commas of at least 3,000,000 characters, so its byte count
		// equals its length, which the reader's out.size() < text.length() loop relies on.
		for (int i = 0; big.length() < 3_000_000; i++) {
			big.append(i).append(',');
		}
		String text = big.toString();
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel client = SocketChannel.open(server.getLocalAddress());
				SocketChannel accepted = server.accept()) {
			// With a full send buffer a non-blocking write can return 0, so writeMessage must
			// retry until every byte has left.
			accepted.configureBlocking(false); // forces partial and zero-byte writes
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteBuffer buffer = ByteBuffer.allocate(8192);
				try {
					while (out.size() < text.length()) {
						buffer.clear();
						client.read(buffer);
						out.write(buffer.array(), 0, buffer.position());
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return out.toString();
			});
			assertThat(new SocketMessageIo().writeMessage(accepted, text)).isTrue();
			assertThat(received.get(10, TimeUnit.SECONDS)).isEqualTo(text);
		}
	}
}
