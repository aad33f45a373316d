/*
 * Runs the whole program in a Spring Boot context with the PI link on HTTP and encryption
 * required. A TestAPIServer and a JDK HttpServer stand in for the API server and the HUB. Before
 * the context starts, keys for the member, the HUB and the APS are written to one folder and ports
 * are chosen. The HUB handler records each posted body and replies with an AD01 signed with the
 * HUB key that echoes the body's MRN, unless silent is set. Tests run in order on one instance,
 * and the later ones rely on the first having started the program.
 */
package com.obdalix.participantinterface;

import static com.obdalix.participantinterface.TestMessages.await;
import static com.obdalix.participantinterface.TestMessages.customer;
import static com.obdalix.participantinterface.TestMessages.freePort;
import static com.obdalix.participantinterface.TestMessages.fx01;
import static com.obdalix.participantinterface.TestMessages.fxBody;
import static com.obdalix.participantinterface.TestMessages.member;
import static com.obdalix.participantinterface.TestMessages.mrn;
import static com.obdalix.participantinterface.TestMessages.piText;
import static com.obdalix.participantinterface.TestMessages.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.service.DigitalSignatureService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program on the HTTP link to a test HUB, with signed PI messages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpLinkTest extends ProgramTest {

	static Path base;
	static int piPort;
	static KeyPair piKeys;
	static KeyPair hubKeys;
	static TestAPIServer api;
	static HttpServer hub;
	/**
	 * The server's handler thread adds to this queue while the test thread polls it with a
	 * timeout.
	 */
	static BlockingQueue<String> receivedAtHUB = new LinkedBlockingQueue<>();
	/**
	 * Written by the test thread and read and cleared by the HTTP server's handler thread.
	 */
	static volatile boolean silent;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		base = Files.createTempDirectory("pi-http");
		piKeys = TestKeys.write(base.resolve("keys"), member, "pass");
		hubKeys = TestKeys.write(base.resolve("keys"), "HUB", "pass");
		// The API and PI ports are chosen up front because they go into the configuration. The HUB
		// binds port 0 and its real port is read back from getAddress.
		int apiPort = freePort();
		api = new TestAPIServer(apiPort, TestKeys.write(base.resolve("keys"), "APS", "pass").getPrivate());
		api.start();
		piPort = freePort();
		hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hub.createContext("/hub/message-from-pi", exchange -> {
			String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			receivedAtHUB.add(message);
			if (silent) {
				// The flag is cleared here, so only the next message goes unanswered. Returning
				// without sendResponseHeaders sends no reply to this post.
				silent = false; // no answer to this one
				return;
			}
			// Characters 14 to 39 of the posted text are its MRN. They go into tag 20, with
			// 0000000 in tag 21, so the program can match this answer to its message.
			byte[] reply = signed(piText("AD01", mrn(90), "20261217101530",
					"{B:\r\n{00:\r\n20^" + message.substring(14, 39) + "\r\n21^0000000\r\n22^Accepted\r\n}\r\n}")).getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		hub.start();
		addProperties(registry, base, apiPort, piPort);
		registry.add("ccilfx.pi.protocol", () -> "HTTP");
		registry.add("ccilfx.pi.hub.port", () -> hub.getAddress().getPort());
		registry.add("ccilfx.pi.encryptionRequired", () -> true);
		registry.add("ccilfx.pi.PFXDirectory", () -> base.resolve("keys").toString());
		registry.add("ccilfx.pi.CERDirectory", () -> base.resolve("keys").toString());
		registry.add("ccilfx.pi.PFXPassword", () -> "pass");
		// The 3000 ms REST timeout ends the unanswered post of the third test well within the 10 s
		// that test waits for the resend.
		registry.add("ccilfx.pi.rest.connectiontimeout", () -> 3000);
	}

	@AfterAll
	void stop() throws Exception {
		hub.stop(0);
		api.stop();
	}

	static String signed(String text) {
		try {
			// The signature covers the text as given and is appended as a {D:...} block, using the
			// HUB's private key.
			return text + "{D:" + new DigitalSignatureService().signContent(text, hubKeys.getPrivate()) + "}";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Null when the text ends with a {D:} block that verifies with the PI's key. */
	static Object signatureError(String text) {
		return new DigitalSignatureService().checkPIMessage(text, piKeys.getPublic());
	}

	HttpResponse<String> post(String route, String body) throws Exception {
		// A new client is built on each call, and every route sits under /participantinterface/ on
		// the PI port.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + piPort + "/participantinterface/" + route))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	@Order(1)
	void routesAnswerOnceStartedAndSignaturesAreChecked() throws Exception {
		String fx01 = fx01(mrn(1), "1", customer);
		// Before startProgram the send route answers 404.
		assertThat(post("send", signed(fx01)).statusCode()).isEqualTo(404);
		startProgram();

		assertThat(post("connect", "127.0.0.1").body()).isEqualTo("Connected");
		String accepted = post("send", signed(fx01)).body();
		assertThat(tag(accepted, "21")).isEqualTo("0000000");
		assertThat(signatureError(accepted)).isNull();
		// The API server receives the signed text unchanged, with its {D:} block still attached.
		assertThat(((InstructionMessage) api.next(MessageType.Transaction, 5000).body()).GetMessage()).isEqualTo(signed(fx01));

		// Unsigned text is rejected with 0030001. Text altered after signing (C001 changed to
		// C009) is rejected with 0030003, and neither reaches the API server.
		assertThat(tag(post("send", fx01(mrn(2), "1", customer)).body(), "21")).isEqualTo("0030001");
		String tampered = signed(fx01(mrn(3), "1", customer)).replace("C001", "C009");
		assertThat(tag(post("send", tampered).body(), "21")).isEqualTo("0030003");
		assertThat(api.next(MessageType.Transaction, 1000)).isNull();
	}

	@Test
	@Order(2)
	void bodyFromAPIIsPostedToHUBAndItsAnswerAcknowledgesIt() throws Exception {
		api.sendTransaction("APSFX06", "FX06", fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^Done\r\n}\r\n"), true);
		String fx06 = receivedAtHUB.poll(5, TimeUnit.SECONDS);
		assertThat(fx06.substring(10, 14)).isEqualTo("FX06");
		assertThat(signatureError(fx06)).isNull();
		// The length field at characters 3 to 8 counts the whole posted text, including its {D:}
		// block.
		assertThat(Integer.parseInt(fx06.substring(3, 8))).isEqualTo(fx06.length());
		// An acknowledged message is kept under Acked as MRN_timestamp.txt, where the timestamp is
		// characters 39 to 53, and the Outbox is left empty.
		Path acked = base.resolve("queue/PI_HUB/Acked/" + fx06.substring(14, 39) + "_" + fx06.substring(39, 53) + ".txt");
		assertThat(await(() -> acked.toFile().exists(), 5000)).isTrue();
		assertThat(base.resolve("queue/PI_HUB/Outbox").toFile().list()).isEmpty();
	}

	@Test
	@Order(3)
	void answerThatDoesNotComeIsAwaitedUntilTheTimeoutAndTheMessageSentAgain() throws Exception {
		silent = true;
		api.sendTransaction("APSSILENT", "FX06", fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^Silent\r\n}\r\n"), true);
		String fx06 = receivedAtHUB.poll(5, TimeUnit.SECONDS);
		// The same text arriving a second time shows that the unanswered message was sent again.
		assertThat(receivedAtHUB.poll(10, TimeUnit.SECONDS)).isEqualTo(fx06);
	}
}
