package com.obdalix.pi.message;

import com.obdalix.pi.message.shared.MessageStatus;

import java.util.List;

/**
 * The body block of a PI message.
 */
public interface IMessageBody {

	List<MessageStatus> parseAndSet(String sBody);

	String formAndGet();

	List<MessageStatus> validateMessage(String mrn);

	List<MessageStatus> validateRepeativeBlock(String mrn, Integer expectedBlockReferenceNo, RepeatingBlock tradeBlock);

	List<RepeatingBlock> getRepeativeBlocks();

	String getBankMembershipID();

	Integer getCountOfRepeativeBlock();

	Boolean getIsRepeatingBlock();

	/** Value of a tag of the non-repeating block, null when absent. */
	String getTagValue(String tag);

	void setTagValue(String tag, String value);
}
