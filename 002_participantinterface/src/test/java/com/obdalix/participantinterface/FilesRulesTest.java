package com.obdalix.participantinterface;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdalix.fix.services.FixMessagesService;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.CustomerOnBoardingMessageHandling;
import com.obdalix.participantinterface.service.TradeMessageHandling;
import com.obdalix.participantinterface.transport.DateTimeUtils;
import com.obdalix.participantinterface.transport.PathConfig;
import com.obdalix.service.dto.CustomerOnBoardingDTO;
import com.obdalix.service.dto.TradeResponseDTO;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.springframework.test.util.ReflectionTestUtils;

class FilesRulesTest {

	private static final String PARTICIPANT = "OBDALIXBNK01";
	private static final Set<String> UNCOUNTED_TAGS = Set.of("8", "9");

	@TempDir
	Path log;

	private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
	private TradeMessageHandling handling;
	private CustomerOnBoardingMessageHandling customers;
	private ConfigurationValuesService configuration;

	@BeforeEach
	void setUp() {
		PathConfig.fixSequenceNumber = 0;
		PathConfig.fixSequenceNumberFile = null;
		PathConfig.tradeFileWritingInProgress = false;
		PathConfig.customerFileWritingInProgress = false;
		configuration = new ConfigurationValuesService();
		ReflectionTestUtils.setField(configuration, "messageLogLocation", log.toString());
		ReflectionTestUtils.setField(configuration, "participant", PARTICIPANT);
		handling = new TradeMessageHandling();
		ReflectionTestUtils.setField(handling, "configurationValues", configuration);
		ReflectionTestUtils.setField(handling, "objectMapper", mapper);
		customers = new CustomerOnBoardingMessageHandling();
		ReflectionTestUtils.setField(customers, "configurationValuesService", configuration);
		ReflectionTestUtils.setField(customers, "objectMapper", mapper);
	}

	@AfterEach
	void closeFiles() {
		if (PathConfig.fixSequenceNumberFile != null) {
			PathConfig.fixSequenceNumberFile.close();
		}
		if (PathConfig.postCloseTradeFile != null) {
			PathConfig.postCloseTradeFile.close();
		}
	}

	@Test
	void customerTradeWritesMarkupThenHORecordAndTwoFixLegs() throws Exception {
		handling.processTrade(trade("CUST001", "BUYY", 1001));
		handling.processTrade(trade("CUST001", "SELL", 1002));
		Path day = log.resolve("20261217/IntraDay");
		assertThat(rows(day.resolve("CSV/20261217_CUST001_FXRETAIL_1001_B.csv"))).containsExactly("SELL 1001SC 83.1735", "BUY 1001BH 83.1235");
		assertThat(rows(day.resolve("CSV/20261217_CUST001_FXRETAIL_1002_S.csv"))).containsExactly("BUY 1002BC 83.0735", "SELL 1002SH 83.1235");
		List<Map<String, String>> legs = fix(day.resolve("FIX/20261217_CUST001_FXRETAIL_1001_B.txt"));
		assertThat(legs).hasSize(2);
		assertThat(legs.get(0)).containsEntry("54", "2").containsEntry("31", "83.1735").containsEntry("1", "CUST001").containsEntry("34", "1");
		assertThat(legs.get(1)).containsEntry("54", "1").containsEntry("31", "83.1235").containsEntry("1", "BR01").containsEntry("34", "2");
	}

	@Test
	void tradeOfTheParticipantKeepsItsSide() throws Exception {
		handling.processTrade(trade(PARTICIPANT, "BUYY", 1003));
		Path day = log.resolve("20261217/IntraDay");
		assertThat(rows(day.resolve("CSV/20261217_OBDALIXBNK01_FXRETAIL_1003_B.csv"))).containsExactly("BUY 1003 83.1735");
		assertThat(fix(day.resolve("FIX/20261217_OBDALIXBNK01_FXRETAIL_1003_B.txt"))).singleElement()
				.satisfies(leg -> assertThat(leg).containsEntry("54", "1").containsEntry("31", "83.1735"));
	}

