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

import com.obdalix.api.message.AcknowledgeMessage;
import com.obdalix.api.message.Header;
import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.api.message.RegistrationMessage;
import com.obdalix.api.service.APIMessageFormationService;
import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.participantinterface.transport.PathConfig;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program started as ParticipantInterfaceApplication starts it, linked to a test API server and
 * to a test HUB over TCP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class TcpLinkTest extends ProgramTest {

	static Path base;
	static int apiPort;
	static int piPort;
	static KeyPair apsKeys;
	static TestAPIServer api;
	static String waiting = piText("FX06", member + "P261217999999", "20261217101530",
			fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^Waiting\r\n}\r\n"));

	Socket hub;
	DataInputStream hubIn;

	@LocalServerPort
	int serverPort;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		base = Files.createTempDirectory("pi-tcp");
		KeyPair piKeys = TestKeys.write(base.resolve("keys"), member, "pass");
		apsKeys = TestKeys.write(base.resolve("keys"), "APS", "pass");
		apiPort = freePort();
		piPort = freePort();
		api = new TestAPIServer(apiPort, apsKeys.getPrivate());
		api.start();
		// A message formed before a stop, never acknowledged: it waits in the API queue folder.
		GlobalVariables.p_Source = member;
		SharedValues.participantCertificates = new HashMap<>();
		SharedValues.participantCertificates.put(member, new CertificateDTO(piKeys.getPublic(), piKeys.getPrivate()));
		InstructionMessage pending = new InstructionMessage();
		Header header = pending.getInstructionMessageHeader("APS");
		header.setmessageReferenceNo("PENDING");
		Files.createDirectories(base.resolve("queue/API"));
		Files.write(base.resolve("queue/API/PENDING.txt"), new APIMessageFormationService().getMessageByteArray(header,
				pending.getInstructionMessageBody("PENDING", "FX01", member, "APS", "pending text", true)));
		// A message for the HUB queued while the HUB was away: it waits in the Outbox folder.
		Files.createDirectories(base.resolve("queue/PI_HUB/Outbox"));
		Files.writeString(base.resolve("queue/PI_HUB/Outbox/" + waiting.substring(14, 39) + "_20261217101530.txt"), waiting);
		addProperties(registry, base, apiPort, piPort);
		registry.add("ccilfx.apisocket.serverReconnectAttemptIntevalInMilliSec", () -> 100);
		registry.add("ccilfx.apisocket.serverReconnectAttemptCount", () -> 100);
		registry.add("ccilfx.apisocket.heartBeatIntervalInMilliSec", () -> 300);
		registry.add("ccilfx.apisocket.ackCheckRetryCount", () -> 10);
		registry.add("ccilfx.pi.protocol", () -> "TCPIP");
	}

	@BeforeAll
	void start() throws Exception {
		PathConfig.fixSequenceNumber = 0;
		PathConfig.fixSequenceNumberFile = null;
		PathConfig.tradeFileWritingInProgress = false;
		PathConfig.customerFileWritingInProgress = false;
		startProgram();
		assertThat(await(() -> {
			try {
				hub = new Socket("127.0.0.1", piPort);
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000)).isTrue();
		hub.setSoTimeout(200);
		hubIn = new DataInputStream(hub.getInputStream());
	}

	@AfterAll
	void stop() throws Exception {
		hub.close();
		api.stop();
	}

	void sendToPI(String text) throws Exception {
		hub.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The next PI message of the type ("" for any) that reaches the HUB within the time, null when none. */
	String nextAtHUB(String type, long timeoutInMilliSec) throws Exception {
		long end = System.currentTimeMillis() + timeoutInMilliSec;
		while (System.currentTimeMillis() < end) {
			try {
				byte[] header = new byte[54];
				hubIn.readFully(header);
				byte[] rest = new byte[Integer.parseInt(new String(header, 3, 5, StandardCharsets.UTF_8)) - 54];
				hubIn.readFully(rest);
				String text = new String(header, StandardCharsets.UTF_8) + new String(rest, StandardCharsets.UTF_8);
				if (text.substring(10, 14).startsWith(type)) {
					return text;
				}
			} catch (SocketTimeoutException e) {
				// nothing yet
			}
		}
		return null;
	}

	void acknowledgeAtHUB(String message) throws Exception {
		sendToPI(piText("AD01", mrn(99), "20261217101530",
				"{B:\r\n{00:\r\n20^" + message.substring(14, 39) + "\r\n21^0000000\r\n22^Accepted\r\n}\r\n}"));
	}

	static boolean noFile(Path folder) {
		return folder.toFile().list().length == 0;
	}

	@Test
	@Order(1)
	void startRegistersAndSendsWhatWaitedForBothLinks() throws Exception {
		TestAPIServer.Frame registration = api.next(MessageType.Registration, 5000);
		assertThat(((RegistrationMessage) registration.body()).GetParticipantCode()).isEqualTo(member);
		assertThat(registration.verified()).isTrue();
		TestAPIServer.Frame pending = api.next(MessageType.Transaction, 5000);
		assertThat(((InstructionMessage) pending.body()).GetMessage()).isEqualTo("pending text");
		assertThat(await(() -> noFile(base.resolve("queue/API")), 5000)).isTrue();
		assertThat(api.next(MessageType.HeartBeat, 2000)).isNotNull();
		assertThat(nextAtHUB("FX06", 5000)).isEqualTo(waiting);
		acknowledgeAtHUB(waiting);
		assertThat(await(() -> noFile(base.resolve("queue/PI_HUB/Outbox")), 5000)).isTrue();
	}

	@Test
	@Order(2)
	void messageToAPIIsKeptUntilAcknowledged() throws Exception {
		api.acknowledge = false;
		apiWebSocketService.sendMessage("REF1", "FX01", "hub text");
		Path file = base.resolve("queue/API/REF1" + "P".repeat(26) + ".txt");
		assertThat(file).exists();
		TestAPIServer.Frame frame = api.next(MessageType.Transaction, 5000);
		assertThat(((InstructionMessage) frame.body()).GetMessage()).isEqualTo("hub text");
		Thread.sleep(300);
		assertThat(file).exists();
		api.acknowledge = true;
		assertThat(api.next(MessageType.Transaction, 5000)).isNotNull();
		assertThat(await(() -> !file.toFile().exists(), 5000)).isTrue();
	}

	@Test
	@Order(3)
	void transactionIsAcknowledgedEachTimeAndProcessedOnce() throws Exception {
		api.received.clear();
		String body = fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^DuplicateCheck\r\n}\r\n");
		api.sendTransaction("APSDUPLICATE", "FX06", body, true);
		api.sendTransaction("APSDUPLICATE", "FX06", body, true);
		acknowledgeAtHUB(nextAtHUB("FX06", 5000));
		assertThat(acknowledgements("APSDUPLICATE", 1000)).isEqualTo(2);
		assertThat(Files.readAllLines(base.resolve("log/Processed_MRNs.txt"))).containsOnlyOnce("APSDUPLICATE");
		assertThat(await(() -> noFile(base.resolve("queue/PI_HUB/Outbox")), 5000)).isTrue();
		try (Stream<Path> acked = Files.list(base.resolve("queue/PI_HUB/Acked"))) {
			assertThat(acked.filter(file -> read(file).contains("DuplicateCheck"))).hasSize(1);
		}
	}

	@Test
	@Order(4)
	void fx01FromHUBIsAcceptedAndForwardedOnce() throws Exception {
		String fx01 = fx01(mrn(11), "2", customer + customer.replace("30^1", "30^2").replace("C001", "C002"));
		sendToPI(fx01);
		String acknowledgement = nextAtHUB("AD01", 5000);
		assertThat(tag(acknowledgement, "20")).isEqualTo(mrn(11));
		assertThat(tag(acknowledgement, "21")).isEqualTo("0000000");
		assertThat(acknowledgement.substring(14, 39)).startsWith(member + "P");
		InstructionMessage forwarded = (InstructionMessage) api.next(MessageType.Transaction, 5000).body();
		assertThat(forwarded.GetMessageType()).isEqualTo("FX01");
		assertThat(forwarded.GetMessage()).isEqualTo(fx01);
		sendToPI(fx01);
		assertThat(tag(nextAtHUB("AD01", 5000), "21")).isEqualTo("0000000");
		assertThat(api.next(MessageType.Transaction, 1000)).isNull();
	}

	@Test
	@Order(5)
	void rejectedMessagesAreAnsweredWithTheirCodeAndNotForwarded() throws Exception {
		String wrongHeader = fx01(mrn(12), "1", customer).replace("01FX01", "1FX01");
		sendToPI(wrongHeader.substring(0, 3) + String.format("%05d", wrongHeader.length()) + wrongHeader.substring(8));
		assertThat(tag(nextAtHUB("AD01", 5000), "21")).isEqualTo("0022001");
		sendToPI(fx01(mrn(13), "1", customer.replace("31^C001\r\n", "")));
		assertThat(tag(nextAtHUB("AD01", 5000), "21")).isEqualTo("31001");
		sendToPI(fx01(mrn(14), "2", customer + customer.replace("30^1", "30^3")));
		String acknowledgement = nextAtHUB("AD01", 5000);
		assertThat(tag(acknowledgement, "21")).isEqualTo("1030004");
		assertThat(tag(acknowledgement, "20")).isEqualTo(mrn(14));
		assertThat(api.next(MessageType.Transaction, 1000)).isNull();
	}

	@Test
	@Order(6)
	void bodyFromAPIReachesHUBAndIsResentOnRequest() throws Exception {
		Path outbox = base.resolve("queue/PI_HUB/Outbox");
		api.sendTransaction("APSFX06", "FX06", fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^Done\r\n}\r\n"), true);
		String fx06 = nextAtHUB("FX06", 5000);
		String mrn = fx06.substring(14, 39);
		assertThat(mrn).startsWith(member + "P");
		assertThat(outbox.toFile().list()).hasSize(1);
		acknowledgeAtHUB(waiting); // a late acknowledgement of an earlier message does not count
		Thread.sleep(300);
		assertThat(outbox.toFile().list()).hasSize(1);
		acknowledgeAtHUB(fx06);
		assertThat(await(() -> noFile(outbox), 5000)).isTrue();
		assertThat(base.resolve("queue/PI_HUB/Acked").toFile().list()).anyMatch(name -> name.startsWith(mrn));

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		sendToPI(piText("AD02", mrn(16), today + "000000", "{B:\r\n{00:\r\n20^" + today + "000001\r\n}\r\n}"));
		// Every message acknowledged today comes again, in MRN order; the AD01 answer may come first or
		// between them.
		boolean answered = false;
		String resent = "";
		while (!answered || !resent.equals(fx06)) {
			String next = nextAtHUB("", 5000);
			if (next.substring(10, 14).equals("AD01")) {
				assertThat(tag(next, "21")).isEqualTo("0000000");
				answered = true;
			} else {
				acknowledgeAtHUB(resent = next);
			}
		}
	}

	@Test
	@Order(7)
	void tradesAndOnboardingsFromAPIAreWrittenToFiles() throws Exception {
		String trade = "{\"ngCode\":\"NG01\",\"bankName\":\"Obdalix Bank\",\"bankMemberNumber\":101,\"pid\":\"PID01\","
				+ "\"branchCode\":\"BR001\",\"customerCode\":\"C001\",\"customerName\":\"Asha Rao\",\"propcustomer\":false,"
				+ "\"instrumentCode\":\"SPOT\",\"buySellIndicator\":\"BUYY\",\"typeOfOrder\":\"DAYY\",\"tradeSequenceNumber\":5001,"
				+ "\"orderSequenceNumber\":7001,\"tradedAmount\":10000,\"tradedExchangeRate\":83.12345,\"spottradedExchangeRate\":83.1,"
				+ "\"markupValue\":0.05,\"tradedValue\":831234.5,\"netTradedValue\":831734.5,\"tradeTime\":20261217101530.123456789,"
				+ "\"settlementDate\":\"2026-12-21\",\"eventTypeId\":1,\"sourceAppId\":1}";
		api.sendTransaction("APSTRADE1", "Trade", trade.replace("\"propcustomer\":false", "\"propcustomer\":true")
				.replace("5001", "5000"), true);
		api.sendTransaction("APSTRADE2", "Trade", trade, true);
		api.sendTransaction("APSTRADE3", "Trade", trade.replace("\"C001\"", "\"" + member + "\"").replace("5001", "5002"), true);
		api.sendTransaction("APSCUSTOMER1", "CustomerOnBoard",
				"{\"requestReferenceNumber\":31,\"customerCode\":\"C001\",\"customerName\":\"Asha Rao\"}", true);
		api.sendTransaction("APSCUSTOMER2", "CustomerOnBoard",
				"{\"requestReferenceNumber\":32,\"customerCode\":\"../C002\",\"customerName\":\"Ravi Kumar\"}", true);
		Path intraDay = base.resolve("log/20261217/IntraDay");
		Path fix = intraDay.resolve("FIX/20261217_" + member + "_FXRETAIL_5002_B.txt");
		assertThat(await(() -> fix.toFile().exists(), 5000)).isTrue();
		assertThat(intraDay.resolve("CSV").toFile().list()).containsExactlyInAnyOrder("20261217_BR001_FXRETAIL_5000_B.csv",
				"20261217_C001_FXRETAIL_5001_B.csv", "20261217_" + member + "_FXRETAIL_5002_B.csv");
		assertThat(Files.readAllLines(intraDay.resolve("CSV/20261217_C001_FXRETAIL_5001_B.csv")))
				.hasSize(2).first().asString().startsWith("COM,CUST,Asha Rao,C001,PID01,BR001,SPOT,USD,INR,SELL,5001SC,7001");
		assertThat(sequenceNumbers(intraDay.resolve("FIX/20261217_BR001_FXRETAIL_5000_B.txt"))).containsExactly("1");
		assertThat(sequenceNumbers(intraDay.resolve("FIX/20261217_C001_FXRETAIL_5001_B.txt"))).containsExactly("2", "3");
		assertThat(sequenceNumbers(fix)).containsExactly("4");

		Path onboarded = base.resolve("log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Customer_Onboarded_Details");
		assertThat(await(() -> onboarded.resolve("IntraDay/FIX").toFile().exists(), 5000)).isTrue();
		assertThat(Files.readString(onboarded.resolve("IntraDay/CSV").toFile().listFiles()[0].toPath())).startsWith("31,null,Asha Rao,C001");
		assertThat(sequenceNumbers(onboarded.resolve("IntraDay/FIX").toFile().listFiles()[0].toPath())).containsExactly("5");
		Thread.sleep(500);
		try (Stream<Path> files = Files.walk(base)) {
			assertThat(files.filter(path -> path.toString().contains("C002"))).isEmpty();
		}
	}

	@Test
	@Order(8)
	void endOfDayBatchesMakeOnePostCloseFile(CapturedOutput output) throws Exception {
		String trade = "{\"ngCode\":\"NG01\",\"bankName\":\"Obdalix Bank\",\"bankMemberNumber\":101,\"pid\":\"PID01\","
				+ "\"branchCode\":\"BR001\",\"customerCode\":\"C001\",\"propcustomer\":true,\"instrumentCode\":\"TOM\","
				+ "\"buySellIndicator\":\"SELL\",\"tradeSequenceNumber\":6001,\"orderSequenceNumber\":7001,\"tradedAmount\":500,"
				+ "\"tradedExchangeRate\":83.1,\"spottradedExchangeRate\":83.1,\"netTradedValue\":41550,"
				+ "\"tradeTime\":20261216101530.123456789,\"settlementDate\":\"2026-12-18\",\"eventTypeId\":1}";
		api.received.clear();
		api.sendTransaction("APSEOD1", "EODTradeConsolidate", trade + "|" + trade.replace("6001", "6002"), false);
		Path today = base.resolve("log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		Path dataFile = today.resolve("PostClose/" + today.getFileName() + "_FXRETAIL_TRADES.txt");
		assertThat(await(() -> dataFile.toFile().exists(), 5000)).isTrue();
		api.sendTransaction("APSEOD2", "EODTradeConsolidate", trade.replace("6001", "6003"), true);
		Path csv = base.resolve("log/20261216/PostClose/CSV/20261216_FXRETAIL_TRADES.csv");
		assertThat(await(() -> csv.toFile().exists() && !dataFile.toFile().exists(), 5000)).isTrue();
		assertThat(Files.readAllLines(csv)).hasSize(3).allMatch(line -> line.contains(",SELL,60"));
		assertThat(Files.readAllLines(base.resolve("log/20261216/PostClose/FIX/20261216_FXRETAIL_TRADES.txt"))).hasSize(3);
		// The sequence file is deleted just after the data file.
		assertThat(await(() -> !base.resolve("log/SequenceNo/FIXSequenceNo.txt").toFile().exists(), 5000)).isTrue();
		assertThat(acknowledgements("APSEOD2", 1000)).isEqualTo(2);
		assertThat(output).doesNotContain("EODTradeConsolidate not processed");

		api.sendTransaction("APSEODC", "CustomerOnBoardOnEOD", "{\"requestReferenceNumber\":41,\"customerCode\":\"C041\"}|"
				+ "{\"requestReferenceNumber\":42,\"customerCode\":\"C042\"}", true);
		Path customers = base.resolve("log/" + today.getFileName() + "_Customer_Onboarded_Details/PostClose/CSV");
		assertThat(await(() -> customers.toFile().exists(), 5000)).isTrue();
		assertThat(Files.readAllLines(customers.toFile().listFiles()[0].toPath())).hasSize(2);
	}

	@Test
	@Order(9)
	void routesOfTheHTTPLinkAreNotServed() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) URI
				.create("http://127.0.0.1:" + serverPort + "/participantinterface/send").toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write("x".getBytes());
		assertThat(connection.getResponseCode()).isEqualTo(404);
	}

	@Test
	@Order(10)
	void reconnectsWhenTheAPIServerIsBack() throws Exception {
		api.stop();
		api = new TestAPIServer(apiPort, apsKeys.getPrivate());
		api.start();
		assertThat(api.next(MessageType.Registration, 10000)).isNotNull();
	}

	@Test
	@Order(11)
	void clientThatLeavesIsLetGoAndTheHUBLinkGoesOn() throws Exception {
		try (Socket other = new Socket("127.0.0.1", piPort)) {
			other.setSoTimeout(3000);
			Thread.sleep(200);
			other.shutdownOutput();
			assertThat(other.getInputStream().read()).isEqualTo(-1);
		}
		api.sendTransaction("APSAFTER", "FX06", fxBody("1", "{01:\r\n30^1\r\n31^X\r\n32^0000000\r\n33^After\r\n}\r\n"), true);
		String fx06 = nextAtHUB("FX06", 5000);
		assertThat(fx06).contains("After");
		acknowledgeAtHUB(fx06);
	}

	/** Acknowledgements of the MRN that reach the API server within the time. */
	int acknowledgements(String mrn, long timeoutInMilliSec) throws Exception {
		int returnValue = 0;
		for (TestAPIServer.Frame frame = api.next(MessageType.Acknowledge, timeoutInMilliSec); frame != null;
				frame = api.next(MessageType.Acknowledge, timeoutInMilliSec)) {
			if (((AcknowledgeMessage) frame.body()).GetMessageReferenceNo().equals(mrn)) {
				returnValue++;
			}
		}
		return returnValue;
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<String> sequenceNumbers(Path fixFile) throws Exception {
		return Stream.of(Files.readString(fixFile).split("\u0001")).filter(field -> field.startsWith("34="))
				.map(field -> field.substring(3)).toList();
	}
}
