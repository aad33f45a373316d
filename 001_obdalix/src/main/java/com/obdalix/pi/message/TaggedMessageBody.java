package com.obdalix.pi.message;

import com.obdalix.pi.message.enumeration.Sections;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.PISharedFunctions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Parent of the PI message bodies, which differ only in their tags. It keeps the tag values, forms
 * them in the order of the tag lists, and for FX messages (those with repeating blocks) checks the
 * business date (20), the bank membership ID (21), the number of records (22) and each block
 * reference number (30).
 */
public abstract class TaggedMessageBody extends MessageBody {

	/** Non-repeating tags of every FX message. */
	protected static final String[] fxNonRepeatingTags = { "20", "21", "22" };

	private static final String blockReferenceNoTag = "30";

	private Map<String, String> tagValues = new LinkedHashMap<>();

	/**
	 * @param nonRepeatingTags tags of the non-repeating block, all mandatory
	 * @param repeatingTags    tags of a repeating block, starting with 30; none for a body without
	 *                         repeating blocks
	 */
	protected TaggedMessageBody(String[] nonRepeatingTags, String... repeatingTags) {
		this.nonRepeativeBlockTags = nonRepeatingTags;
		if (repeatingTags.length > 0) {
			this.isRepeativeBlockPresent = true;
			this.repeativeBlockTags = repeatingTags;
			this.repeativeMandatoryBlockTags = Arrays.copyOf(repeatingTags, 2);
		}
	}

	@Override
	public String getTagValue(String tag) {
		return tagValues.get(tag);
	}

	@Override
	public void setTagValue(String tag, String value) {
		tagValues.put(tag, value);
	}

	@Override
	public void checkTagAndSetProperty(String tagCode, String tagValue) {
		if (currentRepeativeBlock == null) {
			tagValues.put(tagCode, tagValue);
		} else if (tagCode.equals(blockReferenceNoTag)) {
			currentRepeativeBlock.setBlockReferenceNo(tagValue);
		} else {
			currentRepeativeBlock.setTagValue(tagCode, tagValue);
		}
	}

	@Override
	public String formAndGetNonRepeativeBlockTags() {
		return formTags(nonRepeativeBlockTags, tagValues::get);
	}

	@Override
	public String formAndGetRepeativeBlockTags(RepeatingBlock repeativeBlock) {
		return formTags(repeativeBlockTags,
				tag -> tag.equals(blockReferenceNoTag) ? repeativeBlock.getBlockReferenceNo() : repeativeBlock.getTagValue(tag));
	}

	@Override
	public List<MessageStatus> validateNonRepeativeBlock(String mrn, Sections section, String blockType, String bRN) {
		if (!isRepeativeBlockPresent) {
			return null;
		}
		// A number of records that is not a number is passed on as -1.
		String numberOfRecords = tagValues.get("22");
		return nonNull(MessageValidation.validateBusinessDateFormat(mrn, tagValues.get("20")),
				MessageValidation.validateBankMembershipId(mrn, tagValues.get("21")),
				MessageValidation.validateNumberOfTransactions(mrn,
						PISharedFunctions.isNumericValue(numberOfRecords) && numberOfRecords.length() < 10
								? Integer.valueOf(numberOfRecords) : -1,
						getCountOfRepeativeBlock()));
	}

	@Override
	public List<MessageStatus> validateRepeativeBlock(String mrn, Sections section, String blockType, String bRN,
			Integer expectedBlockReferenceNo, RepeatingBlock repeativeBlock) {
		return nonNull(MessageValidation.validateBRN(mrn, bRN, expectedBlockReferenceNo));
	}

	protected List<MessageStatus> nonNull(MessageStatus... statuses) {
		return Arrays.stream(statuses).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private String formTags(String[] tags, Function<String, String> valueOfTag) {
		return Arrays.stream(tags).filter(tag -> valueOfTag.apply(tag) != null)
				.map(tag -> tag + MessageValues.sTagCodeValueSeperator + valueOfTag.apply(tag) + MessageValues.sNewLineCharacter)
				.collect(Collectors.joining());
	}
}
