package com.obdalix.pi.message;

import com.obdalix.pi.message.enumeration.Sections;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValidation;
import com.obdalix.pi.message.shared.MessageValues;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the abstract class for the message body block of all the PI message type.
 * 
 * This abstract class body block contains two blocks 
 * 	- non repeative block and 
 * 	- list of repeative block.
 *
 */
public abstract class MessageBody implements IMessageBody{
	
	/** isRepeativeBlockPresent */
	public boolean isRepeativeBlockPresent = false; 
	
	/** nonRepeativeBlockTags */
	public String[] nonRepeativeBlockTags = null;
	
	/** repeativeBlockTags */
	public String[] repeativeBlockTags = null;
	
	/** repeativeMandatoryBlockTags */
	public String[] repeativeMandatoryBlockTags = null;
	
	/** currentRepeativeBlock */
	public RepeatingBlock currentRepeativeBlock = null;
	
	/** expected BRN */
	public Integer expectedBRN = 0;
	
	/** bankMembershipID */
	public String bankMembershipID = "";
		
	/** Repeative block */
	private List<RepeatingBlock> repeativeBlocks = new ArrayList<>();
	
	/** Content of the Pi message body. */
	private String stringValue = null;

	/**
	 * This function is used to get the content of the Pi message body block. 
	 * 
	 * returns Pi message body block.
	 */
	public String getStringValue()
	{
		return stringValue;
	}
	
