/*
 * Tests the API frame round trip and the setting encryption. The first test puts two RSA key pairs
 * into the shared participantCertificates map and sets the global source before building a frame.
 * It then checks that the signature verifies only under the sender's code. It also checks that
 * header and body parse back to the values sent, including a body text with a non-ASCII character,
 * and that the body re-serializes to the same bytes.
 */
package com.obdalix.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdalix.api.message.Header;
import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.api.service.APIMessageFormationService;
import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.service.EncryptionService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class APIMessageTest {

	@Test
	void signedFrameVerifiesWithTheSendersKeyAndParsesBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair sender = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();
		SharedValues.participantCertificates = new HashMap<>();
		// Only the sender's entry holds a private key; APS holds the public key of a different
		// pair.
		SharedValues.participantCertificates.put("OBDALIXBNK01", new CertificateDTO(sender.getPublic(), sender.getPrivate()));
		SharedValues.participantCertificates.put("APS", new CertificateDTO(other.getPublic(), null));
		// This global and the certificate map stay set for any later test in the same JVM.
		GlobalVariables.p_Source = "OBDALIXBNK01";

		InstructionMessage instruction = new InstructionMessage();
		Header header = instruction.getInstructionMessageHeader("APS");
		header.setmessageReferenceNo("MRN0001");
		APIMessageFormationService service = new APIMessageFormationService();
		byte[] frame = service.getMessageByteArray(header,
				instruction.getInstructionMessageBody("MRN0001", "FX01", "OBDALIXBNK01", "APS", "{H:\u20b9 text}", false));

		byte[] headerBytes = service.getHeaderBytesFromMessageBytes(frame);
		byte[] bodyBytes = service.getBodyBytesFromMessageBytes(frame);
		assertTrue(service.VerifyDigitalSignInMessage("OBDALIXBNK01", headerBytes, bodyBytes));
		// APS's key comes from another pair, so the same bytes must fail; an unknown code must
		// give false rather than throw.
		assertFalse(service.VerifyDigitalSignInMessage("APS", headerBytes, bodyBytes));
		assertFalse(service.VerifyDigitalSignInMessage("UNKNOWN", headerBytes, bodyBytes));

		Header parsedHeader = service.getMessageHeader(headerBytes);
		assertEquals(MessageType.Transaction, parsedHeader.getMessageClassNameForMessageType(parsedHeader.getmessageType()));
		assertEquals("APS", parsedHeader.getdestination());
		InstructionMessage parsed = (InstructionMessage) service.getMessageBody(parsedHeader, bodyBytes);
		assertEquals("MRN0001", parsed.GetMessageReferenceNumber());
		assertEquals("FX01", parsed.GetMessageType());
		assertEquals("{H:\u20b9 text}", parsed.GetMessage());
		assertFalse(parsed.getIsLast());
		// Comparing bytes checks that the parsed body serializes exactly as the one that was sent.
		assertArrayEquals(instruction.getByteArray(), parsed.getByteArray());
	}

	@Test
	void encryptionRoundTrips() {
		// The IV is random, so only the round trip can be asserted, plus the check that the plain
		// text does not appear in the output bytes.
		byte[] encrypted = EncryptionService.encryptString("secret");
		assertEquals("secret", EncryptionService.decryptToString(encrypted));
		assertFalse(new String(encrypted).contains("secret"));
	}
}
