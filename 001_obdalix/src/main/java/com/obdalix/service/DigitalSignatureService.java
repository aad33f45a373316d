package com.obdalix.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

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

	public Boolean verifySignature(String content, String signature, PublicKey publicKey) throws GeneralSecurityException {
		return verify(content.getBytes(StandardCharsets.UTF_8), new EncodingService().decodeStringToByteArray(signature), publicKey);
	}
}
