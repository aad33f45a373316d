package com.obdalix.pi.message;

import com.obdalix.pi.message.enumeration.PIMessageTypes;
import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.PISharedValues;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the message class for the Pi message type.
 * 
 * This class contain two blocks 
 * 	1. Header block contains the meta data details of the message
 * 	2. Body block contains the message contents.
 */
public class Message {
	
	/** header */
	private MessageHeader header;
	
	/** body */
	private IMessageBody body;
		
	/**
	 * This function is used to get the Pi header. 
	 * 
	 * returns Pi header
	 */	
	public MessageHeader getHeader()
	{
		return header;
	}

	/**
	 * This function is used to get the instance object of MessageBody class. 
	 * 
	 * returns instance object of MessageBody class.
	 */
	public IMessageBody getBody()
	{
		return body;
	}
	
	/**
	 * This function is used to set the Pi header. 
	 * 
	 * @param header Pi header.
	 */
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	/**
	 * This function is used to set the instance object of MessageBody class. 
	 * 
	 * @param body instance object of MessageBody class.
	 */
	public void setBody(IMessageBody body) {
		this.body = body;
	}
	
	/**
	 * This function is used to validate the parsed Pi header and body details into Pi header and body class object.
	 * 
	 * @param content Pi formatted string message containing header and body.
	 * @return Returns status of the parsing and validation.
	 */
	@SuppressWarnings("incomplete-switch")
	public List<MessageStatus> parseAndSet(String content)
	{
		// Returns a list with a single entry if the mandatory check or the message type check
		// fails. Otherwise it returns the header errors, or the body errors stamped with the
		// header's MRN.
		List<MessageStatus> returnValue = null;
		MessageStatus parseStatus = null;
		try 
		{
			//check content is available
			parseStatus = MessageValidation.validateMandatoryBlock(content, false);
			if(parseStatus == null)
			{
				//Parse header block
				String sHeader = parseAndGetHeaderBlock(content);			
				// replace removes every occurrence of the header text, not only the first, so body
				// text that repeats it is lost as well.
				String sBody = content.replace(sHeader, "");
				returnValue = parseAndSetHeader(sHeader);		
				if(returnValue == null || returnValue.size() == 0)
				{
					// The type must be checked before the body is created. An unknown type leaves
					// body null, and parseAndSetBody would then throw.
					parseStatus = MessageValidation.validateMessageType(header.getMessageType());
					if(parseStatus == null)
					{
						initialiseBodyBasedOnMessageType();
						returnValue = parseAndSetBody(sBody);
						if(returnValue != null && returnValue.size() > 0){
							for(MessageStatus messageStatus : returnValue){
								// Body errors carry the MRN of the message that was parsed, so a
								// reply can refer to it.
								messageStatus.setmRNOfSourceMessage(header.getMessageReferenceNo());
							}
						}							
					}
					else
					{
						parseStatus.setmRNOfSourceMessage(header.getMessageReferenceNo());
						returnValue = new ArrayList<MessageStatus>();
						returnValue.add(parseStatus);
					}
				}
			}
			else
			{
				returnValue = new ArrayList<MessageStatus>();
				returnValue.add(parseStatus);
			}
		}
		catch(Exception ex)
		{
			returnValue = new ArrayList<MessageStatus>();
			returnValue.add(new MessageStatus("", ex.getMessage()));
		}
		return returnValue;
	}
	
	/**
	 * This function is used to form the Pi String message from the header and body blocks.
	 * The message length of the header is set to the total length of the formed message.
	 * 
	 * @return Returns the Pi formatted string message.
	 */
	public String formAndGet()
	{	
		// The body is formed first because its length sets the header's message length: headerSize
		// + newline length + body length. For example, a 2-character newline and a 100-character
		// body give headerSize + 102.
		String bodyString = body.formAndGet();
		header.setMessageLength(Integer.toString(MessageValues.headerSize + MessageValues.sNewLineCharacter.length() + bodyString.length()));
		// The channel must be set before the header is formed, or the formed text would miss it.
		header.setChannel(PISharedValues.channel);
		String returnValue = header.formAndGet();
		returnValue += MessageValues.sNewLineCharacter + bodyString;
		return returnValue;
	}
	
	/**
	 * This function is used to validate the Pi message details.
	 * 
	 * @param sender Sender information of the Pi message.
	 * @return Returns status of the validation.
	 */
	public List<MessageStatus> validateMessage(SourceType sender)
	{
		List<MessageStatus> returnValue = null;
		
		//Validate header
		returnValue = validateHeader(sender);
		// The body is validated only when the header passes. The result is never null; an empty
		// list means the message is valid.
		if(returnValue == null || returnValue.size() == 0)
		{
			//Validate body
			returnValue = validateBody(header.getMessageReferenceNo());
			if(returnValue == null || returnValue.size() == 0)
			{
				returnValue = new ArrayList<MessageStatus>();
			}			
		}
		return returnValue;
	}

	/**
	 * Get the content of the Pi message.
	 * 
	 * @return Returns Pi message content in String format.
	 */
	public String getMessageContent()
	{
		// Unlike formAndGet, this does not update the message length or the channel, so the header
		// reflects whatever was last set.
		String bodyString = body.formAndGet().trim();

		return header.formAndGet() + MessageValues.sNewLineCharacter + bodyString;
	}
	