	@Test
	void textOfEachEventAndLeg() {
		String tail = " of Trade No. 123 dated 17-Dec-2026";
		Object[][] cases = { { 2L, 1L, "Rollover Cancellation" + tail }, { 2L, 2L, "Rollover Rebooking" + tail },
				{ 3L, 1L, "Early Delivery Cancellation" + tail }, { 3L, 2L, "Early Delivery Rebooking" + tail },
				{ 4L, 0L, "Contract Cancellation" + tail }, { 1L, 1L, "" }, { 2L, 0L, "" } };
		FixMessagesService service = new FixMessagesService();
		for (Object[] c : cases) {
			assertThat(service.getTextFieldValue((long) c[0], (long) c[1], 123L, LocalDate.of(2026, 12, 17)))
					.as("event %s leg %s", c[0], c[1]).isEqualTo(c[2]);
		}
	}

	@Test
	void endOfDayBuildsThePostCloseFilesOfAFinishedDataFile() throws Exception {
		Path data = writeDataFile("EOF");
		handling.checkEndOfDay();
		assertThat(data).as("a finished day without trades").doesNotExist();
		writeDataFile(mapper.writeValueAsString(trade(PARTICIPANT, "BUYY", 1003)) + "\r\n"
				+ mapper.writeValueAsString(trade("CUST001", "BUYY", 1001)) + "\r\nEOF");
		handling.checkEndOfDay();
		assertThat(rows(log.resolve("20261217/PostClose/CSV/20261217_FXRETAIL_TRADES.csv"))).containsExactly("BUY 1003 83.1735",
				"SELL 1001SC 83.1735", "BUY 1001BH 83.1235");
		assertThat(fix(log.resolve("20261217/PostClose/FIX/20261217_FXRETAIL_TRADES.txt"))).hasSize(3);
		assertThat(data).doesNotExist();
		assertThat(log.resolve("SequenceNo/FIXSequenceNo.txt")).doesNotExist();
	}

	@Test
	void unfinishedDataFileIsContinuedByTheLastBatch() throws Exception {
		Path data = writeDataFile(mapper.writeValueAsString(trade("CUST001", "BUYY", 1001)) + "\r\n");
		handling.checkEndOfDay();
		assertThat(data).exists();
		assertThat(PathConfig.tradeFileWritingInProgress).isTrue();
		handling.writePostCloseTrades(List.of(trade("CUST001", "BUYY", 1002)), true);
		assertThat(rows(log.resolve("20261217/PostClose/CSV/20261217_FXRETAIL_TRADES.csv"))).containsExactly("SELL 1001SC 83.1735",
				"BUY 1001BH 83.1235", "SELL 1002SC 83.1735", "BUY 1002BH 83.1235");
	}

	@Test
	void lastBatchAfterMidnightFinishesTheFilesOfTheFirst() throws Exception {
		try (MockedStatic<DateTimeUtils> clock = mockStatic(DateTimeUtils.class, CALLS_REAL_METHODS)) {
			clock.when(DateTimeUtils::now).thenReturn(LocalDateTime.of(2026, 12, 17, 23, 59));
			handling.writePostCloseTrades(List.of(trade("CUST001", "BUYY", 1001)), false);
			customers.writePostCloseCustomerFile(List.of(customer(41)), false);
			clock.when(DateTimeUtils::now).thenReturn(LocalDateTime.of(2026, 12, 18, 0, 1));
			handling.writePostCloseTrades(List.of(trade("CUST001", "BUYY", 1002)), true);
			customers.writePostCloseCustomerFile(List.of(customer(42)), true);
		}
		assertThat(rows(log.resolve("20261217/PostClose/CSV/20261217_FXRETAIL_TRADES.csv"))).hasSize(4);
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		assertThat(log.resolve(today + "_Customer_Onboarded_Details/PostClose/CSV/" + today + "_FXRETAIL_CUSTOMER_ONBOARDED_DETAILS.csv"))
				.content().startsWith("41,").contains("\n42,");
		assertThat(log.resolve("20261217/PostClose").toFile().list()).containsExactlyInAnyOrder("CSV", "FIX");
	}

	@Test
	void failedWritesReachTheCaller() throws Exception {
		ReflectionTestUtils.setField(configuration, "messageLogLocation", Files.writeString(log.resolve("file"), "").toString());
		assertThatThrownBy(() -> handling.processTrade(trade("CUST001", "BUYY", 1001))).isNotNull();
		assertThatThrownBy(() -> handling.writePostCloseTrades(List.of(trade("CUST001", "BUYY", 1001)), true)).isNotNull();
		assertThatThrownBy(() -> customers.writePostCloseCustomerFile(List.of(customer(41)), true)).isNotNull();
		assertThatThrownBy(() -> customers.writeIntradayCustomerOnboarding(customer(41))).isNotNull();
	}

