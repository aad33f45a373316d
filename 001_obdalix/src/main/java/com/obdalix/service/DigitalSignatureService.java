package com.obdalix.service;

import com.obdalix.pi.message.Message;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.message.shared.MessageValues;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;

/**
 * SHA256withRSA signatures of the API frames and the PI messages.
 */
public class DigitalSignatureService {

	private static final String algorithm = "SHA256withRSA";

	public byte[] sign(byte[] content, PrivateKey privateKey) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(privateKey);
		signature.update(content);
		return signature.sign();
	}

	public boolean verify(byte[] content, byte[] signatureValue, PublicKey publicKey) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(publicKey);
		signature.update(content);
		return signature.verify(signatureValue);
	}

	/**
	 * Signs the UTF-8 bytes of the text and gives the signature in Base64.
	 */
	public String signContent(String content, PrivateKey privateKey) throws GeneralSecurityException {
		return new EncodingService().encodeByteArrayToString(sign(content.getBytes(StandardCharsets.UTF_8), privateKey));
	}

	/**
	 * The PI message followed by its {D:<signature>} block. The header's message length is first set
	 * to count the block too, so that a reader of the length gets the signature with the message.
	 */
	public String signPIMessage(String text, PrivateKey privateKey) throws GeneralSecurityException {
		int blockLength = "{D:}".length() + 4 * ((((RSAKey) privateKey).getModulus().bitLength() + 7) / 8 + 2) / 3;
		int lengthEnd = MessageValues.messageSizeStartPosition + MessageValues.messageSizeLength;
		String signedText = text.substring(0, MessageValues.messageSizeStartPosition)
				+ String.format("%0" + MessageValues.messageSizeLength + "d", text.length() + blockLength) + text.substring(lengthEnd);
		return signedText + "{D:" + signContent(signedText, privateKey) + "}";
	}

	/**
	 * Null when the PI message ends in a {D:} block that verifies with the key, else the rejection.
	 */
	public MessageStatus checkPIMessage(String content, PublicKey publicKey) {
		MessageStatus returnValue = MessageValidation.validateMandatoryBlock(content, true);
		if (returnValue == null) {
			returnValue = MessageValidation.validateDigtialSignatureFormat(content);
		}
		if (returnValue == null) {
			String signatureBlock = new Message().parseAndGetDigitalSignatureBlock(content);
			returnValue = MessageValidation.validateDigitalSignature(content.substring(0, content.indexOf("{D:")),
					signatureBlock.substring("{D:".length(), signatureBlock.lastIndexOf("}")).trim(), publicKey);
		}
		return returnValue;
	}

	public Boolean verifySignature(String content, String signature, PublicKey publicKey) throws GeneralSecurityException {
		return verify(content.getBytes(StandardCharsets.UTF_8), new EncodingService().decodeStringToByteArray(signature), publicKey);
	}
}
