/*
 * Turns bytes into standard Base64 text and back; decoding trims whitespace first, so padded
 * values still decode.
 */
package com.obdalix.service;

import java.util.Base64;

/**
 * Base64 text form of binary values.
 */
public class EncodingService {

	public String encodeByteArrayToString(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}

	public byte[] decodeStringToByteArray(String value) {
		return Base64.getDecoder().decode(value.trim());
	}
}