	@Test
	void sequenceNumbersGoOnAcrossARestart() throws Exception {
		Path sequenceFile = log.resolve("SequenceNo/FIXSequenceNo.txt");
		Files.createDirectories(sequenceFile.getParent());
		Files.writeString(sequenceFile, "41");
		handling.checkEndOfDay();
		TradeResponseDTO prop = trade("CUST001", "BUYY", 1004);
		prop.setPROPCustomer(true);
		handling.processTrade(prop);
		assertThat(fix(log.resolve("20261217/IntraDay/FIX/20261217_BR01_FXRETAIL_1004_B.txt")).get(0)).containsEntry("34", "42");
		assertThat(sequenceFile).hasContent("42");
	}

	private Path writeDataFile(String content) throws Exception {
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		Path data = log.resolve(today + "/PostClose/" + today + "_FXRETAIL_TRADES.txt");
		Files.createDirectories(data.getParent());
		return Files.writeString(data, content);
	}

	/** Side, trade reference and rate of each CSV row. */
	private static List<String> rows(Path file) throws Exception {
		return Files.readAllLines(file).stream().map(line -> line.split(","))
				.map(c -> c[9] + " " + c[10] + " " + c[14]).collect(Collectors.toList());
	}

	/** The fields of each FIX message, after checking its BodyLength (fields after it) and CheckSum. */
	private static List<Map<String, String>> fix(Path file) throws Exception {
		List<Map<String, String>> messages = new ArrayList<>();
		Map<String, String> fields = new HashMap<>();
		int length = 0;
		int sum = 0;
		for (String field : Files.readString(file, StandardCharsets.ISO_8859_1).replace("\r\n", "").split("\u0001")) {
			String tag = field.substring(0, field.indexOf('='));
			if (tag.equals("10")) {
				assertThat(field).isEqualTo(String.format("10=%03d", sum % 256));
				assertThat(fields.get("9")).isEqualTo(Integer.toString(length));
				messages.add(fields);
				fields = new HashMap<>();
				length = 0;
				sum = 0;
				continue;
			}
			fields.put(tag, field.substring(tag.length() + 1));
			for (byte b : (field + "\u0001").getBytes(StandardCharsets.ISO_8859_1)) {
				sum += b & 0xff;
			}
			if (!UNCOUNTED_TAGS.contains(tag)) {
				length += field.length() + 1;
			}
		}
		return messages;
	}

	private static CustomerOnBoardingDTO customer(long requestReferenceNumber) {
		CustomerOnBoardingDTO customer = new CustomerOnBoardingDTO();
		customer.setRequestReferenceNumber(requestReferenceNumber);
		customer.setCustomerCode("C" + requestReferenceNumber);
		return customer;
	}

	private static TradeResponseDTO trade(String customer, String side, long sequence) {
		TradeResponseDTO trade = new TradeResponseDTO();
		trade.setNgCode("NG01");
		trade.setBankName("Obdalix Bank");
		trade.setBankMemberNumber(7);
		trade.setPID("PID01");
		trade.setBranchCode("BR01");
		trade.setCustomerCode(customer);
		trade.setCustomerName("Asha Rao");
		trade.setPROPCustomer(false);
		trade.setInstrumentCode("SPOT");
		trade.setBuySellIndicator(side);
		trade.setTypeOfOrder("DAYY");
		trade.setTradeSequenceNumber(sequence);
		trade.setOrderSequenceNumber(sequence + 5000);
		trade.setTradedAmount(new BigDecimal("1000"));
		trade.setSpreadUsed(new BigDecimal("0.01"));
		trade.setTradedExchangeRate(new BigDecimal("83.12345"));
		trade.setSPOTtradedExchangeRate(new BigDecimal("83.12345"));
		trade.setMarkupValue(new BigDecimal("0.05"));
		trade.setTradedValue(new BigDecimal("83123.45"));
		trade.setNetTradedValue(new BigDecimal("83173.45"));
		trade.setTradeTime(new BigDecimal("20261217101530.123456789"));
		trade.setSettlementDate(LocalDate.of(2026, 12, 21));
		trade.setBankAccountNumber("123456");
		trade.setSettlementIFSCCode("OBDX0000001");
		trade.setEventTypeId(1L);
		trade.setSourceAppId(1L);
		return trade;
	}
}
