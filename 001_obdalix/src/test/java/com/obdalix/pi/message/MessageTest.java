/*
 * Tests PI message parsing, validation, forming and signature checks against hand-built texts. A
 * bonding child installed once before all tests supplies the membership ID and the MRN settings
 * that the message classes read. Helpers build an FX01 text whose header length matches its body.
 * Each test then changes one piece by string replacement and checks the first status code it gets
 * back.
 */
package com.obdalix.pi.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.shared.IPIBondingChild;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.service.DigitalSignatureService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageTest {

	/**
	 * Used as the bonding membership ID, in the MRN and in tag 21, so replacing it makes the
	 * member fields disagree.
	 */
	static final String member = "OBDALIXBNK01";

	/**
	 * One repeating block with reference 30^1 and tags 31 to 38; other blocks are made from it by
	 * replacement, such as 30^2 with C002.
	 */
	static final String block1 = "{01:\r\n30^1\r\n31^C001\r\n32^Asha Rao\r\n33^IND\r\n34^ABCDE1234F\r\n35^OBDX0000001\r\n36^1234567890\r\n37^asha@example.com\r\n38^9876543210\r\n}\r\n";

	@BeforeAll
	static void bond() {
		// The setter is static, so this child stays installed for every later test in the JVM;
		// source tag "P" and MRN validation switched on make the MRN checks run.
		PIBondingMethods.setPIBondingChild(new IPIBondingChild() {
			public String getBankMembershipID() { return member; }
			public void logError(Exception exception) { }
			public String getProcessedMRNFileName() { return ""; }
			public Integer getMessageReferenceNoSequenceLength() { return 6; }
			public String getMessageReferenceNoSourceIdentiferTag() { return "P"; }
			public Long updateAndGetMRNSequence(String code) { return 1L; }
			public Boolean isValidateMRN() { return true; }
		});
	}

	/** A whole PI text with a correct length, from the header fields and the body. */
	static String text(String type, String mrn, String body) {
		// The header content is 2 + 4 + 25 (member 12 plus 13) + 14 = 45 characters. Adding "{H:"
		// (3), the five-digit length and "}\r\n" (3) gives the constant 56.
		String header = "01" + type + mrn + "20261217101530";
		return "{H:" + String.format("%05d", 56 + body.length()) + header + "}\r\n" + body;
	}

	static String fx01(String numberOfRecords, String blocks) {
		return text("FX01", member + "B261217000001",
				"{B:\r\n{00:\r\n20^20261217\r\n21^" + member + "\r\n22^" + numberOfRecords + "\r\n}\r\n" + blocks + "}");
	}

	static List<MessageStatus> parseAndValidate(String content) {
		Message message = new Message();
		List<MessageStatus> returnValue = message.parseAndSet(content);
		// Validation runs only after a clean parse, so a parse error comes back without any
		// validation errors after it.
		return returnValue.isEmpty() ? message.validateMessage(SourceType.CBS) : returnValue;
	}

	static String firstCode(String content) {
		return parseAndValidate(content).get(0).getStatusCode();
	}

	@Test
	void validFX01ParsesValidatesAndFormsBackEqual() {
		// Two blocks with references 1 and 2 and a count of 2; formAndGet must give back the exact
		// input text.
		String content = fx01("2", block1 + block1.replace("30^1", "30^2").replace("C001", "C002"));
		Message message = new Message();
		assertTrue(message.parseAndSet(content).isEmpty());
		assertTrue(message.validateMessage(SourceType.CBS).isEmpty());
		assertEquals("C002", message.getBody().getRepeativeBlocks().get(1).getTagValue("31"));
		assertEquals(content, message.formAndGet());
	}

	@Test
	void blockAddedToANewBodyIsFormed() {
		// A block set on a new body must come out under tag 01 with CRLF separators, though only
		// two tags were set.
		RepeatingBlock block = new RepeatingBlock();
		block.setBlockReferenceNo("1");
		block.setTagValue("31", "C001");
		CustomerOnboardingMessage body = new CustomerOnboardingMessage();
		body.setRepeativeBlock(block);
		assertTrue(body.formAndGet().contains("{01:\r\n30^1\r\n31^C001\r\n}"));
	}

	@Test
	void structureAndContentErrorsGiveTheirRejectionCodes() {
		// Each assertion breaks one thing in a valid text: a length digit, a missing tag, a
		// reference gap, a wrong count, a non-numeric count, another member, no blocks, an unknown
		// tag or an unknown message type.
		String valid = fx01("1", block1);
		assertEquals("0022001", firstCode(valid.replace("{H:00", "{H:0")));
		assertEquals("31001", firstCode(fx01("1", block1.replace("31^C001\r\n", ""))));
		assertEquals("1030004", firstCode(fx01("2", block1 + block1.replace("30^1", "30^3"))));
		assertEquals("1022004", firstCode(fx01("3", block1)));
		assertEquals("1022001", firstCode(fx01("x", block1)));
		assertEquals("1021001", firstCode(valid.replace("21^" + member, "21^OTHERBANK001")));
		assertEquals("0026001", firstCode(fx01("1", "")));
		assertEquals("0025001", firstCode(fx01("1", block1.replace("38^", "39^"))));
		assertEquals("0003001", firstCode(valid.replace("01FX01", "01FX09")));
	}

	@Test
	void mrnMustCarryTheSendersSourceLetter() {
		// Swapping B for P gives a CBS-sourced message the PI's letter, which must be rejected;
		// the same MRN passes when the source is PI.
		String fromPI = fx01("1", block1).replace(member + "B", member + "P");
		assertEquals("0004002", firstCode(fromPI));
		assertNull(MessageValidation.validateMessageReferenceNo(SourceType.PI, member + "P261217000001"));
		// Another member prefix fails even though it carries the CBS letter.
		assertEquals("0004002", MessageValidation.validateMessageReferenceNo(SourceType.CBS, "OTHERBANK001B261217000001").getStatusCode());
	}

	@Test
	void digitalSignatureAcceptsTheSignedTextOnly() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		String content = fx01("1", block1);
		String signature = new DigitalSignatureService().signContent(content, keyPair.getPrivate());
		// The header length is not adjusted here, because validateDigitalSignature takes the text
		// and the signature as separate arguments.
		String signed = content + "{D:" + signature + "}";
		assertNull(MessageValidation.validateDigtialSignatureFormat(signed));
		assertNull(MessageValidation.validateDigitalSignature(content, signature, keyPair.getPublic()));
		// Changing one character after signing must fail verification.
		assertEquals("0030003", MessageValidation
				.validateDigitalSignature(content.replace("C001", "C009"), signature, keyPair.getPublic()).getStatusCode());
		// An unsigned text is rejected when the signature block is required.
		assertEquals("0030001", MessageValidation.validateMandatoryBlock(content, true).getStatusCode());
	}
}
