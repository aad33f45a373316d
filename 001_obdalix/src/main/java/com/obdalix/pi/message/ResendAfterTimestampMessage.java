package com.obdalix.pi.message;

import com.obdalix.pi.message.enumeration.Sections;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;

import java.util.List;

/**
 * AD02 resend request. Tag: 20 timestamp (yyyyMMddHHmmss) after which the acknowledged messages
 * are sent again.
 */
public class ResendAfterTimestampMessage extends TaggedMessageBody {

	public ResendAfterTimestampMessage() {
		super(new String[] { "20" });
	}

	@Override
	public List<MessageStatus> validateNonRepeativeBlock(String mrn, Sections section, String blockType, String bRN) {
		return nonNull(MessageValidation.validateTimeStamp(getTagValue("20")));
	}
}
