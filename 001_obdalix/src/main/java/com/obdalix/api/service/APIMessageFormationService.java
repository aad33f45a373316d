package com.obdalix.api.service;

import com.obdalix.api.message.Header;
import com.obdalix.api.message.IMessage;
import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.service.DigitalSignatureService;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.springframework.stereotype.Service;

/**
 * Forms and reads the signed API frames: header, body, then the SHA256withRSA signature of header
 * and body made with the sender's private key.
 */
@Service
public class APIMessageFormationService {

	private DigitalSignatureService digitalSignatureService = new DigitalSignatureService();

	/**
	 * Sets the message length, signs with the key of GlobalVariables.p_Source and appends the
	 * signature.
	 */
	public byte[] getMessageByteArray(Header header, IMessage body) {
		byte[] bodyBytes = body.getByteArray();
		header.setmessageLength(header.getHeaderMessageSize() + bodyBytes.length);
		byte[] message = Arrays.copyOf(header.getByteArray(), header.getmessageLength());
		System.arraycopy(bodyBytes, 0, message, header.getHeaderMessageSize(), bodyBytes.length);
		try {
			byte[] signature = digitalSignatureService.sign(message,
					SharedValues.participantCertificates.get(GlobalVariables.p_Source).getPrivateKey());
			byte[] returnValue = Arrays.copyOf(message, message.length + signature.length);
			System.arraycopy(signature, 0, returnValue, message.length, signature.length);
			return returnValue;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to sign message - " + e.getMessage(), e);
		}
	}

	public byte[] getHeaderBytesFromMessageBytes(byte[] messageBytes) {
		return Arrays.copyOf(messageBytes, GlobalVariables.headerSize);
	}

	/**
	 * Everything after the header: the body followed by the signature.
	 */
	public byte[] getBodyBytesFromMessageBytes(byte[] messageBytes) {
		return Arrays.copyOfRange(messageBytes, GlobalVariables.headerSize, messageBytes.length);
	}

	public Header getMessageHeader(byte[] headerBytes) {
		Header returnValue = new Header();
		returnValue.setByteArray(headerBytes);
		return returnValue;
	}

	/**
	 * False when the source's public key is unknown or the signature does not match.
	 */
	public Boolean VerifyDigitalSignInMessage(String source, byte[] headerBytes, byte[] bodyBytes) {
		CertificateDTO certificate = SharedValues.participantCertificates.get(source);
		int bodyLength = bodyBytes.length - GlobalVariables.digitalSignatureLength;
		if (certificate == null || certificate.getPublicKey() == null || bodyLength < 0) {
			return false;
		}
		byte[] message = Arrays.copyOf(headerBytes, headerBytes.length + bodyLength);
		System.arraycopy(bodyBytes, 0, message, headerBytes.length, bodyLength);
		try {
			return digitalSignatureService.verify(message, Arrays.copyOfRange(bodyBytes, bodyLength, bodyBytes.length),
					certificate.getPublicKey());
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Parses the body of the header's type, leaving out the signature.
	 */
	public IMessage getMessageBody(Header header, byte[] bodyBytes) {
		IMessage returnValue = header.getMessageObjectByType(header.getmessageType());
		returnValue.setByteArray(Arrays.copyOf(bodyBytes, header.getmessageLength() - header.getHeaderMessageSize()));
		return returnValue;
	}
}
