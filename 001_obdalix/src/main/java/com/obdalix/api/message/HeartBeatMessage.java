/*
 * Supplies the heartbeat body and its header. The body converts to zero bytes and ignores any
 * bytes it is given, so a framed heartbeat is only the header followed by the signature.
 */
package com.obdalix.api.message;

import com.obdalix.api.shared.GlobalVariables;

/**
 * This is the message class for HeartBeat message type. Its body is empty.
 */
public class HeartBeatMessage implements IMessage {

	@Override
	public byte[] getByteArray() {
		return new byte[0];
	}

	@Override
	public void setByteArray(byte[] value) {
	}

	public Header getHearBeatHeader(String destination) {
		Header returnValue = new Header();
		returnValue.setmessageType(returnValue.getMessageTypeForMessageClassName(MessageType.HeartBeat));
		returnValue.setsource(GlobalVariables.p_Source);
		returnValue.setdestination(destination);
		return returnValue;
	}

	public HeartBeatMessage getHeartBeatBody() {
		return this;
	}
}
