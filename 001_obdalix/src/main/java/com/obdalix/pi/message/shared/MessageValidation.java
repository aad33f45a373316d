package com.obdalix.pi.message.shared;

import com.obdalix.api.enumeration.PIDigitalSignatureRejectionCode;
import com.obdalix.api.enumeration.PIHeaderRejectionCode;
import com.obdalix.api.enumeration.PIMessageBodyRejectionCode;
import com.obdalix.api.enumeration.PIMessageRejectionCode;
import com.obdalix.pi.message.enumeration.Sections;
import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;
import com.obdalix.service.DigitalSignatureService;

import java.security.PublicKey;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Static checks for message structure and fields. Each returns a MessageStatus describing the
 * failure, or null when the check passes.
 */
public class MessageValidation {

	/**
	 * Validates the overall structure of the message (H:, B:, and optionally D:
	 * blocks).
	 *
	 * @param content                 the full message content as a string
	 * @param isValidateDigitalSignature flag indicating whether D: block is mandatory
	 * @return MessageStatus if invalid, else null
	 */
	public static MessageStatus validateMandatoryBlock(String content, Boolean isValidateDigitalSignature) {
		// Checks run in this order, and only the first failure is reported.
		MessageStatus returnValue = null;

		// Check for header presence and duplication
		if (!content.contains("{H:")) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_BEGIN_IDENTIFIER.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_BEGIN_IDENTIFIER.getRejectionReason());
		} else if (content.split("\\{H:").length > 2) {
			// The split gives more than two pieces when "{H:" occurs more than once; for example,
			// "{H:a}{H:b}" gives "", "a}" and "b}".
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionReason());
		}

		// Check for body presence
		else if (!content.contains("{B:")) {
			returnValue = new MessageStatus(
					PIMessageBodyRejectionCode.BODY_STARTING_INDENTIFIER_NOT_PRESENT.getRejectionCode(),
					PIMessageBodyRejectionCode.BODY_STARTING_INDENTIFIER_NOT_PRESENT.getRejectionReason());
		}

		// Check for digital signature block if required
		else if (isValidateDigitalSignature && !content.contains("{D:")) {
			// isValidateDigitalSignature must not be null, since it is unboxed here.
			returnValue = new MessageStatus(
					PIDigitalSignatureRejectionCode.DIGITAL_SIGNATURE_STARTING_INDENTIFIER_NOT_PRESENT.getRejectionCode(),
					PIDigitalSignatureRejectionCode.DIGITAL_SIGNATURE_STARTING_INDENTIFIER_NOT_PRESENT
							.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the header size and structure (length 50 and no newlines).
	 *
	 * @param content the header block content
	 * @return MessageStatus if invalid, else null
	 */
	public static MessageStatus validateMessageHeaderSize(String content) {
		MessageStatus returnValue = null;

		// The newline check runs before the length check, so a header holding "\r\n" is reported
		// as a bad end identifier even when its length is also wrong.
		if (content.contains(MessageValues.sNewLineCharacter)) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_END_IDENTIFIER.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_END_IDENTIFIER.getRejectionReason());
		} else if (content.length() != 50) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the split header: a single end identifier and a non-empty header.
	 *
	 * @param sSplittedHeader splitted header data
	 * @return MessageStatus if invalid, else null
	 */
	public static MessageStatus validateMessageHeader(String[] sSplittedHeader) {
		MessageStatus returnValue = null;

		// More than two pieces means the end identifier occurred more than once. The array must
		// hold at least two pieces, because index 1 is read next.
		if (sSplittedHeader.length > 2) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_END_IDENTIFIER.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_END_IDENTIFIER.getRejectionReason());
		} else if (sSplittedHeader[1].trim().equals("}")) {
			// Only a closing brace after the identifier means the header carries no content.
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_HEADER_LENGTH.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the body block for the presence of ending identifier.
	 *
	 * @param content message body
	 * @return MessageStatus if invalid, else null
	 */
	public static MessageStatus validMessageBody(String content) {
		MessageStatus returnValue = null;

		// The body must close with an inner brace and the outer brace on the next line, separated
		// by "\r\n".
		if (!content.contains("}" + MessageValues.sNewLineCharacter + "}")) {
			returnValue = new MessageStatus(
					PIMessageBodyRejectionCode.BODY_ENDING_INDENTIFIER_NOT_PRESENT.getRejectionCode(),
					PIMessageBodyRejectionCode.BODY_ENDING_INDENTIFIER_NOT_PRESENT.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the format of a digital signature tag.
	 *
	 * @param content full content
	 * @return MessageStatus if format is invalid
	 */
	public static MessageStatus validateDigtialSignatureFormat(String content) {
		MessageStatus returnValue = null;
		// This needs at least one character after the first "{D:". When the marker is missing, or
		// is the last thing in content, the split yields a single element and indexing [1] throws.
		String signature = content.split("\\{D:")[1];

		// The end check comes first, so a message with an empty signature that also lacks the
		// closing brace reports the missing end identifier.
		if (!content.trim().endsWith("}")) {
			returnValue = new MessageStatus(
					PIDigitalSignatureRejectionCode.DIGITAL_SIGNATURE_END_INDENTIFIER_NOT_PRESENT.getRejectionCode(),
					PIDigitalSignatureRejectionCode.DIGITAL_SIGNATURE_END_INDENTIFIER_NOT_PRESENT.getRejectionReason());
		} else if (signature.trim().equals("}")) {
			returnValue = new MessageStatus(
					PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionCode(),
					PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the digital signature against the content.
	 *
	 * @param content   full content
	 * @param signature signature block
	 * @param publicKey sender's public key
	 * @return MessageStatus if signature verification fails
	 */
	public static MessageStatus validateDigitalSignature(String content, String signature, PublicKey publicKey) {
		MessageStatus returnValue = null;
		DigitalSignatureService digitalSignatureService = new DigitalSignatureService();

		try {
			Boolean isValidSignature = digitalSignatureService.verifySignature(content, signature, publicKey);
			// A null result fails on unboxing, and the catch below turns it into the same
			// invalid-signature status.
			if (!isValidSignature) {
				returnValue = new MessageStatus(
						PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionCode(),
						PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionReason());
			}
		} catch (Exception e) {
			// Any failure during verification, such as an unusable key or signature text, gets the
			// same code as a signature that does not match.
			returnValue = new MessageStatus(PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionCode(),
					PIDigitalSignatureRejectionCode.INVALID_DIGITAL_SIGNATURE.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates if the message length field is numeric.
	 *
	 * @param value message length string
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateMessageLength(String value) {
		MessageStatus returnValue = null;

		if (!PISharedFunctions.isNumericValue(value)) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_MESSAGE_LENGTH.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_MESSAGE_LENGTH.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates if the channel type is valid.
	 *
	 * @param value channel string
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateChannel(String value) {
		MessageStatus returnValue = null;

		if (!PISharedFunctions.isValidChannelType(value)) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_CHANNEL.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_CHANNEL.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates if the message type is allowed.
	 *
	 * @param value message type string
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateMessageType(String value) {
		MessageStatus returnValue = null;

		if (!PISharedFunctions.isValidMessageType(value)) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_MESSAGE_TYPE.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_MESSAGE_TYPE.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates Message Reference Number (MRN) length and format.
	 *
	 * @param sender source type
	 * @param value  MRN string
	 * @return MessageStatus if MRN is invalid
	 */
	public static MessageStatus validateMessageReferenceNo(SourceType sender, String value) {
		MessageStatus returnValue = null;
		// The length check runs first and short-circuits, so isValidMRN can cut fixed substrings
		// without going out of range.
		if (value.length() != 25 || !MessageValidation.isValidMRN(sender, value)) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_MRN.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_MRN.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates internal break-up of the MRN.
	 *
	 * @param sender source type
	 * @param mrn    MRN string
	 * @return true if valid
	 */
	private static Boolean isValidMRN(SourceType sender, String mrn) {
		Boolean returnValue = true;
		PIBondingMethods piBondingMethods = new PIBondingMethods();

		// Layout is 12 characters of membership ID, 1 source identifier, 6 of yyMMdd date and 6 of
		// sequence number, which adds up to 25.
		String membershipIDInMRN = mrn.substring(0, 12);
		String sourceIdentifier = mrn.substring(12, 13);
		String dateString = mrn.substring(13, 19);
		String seqNo = mrn.substring(19, 25);

		List<String> requiredSourceIdentifier = new ArrayList<>();

		// Matching is case-sensitive: CBS must use "B", PI may use "A" or "P", and every other
		// sender must use "A".
		if (sender.equals(SourceType.CBS)) {
			requiredSourceIdentifier.add("B");
		} else if (sender.equals(SourceType.PI)) {
			requiredSourceIdentifier.add("A");
			requiredSourceIdentifier.add("P");
		} else {
			requiredSourceIdentifier.add("A");
		}

		// When MRN validation is switched off, only the length of 25 is enforced and this method
		// returns true.
		if (piBondingMethods.isValidateMRN()) {
			// The membership ID is compared ignoring case, but the source identifier is not.
			returnValue = membershipIDInMRN.equalsIgnoreCase(piBondingMethods.getBankMembershipID())
					&& requiredSourceIdentifier.contains(sourceIdentifier) && isValidMRNTimestamp(dateString)
					&& PISharedFunctions.isNumericValue(seqNo);
		}

		return returnValue;
	}

	/**
	 * Validates timestamp in the MRN.
	 *
	 * @param timestamp YYMMDD format date string
	 * @return true if valid
	 */
	private static Boolean isValidMRNTimestamp(String timestamp) {
		Boolean returnValue = false;
		// A null from the parser is the only thing that marks the date as invalid.
		Date parseTimeStamp = PISharedFunctions.parseAndGetDateFromGivenStringAndFormat(timestamp,
				MessageValues.sMRNTimestampFormat);

		if (parseTimeStamp != null) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Validates the originating timestamp.
	 *
	 * @param value timestamp string
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateOriginatingTimeStamp(String value) {
		MessageStatus returnValue = null;
		Date parsedDate = PISharedFunctions.parseAndGetDateFromGivenStringAndFormat(value,
				MessageValues.sOriginatingTimeStampFormat);

		// Both the length of 14, which matches yyyyMMddHHmmss, and a successful parse are
		// required. The parse runs before the length is checked.
		if (value.length() != 14 || parsedDate == null) {
			returnValue = new MessageStatus(PIHeaderRejectionCode.INVALID_TIMESTAMP.getRejectionCode(),
					PIHeaderRejectionCode.INVALID_TIMESTAMP.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates non-repeative block.
	 *
	 * @param sSplittedNonRepeativeBlock split data
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateNonRepeativeBlock(String[] sSplittedNonRepeativeBlock) {
		MessageStatus returnValue = null;
		// A single piece means the separator never occurred. Any other count except two, including
		// an empty array, is reported as a repeated block.
		if (sSplittedNonRepeativeBlock.length == 1) {
			returnValue = new MessageStatus(
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_NOT_PRESENT.getRejectionCode(),
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_NOT_PRESENT.getRejectionReason());
		} else if (sSplittedNonRepeativeBlock.length != 2) {
			returnValue = new MessageStatus(
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_NOT_REPEAT.getRejectionCode(),
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_NOT_REPEAT.getRejectionReason());
		}
		return returnValue;
	}

	/**
	 * Checks if a non-repeative block ends with the closing identifier.
	 *
	 * @param content message content
	 * @return MessageStatus if block not properly terminated
	 */
	public static MessageStatus validateNonRepeativeBlockEndIdentifier(String content) {
		MessageStatus returnValue = null;

		if (content.contains("{01:")) {
			returnValue = new MessageStatus(
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_END_IDENTIFIER_NOT_PRESENT.getRejectionCode(),
					PIMessageBodyRejectionCode.NON_REPEATING_BLOCK_END_IDENTIFIER_NOT_PRESENT.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates structure of a tag and value pair.
	 *
	 * @param tagValue   split tag-value pair
	 * @param section    message section
	 * @param blockCode  block code
	 * @param bRN        block reference number
	 * @return MessageStatus if format is invalid
	 */
	public static MessageStatus validateTagFormat(String[] tagValue, Sections section, String blockCode, String bRN) {
		MessageStatus returnValue = null;
		if (tagValue.length != 2) {
			returnValue = new MessageStatus(bRN,
					PIMessageBodyRejectionCode.INVALID_TAG_OR_TAG_VALUE_PAIR.getRejectionCode(),
					PIMessageBodyRejectionCode.INVALID_TAG_OR_TAG_VALUE_PAIR.getRejectionReason());
		}
		return returnValue;
	}

	/**
	 * Validates if the given tag is allowed.
	 *
	 * @param permittedTags allowed tag list
	 * @param parsedTag     tag to validate
	 * @param section       block structure
	 * @param blockCode     message block
	 * @param bRN           block reference number
	 * @return MessageStatus if tag is invalid
	 */
	public static MessageStatus validateTagCode(String[] permittedTags, String parsedTag, Sections section,
			String blockCode, String bRN) {
		MessageStatus returnValue = null;
		if (!Arrays.asList(permittedTags).contains(parsedTag)) {
			returnValue = new MessageStatus(bRN,
					PIMessageBodyRejectionCode.INVALID_TAG_OR_TAG_VALUE_PAIR.getRejectionCode(),
					PIMessageBodyRejectionCode.INVALID_TAG_OR_TAG_VALUE_PAIR.getRejectionReason());
		}
		return returnValue;
	}

	/**
	 * Validates presence of all mandatory tags.
	 */
	public static MessageStatus validateTagsArePresent(String[] mandatoryTags, List<String> parsedTags, Sections section,
			String blockCode, String bRN) {
		MessageStatus returnValue = null;
		// The loop does not stop at the first gap, so the last missing tag in mandatoryTags order
		// is the one reported. The code is the tag followed by "001", so a missing tag "20" gives
		// "20001".
		for (String mandatoryTag : mandatoryTags) {
			if (!parsedTags.contains(mandatoryTag)) {
				returnValue = new MessageStatus(bRN, mandatoryTag + "001", "Mandatory tag " + mandatoryTag + " not present");
			}
		}
		return returnValue;
	}

	/**
	 * Validates repeating block.
	 *
	 * @param sSplittedRepeativeBlock list of blocks to validate
	 * @return MessageStatus if any repeating block fails validation
	 */
	public static MessageStatus validateRepeativeBlock(String[] sSplittedRepeativeBlock) {
		MessageStatus returnValue = null;

		// Every piece, including the first, must contain a closing brace. The status carries the
		// array index of the first piece that lacks one.
		if (sSplittedRepeativeBlock.length != 1) {

			for (Integer index = 0; index < sSplittedRepeativeBlock.length; index++) {
				if (!sSplittedRepeativeBlock[index].contains("}")) {
					returnValue = new MessageStatus(index.toString(),
							PIMessageBodyRejectionCode.REPEATING_BLOCK_END_INDENTIFIER_NOT_PRESENT.getRejectionCode(),
							PIMessageBodyRejectionCode.REPEATING_BLOCK_END_INDENTIFIER_NOT_PRESENT.getRejectionReason());
					break;
				}
			}
		} else {
			returnValue = new MessageStatus(PIMessageBodyRejectionCode.REPEATING_BLOCK_NOT_PRESENT.getRejectionCode(),
					PIMessageBodyRejectionCode.REPEATING_BLOCK_NOT_PRESENT.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates that the business date is in 'yyyyMMdd' format.
	 * 
	 * @param mrn   MRN reference
	 * @param value date string to validate
	 * @return MessageStatus if format is invalid
	 */
	public static MessageStatus validateBusinessDateFormat(String mrn, String value) {
		MessageStatus returnValue = null;

		// With the pattern's default smart resolving, a day of 29 to 31 past the month's end is
		// moved to the last valid day rather than rejected. A day above 31 or a month above 12
		// still fails, and a null value throws instead of returning a status.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(MessageValues.sDateFormat);
		try {
			LocalDate.parse(value, formatter);
		} catch (DateTimeParseException dt) {
			returnValue = new MessageStatus(mrn, "",
					PIMessageRejectionCode.INVALID_BUSINESS_DATE_FORMAT.getRejectionCode(),
					PIMessageRejectionCode.INVALID_BUSINESS_DATE_FORMAT.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the bank membership ID.
	 * 
	 * @param mrn   MRN reference
	 * @param value bank ID string
	 * @return MessageStatus if the bank ID doesn't match expected value
	 */
	public static MessageStatus validateBankMembershipId(String mrn, String value) {
		MessageStatus returnValue = null;

		PIBondingMethods piBondingMethods = new PIBondingMethods();
		// A null value never matches, so it is rejected.
		if (!piBondingMethods.getBankMembershipID().equalsIgnoreCase(value)) {
			returnValue = new MessageStatus(mrn, "", PIMessageRejectionCode.INVALID_MEMBERSHIPID.getRejectionCode(),
					PIMessageRejectionCode.INVALID_MEMBERSHIPID.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates the number of transactions in a message block.
	 * 
	 * @param mrn           reference
	 * @param value         transaction count
	 * @param expectedValue expected count
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateNumberOfTransactions(String mrn, Integer value, Integer expectedValue) {
		MessageStatus returnValue = null;

		// Order matters: the fixed cap of 99999 is checked before the repeating-block maximum. A value
		// of -1 is reported as a format error, not as a count. Other negative values pass every
		// range check and are only compared with expectedValue. A null value throws on unboxing.
		if (value > MessageValues.iAllowedMaxIntegerValue) {
			returnValue = new MessageStatus(mrn, "",
					PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_RECORDS.getRejectionCode(),
					PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_RECORDS.getRejectionReason());
		} else if (value == -1) {
			returnValue = new MessageStatus(mrn, "",
					PIMessageRejectionCode.INVALID_NO_OF_RECORDS_FORMAT.getRejectionCode(),
					PIMessageRejectionCode.INVALID_NO_OF_RECORDS_FORMAT.getRejectionReason());
		} else if (value == 0) {
			returnValue = new MessageStatus(mrn, "", PIMessageRejectionCode.BELOW_MIN_NO_OF_RECORDS.getRejectionCode(),
					PIMessageRejectionCode.BELOW_MIN_NO_OF_RECORDS.getRejectionReason());
		} else if (value > PISharedValues.maxNumberOfRecordsAllowedInRepeatingBlock) {
			returnValue = new MessageStatus(mrn, "",
					PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_RECORDS.getRejectionCode(),
					PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_RECORDS.getRejectionReason());
		} else if (!value.equals(expectedValue)) {
			returnValue = new MessageStatus(mrn, "", PIMessageRejectionCode.NO_OF_RECORDS_NOT_EQUAL.getRejectionCode(),
					PIMessageRejectionCode.NO_OF_RECORDS_NOT_EQUAL.getRejectionReason());
		}

		return returnValue;
	}

	/**
	 * Validates timestamp format and value against system current date.
	 * 
	 * @param value timestamp string
	 * @return MessageStatus if timestamp invalid
	 */
	public static MessageStatus validateTimeStamp(String value) {
		MessageStatus returnValue = null;

		Date parsedDate = PISharedFunctions.parseAndGetDateFromGivenStringAndFormat(value,
				MessageValues.sOriginatingTimeStampFormat);

		// Format is checked first, and the time window is applied only to a stamp that parsed.
		if (value.length() != 14 || parsedDate == null) {
			returnValue = new MessageStatus(PIMessageRejectionCode.INVALID_TIME_STAMP.getRejectionCode(),
					PIMessageRejectionCode.INVALID_TIME_STAMP.getRejectionReason());
		} else {
			// The accepted window runs from local midnight today up to the current instant, both
			// in the system default zone, and the parsed stamp is converted with that same zone.
			// At 10:15, a stamp of 23:59 yesterday or 10:16 today is rejected, so a sender clock
			// running even a second ahead fails.
			LocalDateTime currentTime = LocalDateTime.now();
			LocalDateTime startOftheDay = currentTime.toLocalDate().atStartOfDay();
			LocalDateTime givenTimeStamp = LocalDateTime.ofInstant(parsedDate.toInstant(), ZoneId.systemDefault());

			if (givenTimeStamp.isBefore(startOftheDay) || givenTimeStamp.isAfter(currentTime)) {
				returnValue = new MessageStatus(PIMessageRejectionCode.INVALID_TIME_STAMP.getRejectionCode(),
						PIMessageRejectionCode.INVALID_TIME_STAMP.getRejectionReason());
			}
		}

		return returnValue;
	}

	/**
	 * Validates the BRN (Block Reference Number).
	 * 
	 * @param mrn                   reference
	 * @param brn                   value to validate
	 * @param expectedBRNValue      expected block number
	 * @return MessageStatus if invalid
	 */
	public static MessageStatus validateBRN(String mrn, String brn, int expectedBRNValue) {
		MessageStatus returnValue = null;
		try {
			// A leading sign is accepted, so "+5" is read as 5, and a null brn raises
			// NumberFormatException and is reported as a format error. Once parsed, the number
			// must lie in 1 to 100 and equal the expected position.
			int brnGivenInRepeativeMessageBlock = Integer.parseInt(brn);
			if (brnGivenInRepeativeMessageBlock <= 0) {
				returnValue = new MessageStatus(mrn, brn,
						PIMessageRejectionCode.BELOW_MIN_BLOCK_REFERENCE_NO.getRejectionCode(),
						PIMessageRejectionCode.BELOW_MIN_BLOCK_REFERENCE_NO.getRejectionReason());
			} else if (brnGivenInRepeativeMessageBlock > PISharedValues.maxNumberOfRecordsAllowedInRepeatingBlock) {
				returnValue = new MessageStatus(mrn, brn,
						PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_BLOCKS_IN_MESSAGE.getRejectionCode(),
						PIMessageRejectionCode.EXCEEDED_MAX_NO_OF_BLOCKS_IN_MESSAGE.getRejectionReason());
			} else if (brnGivenInRepeativeMessageBlock != expectedBRNValue) {
				returnValue = new MessageStatus(mrn, brn,
						PIMessageRejectionCode.SEQUENTIAL_UNIQUE_BLOCK_REFERENCE_NO.getRejectionCode(),
						PIMessageRejectionCode.SEQUENTIAL_UNIQUE_BLOCK_REFERENCE_NO.getRejectionReason());
			}
		} catch (NumberFormatException ne) {
			returnValue = new MessageStatus(mrn, brn,
					PIMessageRejectionCode.INVALID_BLOCK_REFERENCE_NO_FORMAT.getRejectionCode(),
					PIMessageRejectionCode.INVALID_BLOCK_REFERENCE_NO_FORMAT.getRejectionReason());
		}
		return returnValue;
	}
}
