package com.obdalix.api.message;

/**
 * A part of an API message that converts to and from its bytes.
 */
public interface IMessage {

	byte[] getByteArray();

	void setByteArray(byte[] value);
}
