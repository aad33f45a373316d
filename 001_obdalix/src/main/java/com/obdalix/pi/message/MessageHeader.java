/*
 * Holds the fixed-width header block of a message, written as "{H:" then the length, channel,
 * type, reference number and timestamp fields and a closing brace. parseAndSet takes raw text,
 * checks it through MessageValidation and fills the fields by character offset. formAndGet
 * rebuilds the block by padding each field to its width. validateMessage checks the stored fields
 * and collects the failures.
 */
package com.obdalix.pi.message;

import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.PISharedFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class stores all the information regarding the header of a message
 * along with some member functions.
 *
 */
public class MessageHeader {

	/**
	 * Starts as an empty string, while the other fields start as null until set or parsed.
	 */
	private String messageLength = "";
	private String channel;
	private String messageType;
	private String messageReferenceNo;
	private String originatingTimestamp;
	private String stringValue;
	
	public String getMessageLength() {
		return messageLength;
	}

	public void setMessageLength(String messageLength) {
		this.messageLength = messageLength;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageReferenceNo() {
		return messageReferenceNo;
	}

	public void setMessageReferenceNo(String messageReferenceNo) {
		this.messageReferenceNo = messageReferenceNo;
	}

	public String getOriginatingTimestamp() {
		return originatingTimestamp;
	}

	public void setOriginatingTimestamp(String originatingTimestamp) {
		this.originatingTimestamp = originatingTimestamp;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * This function is used to parse header section with value.
	 * @param sHeader
	 * @return
	 */
	public List<MessageStatus> parseAndSet(String sHeader)
	{
	    List<MessageStatus> returnValue = new ArrayList<MessageStatus>();
	    // Text before the marker lands at index 0 and the header body at index 1; for example,
	    // "{H:abc}" splits into "" and "abc}".
	    String[] headerList = sHeader.split("\\{H:");
	    String content = "";
	    
        MessageStatus parseError = null;

        // The raw input is stored before any check, so it is kept even when parsing fails.
        stringValue = sHeader;
        parseError = MessageValidation.validateMessageHeader(headerList);
        if(parseError == null)
        {
            // Keeps the text after the first marker up to the first closing brace; indexing 1 here
            // relies on the earlier header check having passed.
            content = headerList[1].split("\\}")[0];
            
            parseError = MessageValidation.validateMessageHeaderSize(content);
            if(parseError == null)
            {
                // Fields are overwritten only when both checks pass; on a failure they keep their
                // previous values and the list holds that single status.
                parseAndSetValue(content);
            }
            else
            {
                returnValue.add(parseError);
            }
        }
        else
        {
            returnValue.add(parseError);
        }
        // An empty list means the header was parsed and set.
        return returnValue;
	}
	
	/**
	 * This method is responsible for forming the header string.
	 * @return
	 */
	public String formAndGet()
	{
	    return getFormedMessage();
	}

	/**
	 * This method is responsible for validating the Data.
	 * @param sender
	 * @return
	 */
	public List<MessageStatus> validateMessage(SourceType sender)
	{
	    List<MessageStatus> returnValue = new ArrayList<MessageStatus>();
	    MessageStatus validationError = null;
	    
	    // Each check runs whatever the earlier ones returned, so the list can hold up to five
	    // statuses, in field order.
	    validationError = MessageValidation.validateMessageLength(this.messageLength);
	    if(validationError != null)
		{
			returnValue.add(validationError);
		}
	    
	    validationError = MessageValidation.validateChannel(this.channel);
	    if(validationError != null)
		{
			returnValue.add(validationError);
		}
	    
	    validationError = MessageValidation.validateMessageType(this.messageType);
	    if(validationError != null)
		{
			returnValue.add(validationError);
		}
	    
	    // Unlike the other checks, the reference number is judged against the sending source.
	    validationError = MessageValidation.validateMessageReferenceNo(sender, this.messageReferenceNo);
	    if(validationError != null)
		{
			returnValue.add(validationError);
		}

	    validationError = MessageValidation.validateOriginatingTimeStamp(this.originatingTimestamp);
	    if(validationError != null)
		{
			returnValue.add(validationError);
		}
	    return returnValue;
	}
	
	/**
	 * This method is responsible for forming the message.
	 * @return
	 */
	private String getFormedMessage()
	{
	    String returnValue = "{H:";
	    returnValue += PISharedFunctions.padLeft(this.messageLength, MessageValues.messageSizeLength, "0");
	    // The widths 2, 4, 25 and 14 match the substring spans read in parseAndSetValue, so the
	    // two methods must change together.
	    returnValue += PISharedFunctions.padLeft(this.channel, 2, "0");
	    returnValue += PISharedFunctions.padRight(this.messageType, 4, " ");
        returnValue += PISharedFunctions.padRight(this.messageReferenceNo, 25, " ");
        returnValue += PISharedFunctions.padRight(this.originatingTimestamp, 14, " ");

	    returnValue += "}";
	    return returnValue;
	}

	/**
	 * This method is responsible for parsing the data.
	 * @param content
	 */
	public void parseAndSetValue(final String content)
	{
		// Reads fixed spans: length 0 to 5, channel 5 to 7, type 7 to 11, reference 11 to 36,
		// timestamp 36 to 50. Content shorter than 50 characters makes substring throw
		// StringIndexOutOfBoundsException, and padding is kept, not trimmed.
		messageLength = content.substring(0, 5);
		channel = content.substring(5, 7);
	    messageType = content.substring(7, 11);
		messageReferenceNo = content.substring(11, 36);
		originatingTimestamp = content.substring(36, 50);
	}

}
