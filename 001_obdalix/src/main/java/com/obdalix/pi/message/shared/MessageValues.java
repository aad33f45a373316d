package com.obdalix.pi.message.shared;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Contains shared values related to messages.
 */
public class MessageValues {

	/**
     * Separator used between tag and value in a message.
     */
	public static String sTagCodeValueSeperator = "^";

	/**
     * Newline character sequence used in messages.
     */
	public static String sNewLineCharacter = "\r\n";

	/**
     * The maximum integer value allowed.
     */
	public static Integer iAllowedMaxIntegerValue = 99999;

	/**
     * Maximum count value allowed, as a big integer for large counts.
     */
	public static BigInteger iAllowedMaxCountValue = new BigInteger("9999999999");

	/**
     * Maximum decimal amount allowed.
     */
	public static BigDecimal dAllowedMaxAmountValue = new BigDecimal("9999999999999999.99");

	/**
     * Number of decimal places allowed.
     */
	public static Integer iAllowedNumberOfDecimals = 2;

	/**
	 * Standard date format: yyyyMMdd
	 */
	public static String sDateFormat = "yyyyMMdd";

	/**
	 * Proliferation date format
	 */
	public static String sProliferationDateFormat = "dd-MMM-yyyy";

	/**
	 * Proliferation file date format
	 */
	public static String sProliferationFileDateFormat = "ddMMyyyy";

	/**
	 * Standard time format: HHmm
	 */
	public static String sTimeFormat = "HHmm";

	/**
	 * Timestamp format used in MRN: yyMMdd
	 */
	public static String sMRNTimestampFormat = "yyMMdd";

	/**
	 * Timestamp format with milliseconds
	 */
	public static String sTimestampWithMillisecondsFormat = "yyyyMMddHHmmssSSS";

	/**
	 * Originating timestamp format
	 */
	public static String sOriginatingTimeStampFormat = "yyyyMMddHHmmss";

	/**
	 * Size of message header
	 */
	public static Integer headerSize = 54;

	/**
	 * Starting position of message size field
	 */
	public static Integer messageSizeStartPosition = 3;

	/**
	 * Length of the message size field
	 */
	public static Integer messageSizeLength = 5;

	/**
	 * Size of digital signature block
	 */
	public static Integer digitalSignatureSize = 350;

	/**
	 * Message sequence number length
	 */
	public static Integer messageSequenceNoLength = 6;

	/**
	 * Fixed PI channel identifier
	 */
	public static String piChannel = "01";

	/**
	 * Maximum expiry date
	 */
	public static String sMaxExpiryDate = "99991231";

}