	/**
	 * This function is used to set the content of the Pi message body block. 
	 * 
	 * @param stringValue 
	 * 				Content of the Pi message body block.
	 */
	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}
	
	/**
	 * This function is used to get the repetitive block of the message body.
	 * 
	 * returns repetitive block of the message body.
	 */
	@Override
	public List<RepeatingBlock> getRepeativeBlocks()
	{
		return this.repeativeBlocks;
	}
	
	/**
	 * This function is used to set the repetitive block of the message body.
	 * 
	 * @param repeativeBlocks
	 * 					repetitive block of the message body.
	 */
	public void setRepeativeBlocks(List<RepeatingBlock> repeativeBlocks)
	{
		this.repeativeBlocks = repeativeBlocks;
	}
	
	/**
	 * This function is used to add a repetitive block to the message body.
	 * 
	 * @param repeativeBlock
	 *             repetitive block of the message body.
	 */
	public void setRepeativeBlock(RepeatingBlock repeativeBlock)
	{
		this.repeativeBlocks.add(repeativeBlock);
	}
	
	/**
	 * This function is used to get the bank membership ID of the Pi message body.
	 * 
	 * returns bank membership ID of the Pi message body.
	 */
	@Override
	public String getBankMembershipID()
	{
		return bankMembershipID;
	}

		
	/**
	 * This function is used to validate the parsed Pi message body block in string format.
	 *  
	 * @param sBody
	 * 				Message body block of the Pi message in string format.
	 * @return Returns status of the validation.
	 */
	@Override
	public List<MessageStatus> parseAndSet(String sBody) 
	{
		List<MessageStatus> returnValue = new ArrayList<MessageStatus>();
		// Keeps only the text after "{B:" and a newline; trimming first makes leading whitespace
		// harmless. stringValue keeps the untrimmed input. A missing marker throws
		// ArrayIndexOutOfBoundsException.
		String content = sBody.trim().split("\\{B:" + MessageValues.sNewLineCharacter)[1];
		this.stringValue = sBody;
		
		//Validate body block
		MessageStatus parsedError = MessageValidation.validMessageBody(content);		
		if(parsedError == null)
		{	
			//Validate non repetitive block
			parsedError = parseAndGetNonRepeativeBlock(content);
			if(parsedError == null)
			{
				//Parse repeative block
				if(this.isRepeativeBlockPresent)
				{
					// Repeating blocks are parsed only when the non-repeating block passes. Their
					// list of errors replaces the empty one.
					returnValue = parseAndGetRepeativeBlocks(content);
				}
			}
			else 
			{
				returnValue.add(parsedError);
			}
		}
		else
		{
			returnValue.add(parsedError);
		}
		return returnValue;
	}

	/**
	 * This function is used to form the message body block for Pi message in string format.
	 * 
	 * @return Returns the Pi message body block in string format.
	 */
	@Override
	public String formAndGet() {
		return getFormedMessage().trim();
	}

	/**
	 * This function is used to validate the Pi message body details.
	 * 
	 * @param mrn Message Reference Number (key).
	 * @return Returns status of the validation.
	 */
	@Override
	public List<MessageStatus> validateMessage(String mrn) 
	{
		// Unlike parsing, validation runs both blocks and combines their errors instead of
		// stopping at the first failure.
		List<MessageStatus> returnValue = new ArrayList<MessageStatus>();
		List<MessageStatus> nonRepeativeBlockValidationResult = null;
		List<MessageStatus> repeativeBlockValidationResult = null;
		
		//Validate non repetitive block
		nonRepeativeBlockValidationResult = validateNonRepeativeBlock(mrn, Sections.N, "00", "");		
		if(nonRepeativeBlockValidationResult != null && nonRepeativeBlockValidationResult.size() > 0)
		{
			returnValue.addAll(nonRepeativeBlockValidationResult);
		}
		
		//Validate repetitive block
		if(this.isRepeativeBlockPresent)
		{
			repeativeBlockValidationResult = validateRepeativeBlock(mrn);			
			if(repeativeBlockValidationResult != null && repeativeBlockValidationResult.size() > 0)
			{
				returnValue.addAll(repeativeBlockValidationResult);
			}			
		}
		
		return returnValue;
	}

	/**
	 * This function is used to validate the non-repetative block of the the Pi message body block.
	 *
	 * @param mrn Message Reference Number (Key).
	 * @param section Section of the Pi message.
	 * @param blockType Type of the body block.
	 * @param bRN Block reference number valid in case of 01.
	 * @return Returns null on successful validation. Returns status message if any errors during validation.
	 */
	public List<MessageStatus> validateNonRepeativeBlock(String mrn, Sections section, String blockType, String bRN)
	{
		// Reports no errors here. Override this to check the tags of a concrete message.
		return null;
	}
	
	/**
	 * This function is used to validate the repetitive block of the Pi message.
	 * 
	 * @param mrn Message Reference Number (key).
	 * @return Returns status of the validation.
	 */
	private List<MessageStatus> validateRepeativeBlock(String mrn)
	{

		List<MessageStatus> returnValue = new ArrayList<MessageStatus>();
		List<MessageStatus> repeativeBlockValidationResult = new ArrayList<MessageStatus>();
		
		// Each validation expects the block reference numbers 1, 2, ... again.
		expectedBRN = 0;
		for(RepeatingBlock repeativeBlock : repeativeBlocks)
		{
			expectedBRN = expectedBRN + 1;
			repeativeBlockValidationResult = validateRepeativeBlock(mrn, Sections.R, "01", repeativeBlock.getBlockReferenceNo(), expectedBRN, repeativeBlock);
			if(repeativeBlockValidationResult != null && repeativeBlockValidationResult.size() > 0)
			{
				returnValue.addAll(repeativeBlockValidationResult);
			}
		}
		return returnValue;
	}
	
	/**
	 * This function is used to validate the repetitive block of the Pi message.
	 * 
	 * @param mrn Message Reference Number (key).
	 * @param expectedBlockReferenceNo Block reference number that is expected.
	 * @param tradeBlock Repetitive block of the Pi message.
	 * @return Returns status of the validation.
	 */
	@Override
	public List<MessageStatus> validateRepeativeBlock(String mrn, Integer expectedBlockReferenceNo, RepeatingBlock tradeBlock) {
		// Fixes the section to R and the block type to "01".
		return this.validateRepeativeBlock(mrn, Sections.R, "01", tradeBlock.getBlockReferenceNo(), expectedBlockReferenceNo, tradeBlock);
	}
	
	/**
	 * This function is used to validate the repetitive block of the Pi message body block.
	 * 
	 * @param mrn Message Reference Number (key).
	 * @param section Section of the Pi message.
	 * @param blockType Type of the body block.
	 * @param bRN Block reference number valid in case of 01.
	 * @param expectedBlockReferenceNo Block reference number that is expected.
	 * @param repeativeBlock Repetitive block of the body block.
	 * @return Returns null on successful validation. Returns status message if any errors during validation.
	 */
	public List<MessageStatus> validateRepeativeBlock(String mrn, Sections section, String blockType,String bRN, Integer expectedBlockReferenceNo, RepeatingBlock repeativeBlock)
	{
		// Reports no errors here. Override this to check each repeating block.
		return null;
	}
	
	/**
	 * This function is used to get the formed message of the Pi message body block.
	 * 
	 * @return Returns the Pi message body block.
	 */
	private String getFormedMessage()
	{
		// Layout: newline, "{B:", newline, "{00:", newline, tags, "}", newline, each "{01:" block,
		// then "}" and a newline. formAndGet trims the outer newlines away.
		String returnValue = MessageValues.sNewLineCharacter + "{B:" + MessageValues.sNewLineCharacter;	
		returnValue += "{00:" + MessageValues.sNewLineCharacter + this.formAndGetNonRepeativeBlockTags() + "}"  + MessageValues.sNewLineCharacter;		

		if(isRepeativeBlockPresent)
		{
			returnValue+= formAndGetRepeativeBlockTags();
		}		
		returnValue += "}" + MessageValues.sNewLineCharacter;
		return returnValue;

	}

	/**
	 * This function is used to get the formed repetitive block tags.
	 * Each repetitive block is wrapped in a "{01:" ... "}" block.
	 *		
	 * @return Returns the formed repetitive block tags.
	 */
	private String formAndGetRepeativeBlockTags()
	{
		String returnValue = "";
		// A null list forms no repeating blocks instead of throwing.
		if(repeativeBlocks != null)
		{
			for(RepeatingBlock repeativeBlock : repeativeBlocks)
			{
				returnValue += "{01:" + MessageValues.sNewLineCharacter + formAndGetRepeativeBlockTags(repeativeBlock) + "}"  + MessageValues.sNewLineCharacter;
			}
		}
		return returnValue;
	}
	
	/**
	 * This function is used to get the parsed Pi message non-repetitive block.
	 * 
	 * @param content Contents of the Pi message body block in string format.
	 * @return Returns the parsed Pi message non-repetitive block.
	 */
	private MessageStatus parseAndGetNonRepeativeBlock(String content)
	{
		MessageStatus returnValue = null;
		// Index 0 holds any text before "{00:". The block ends at the first "}", so a value
		// containing "}" would be cut.
		String[] splittedValues = content.split("\\{00:");
				
		String sNonRepeativeBlock = "";
		returnValue = MessageValidation.validateNonRepeativeBlock(splittedValues);
		if(returnValue == null)
		{
			sNonRepeativeBlock = splittedValues[1].split("\\}")[0];
			returnValue = MessageValidation.validateNonRepeativeBlockEndIdentifier(sNonRepeativeBlock);
			if(returnValue == null)
			{
				// Cleared so that checkAndGetBRN reports an empty BRN for errors in the
				// non-repeating block.
				currentRepeativeBlock = null;
				// The tag list is also passed as the mandatory list, so every non-repeating tag is
				// required.
				returnValue = parseAndGetGivenBlock(sNonRepeativeBlock, nonRepeativeBlockTags, nonRepeativeBlockTags, Sections.N, "00");
			}
		}
		return returnValue;
	}
	
	/**
	 * This function is used to get the parsed Pi message repetitive block.
	 * The content is split on the "{01:" identifier of each repetitive block.
	 *		
	 * @param content Contents of the Pi message body block in string format.
	 * @return Returns the parsed Pi message repetitive block.
	 */
	private List<MessageStatus> parseAndGetRepeativeBlocks(String content) 
	{
		List<MessageStatus> returnValue = new ArrayList<>();
		MessageStatus parseError = null;
		// Index 0 holds the text before the first "{01:". The loop below starts at 1 and skips it.
		String[] splittedValues = content.split("\\{01:");
		parseError = MessageValidation.validateRepeativeBlock(splittedValues);
		if(parseError == null)
		{
			// A fresh list on each parse keeps blocks from an earlier parse from piling up.
			repeativeBlocks = new ArrayList<>();
			returnValue = parseAndGetRepeativeBlocks(splittedValues);
		}
		else
		{
			returnValue.add(parseError);
		}
		return returnValue;
	}
	
	/**
	 * This function is used to get the parsed Pi message repetitive block.
	 * 
	 * @param content Contents of the Pi message body block in string format split by '{01:'.
	 * @return Returns the parsed Pi message repetitive block.
	 */
	private List<MessageStatus> parseAndGetRepeativeBlocks(String[] content)
	{
		List<MessageStatus> returnValue = new ArrayList<>();
		MessageStatus parseError = null;
		String sRepeativeBlock = "";
		for(int i = 1; i < content.length; i++)
		{
			// Each block ends at its first "}", so any text after it in the segment is ignored.
			sRepeativeBlock = content[i].split("\\}")[0];
			parseError = parseAndGetRepeativeBlocksGivenBlock(sRepeativeBlock);
			if(parseError != null)
			{
				returnValue.add(parseError);
			}
		}
		return returnValue;
	}

	/**
	 * This function is used to get the parsed Pi message repetitive block.
	 * 
	 * @param block Contents of the Pi message body block in string format.
	 * @return Returns the parsed Pi message repetitive block.
	 */
	private MessageStatus parseAndGetRepeativeBlocksGivenBlock(String block)
	{
		MessageStatus returnValue = null;
		// The new block must exist before parsing so that checkAndGetBRN reads from it. It is kept
		// only when the whole block passes.
		currentRepeativeBlock = new RepeatingBlock();
		returnValue = parseAndGetGivenBlock(block, this.repeativeBlockTags, this.repeativeMandatoryBlockTags, Sections.R, "01");
		if(returnValue == null)
		{
			repeativeBlocks.add(this.currentRepeativeBlock);		
		}
		return returnValue;
	}
	
	/**
	 * This function is used to get the parsed Pi message repetitive block.
	 * 
	 * @param sBlock Contents of the Pi message body block in string format.
	 * @param blockTags Block tags of the Pi message body block.
	 * @param mandatoryBlockTags Mandatory block tags of the Pi message body block.
	 * @param section Section of the Pi message.
	 * @param blockType Type of the body block.
	 * @return Returns the parsed Pi message repetitive block.
	 */
	private MessageStatus parseAndGetGivenBlock(String sBlock, String[] blockTags, String[] mandatoryBlockTags, Sections section, String blockType)
	{
		MessageStatus returnValue = null;
		String[] tagValue = null;
		List<String> parsedBlockTags = new ArrayList<>();

		//Process each line
		for(String tag: sBlock.split(MessageValues.sNewLineCharacter))
		{
			if(!tag.equals(""))
			{
				//check tag and value format is correct
				tagValue = tag.split("\\" + MessageValues.sTagCodeValueSeperator);
				returnValue = MessageValidation.validateTagFormat(tagValue, section, blockType, checkAndGetBRN());
				if(returnValue != null) 
				{
					// The first bad line stops the block, and the mandatory check is skipped.
					break;
				}
				
				//check tag code is correct
				returnValue = MessageValidation.validateTagCode(blockTags, tagValue[0], section, blockType, checkAndGetBRN());
				if(returnValue != null)
				{
					break;
				}
				
				//set tag value to object
				parsedBlockTags.add(tagValue[0]);						
				// Relies on validateTagFormat having ensured a second part exists.
				checkTagAndSetProperty(tagValue[0], tagValue[1].trim());
			}
		}
		if(returnValue == null)
		{
			//Check mandatory tags are present
			returnValue = MessageValidation.validateTagsArePresent(mandatoryBlockTags, parsedBlockTags, section, blockType, checkAndGetBRN());
		}	
		return returnValue;
	}
	
	/**
	 * This function is used to get the block reference number from the Pi message.
	 * 
	 * @return Block reference number from the Pi message.
	 */
	private String checkAndGetBRN()
	{
		// Null means the non-repeating block is being parsed, which has no BRN.
		if(this.currentRepeativeBlock == null)
		{
			return "";
		}
		else
		{
			return this.currentRepeativeBlock.getBlockReferenceNo();
		}
	}
	
	/**
	 * This verifies whether the tag code is available and if the respective property for the tag present in current object then set the value.
	 * 
	 * @param tagCode Non-Repetitive tag code.
	 * @param tagValue Non-Repetitive tag value for the tag code.
	 */
	public void checkTagAndSetProperty(String tagCode, String tagValue)
	{
		
	}
	
	/**
	 * Form the non-repetitive block tags.
	 * 
	 * @return Returns the formed non-repetitive block tags.
	 */
	public String formAndGetNonRepeativeBlockTags()
	{
		return "";
	}
	
	/**
	 * Form the repetitive block tags.
	 * 
	 * @param repeativeBlock Repetitive block of the body block.
	 * @return Returns the formed repetitive block tags.
	 */
	public String formAndGetRepeativeBlockTags(RepeatingBlock repeativeBlock)
	{
		return "";
	}

	/**
	 * This function is used to get the count the body block is present (in case of repetitive block).
	 * 
	 * @return Count the repetitive block is present.
	 */
	@Override
	public Integer getCountOfRepeativeBlock()
	{
		// No parsed or set blocks counts as 0, not null.
		Integer returnValue = 0;
		if(repeativeBlocks != null)
		{
			returnValue = repeativeBlocks.size();
		}
		return returnValue;
	}
	
	/**
	 * This function is used to check if the message body block contains repeating block.
	 * 
	 * @return Returns true if the message body block contains repeating block else returns false.
	 */
	@Override
	public Boolean getIsRepeatingBlock() 
	{
		return this.isRepeativeBlockPresent;
	}

}