	/**
	 * This function is used to check if the passed message type is response message for any request message. 
	 * 
	 * @param messageType Type of the Pi message.
	 * @return Returns true if the passed message type is a response message type else returns false.
	 */
	public Boolean isResponseMessageType(String messageType) {
		Boolean returnValue=false;
		// Only FX06 counts as a response. A null messageType throws NullPointerException.
		if(messageType.equals(PIMessageTypes.FX06.toString()))
		{
			returnValue=true;
		}
		return returnValue;
	}

	/**
	 * This function is used to check if the passed message is admin message type.
	 * 
	 * @return Returns true if the passed message type is admin message else returns false.
	 */
	public Boolean isAdminMessage()
	{
		
		Boolean returnValue = false;
		// The header must be parsed or set first, or this throws NullPointerException.
		String messageType = header.getMessageType();
		if(
			messageType.equals(PIMessageTypes.AD01.toString()) ||
			messageType.equals(PIMessageTypes.AD02.toString()) ||
			messageType.equals(PIMessageTypes.AD03.toString())
		)
		{
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * True only for AD02. The header must be parsed or set first.
	 */
	public Boolean isResendMessage()
	{

		Boolean returnValue = false;
		String messageType = header.getMessageType();
		if(
				messageType.equals(PIMessageTypes.AD02.toString())
		)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Validate the parsed header.
	 * 
	 * @param sender Sender information of the Pi message.
	 * @return Returns status of the validation.
	 */
	private List<MessageStatus> validateHeader(SourceType sender)
	{
		return this.header.validateMessage(sender);
	}
	
	/**
	 * This function is used to validate the parsed body details.
	 * 
	 * @param mrn Message Reference Number (key).
	 * @return Returns status of the validation.
	 */
	private List<MessageStatus> validateBody(String mrn) {
		return this.body.validateMessage(mrn);
	}
	
	/**
	 * This method calls the setter method of the MessageHeader function to set the header details.
	 * 
	 * @param sHeader Message header block in string format.
	 * @return Returns status of the validation.
	 */
	private List<MessageStatus> parseAndSetHeader(String sHeader)
	{
		this.header = new MessageHeader();
		return this.header.parseAndSet(sHeader);
	}
	
	/**
	 * This method gets the messageType based on that it return the messageBody object.
	 * 
	 *	 	- AD01 - Acknowledge body
	 * 		- AD02 - Resend after timestamp body
	 * 		- AD03 - Heart Beat body
	 * 		
	 *		- FX01 - Customer on boarding body
	 *		- FX02 - Limit body
	 *		- FX03 - Mark up body
	 *		- FX04 - Swap quote body
	 *		- FX05 - Trade response body
	 *		- FX06 - Process status body
	 *		- FX07 - Trade reconciliation body
	 */
	@SuppressWarnings("incomplete-switch")
	private void initialiseBodyBasedOnMessageType()
	{
		// Any type not listed leaves body null.
		switch(header.getMessageType())
		{
			case("FX01"):
				body = new CustomerOnboardingMessage();
				break;
				
			case("FX02"):
				body = new LimitMessage();
				break;
				
			case("FX03"):
				body = new MarkupMessage();
				break;
				
			case("FX04"):
				body = new SwapQuoteMessage();
				break;
				
			case("FX05"):
				body = new TradeResponseMessage();
				break;
				
			case("FX06"):
				body = new ProcessStatusMessage();
				break;
				
			case("FX07"):
				body = new TradeReconciliationMessage();
				break;
				
				
			//Admin messages
			case("AD01"):
				body = new AcknowledgementMessage();
				break;
				
			case("AD02"):
				body = new ResendAfterTimestampMessage();
				break;	
				
			case("AD03"):
				body = new HeartbeatMessage();
				break;				
				
			default:
				body = null;
			
		}
	}
	
	/**
	 * This method calls the parseAndSet function of body object.
	 * 
	 * @param sBody Message body block in string format.
	 * @return Returns status of the validation.
	 */
	private List<MessageStatus> parseAndSetBody(String sBody)
	{
		return this.body.parseAndSet(sBody);
	}
	
	/**
	 * This function is used to get the header details from the received header bloack.
	 * 
	 * @param content Header block.
	 * @return Header details of the header block.
	 */
	public String parseAndGetHeaderBlock(String content) 
	{
		// Takes the text between the first "{H:" and the next "}" and restores the markers. For
		// example, "x{H:abc}{B:" gives "{H:abc}". Without "{H:", this throws
		// ArrayIndexOutOfBoundsException.
		String returnValue = content.split("\\{H:")[1].split("\\}")[0];
		return "{H:"+ returnValue +"}";
	}
	
	/**
	 * This function is used to get the digital signature from the PI message.
	 * 
	 * @param content Pi formatted string message.
	 * @return Digital signature of the Pi message.
	 */
	public String parseAndGetDigitalSignatureBlock(String content){
		// Keeps only the text between the first and the second "{D:", so a second marker would cut
		// the result short.
		String returnValue = content.split("\\{D:")[1];
		return "{D:"+ returnValue ;
	}
}
