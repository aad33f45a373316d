package com.obdalix.pi.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One repeating block of a PI message body: its block reference number (tag 30) and its other
 * tag values in the order they were set.
 */
public class RepeatingBlock {

	private String blockReferenceNo;

	private Map<String, String> tagValues = new LinkedHashMap<>();

	public String getBlockReferenceNo() {
		return blockReferenceNo;
	}

	public void setBlockReferenceNo(String blockReferenceNo) {
		this.blockReferenceNo = blockReferenceNo;
	}

	public String getTagValue(String tag) {
		return tagValues.get(tag);
	}

	public void setTagValue(String tag, String value) {
		tagValues.put(tag, value);
	}
}
