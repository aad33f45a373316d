/*
 * Receives API messages delivered as ProcessMessageEvent and routes each one by its type. The two
 * end-of-day consolidation types split the message content on the shared bulk split character and
 * parse each non-blank piece as JSON into a DTO. They then pass the list, with the last-message
 * flag, to a file-writing handler. The two end-of-day "nothing" types only acknowledge. A
 * consolidation batch sent in several parts is acknowledged once, over the websocket service, when
 * its last part arrives. Every other type goes to MessageProcessingService.
 */
package com.obdalix.participantinterface.api.service;

import com.obdalix.api.enumeration.APITransactionMessageType;
import com.obdalix.api.services.dto.APIMessageDTO;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.participantinterface.api.events.ProcessMessageEvent;
import com.obdalix.participantinterface.service.CustomerOnBoardingMessageHandling;
import com.obdalix.participantinterface.service.MessageProcessingService;
import com.obdalix.participantinterface.service.TradeMessageHandling;
import com.obdalix.service.dto.CustomerOnBoardingDTO;
import com.obdalix.service.dto.TradeResponseDTO;
import com.obdalix.service.dto.TradeResponseForPIDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class APIMessageHandlerService {
	
	/**
	 * One Jackson mapper is shared by both record parsers below.
	 */
	@Inject
	private ObjectMapper jacksonObjectMapper;
	
	@Inject
	private TradeMessageHandling tradeMessageHandling;	
	
	@Inject
	private APIWebSocketService webSocketService;
	
	@Inject
	private MessageProcessingService messageProcessingService;
	
	@Inject
	private CustomerOnBoardingMessageHandling customerOnBoardingMessageHandling;
	
    private Logger log = LoggerFactory.getLogger(APIMessageHandlerService.class);

	/**
	 * Every exception from routing, parsing or writing is caught here and only its message is
	 * logged. A message that fails before sendAck is therefore never acknowledged, and nothing
	 * reaches the event publisher.
	 */
	@EventListener
	private void processMessage(ProcessMessageEvent processMessageEvent) {
		log.info("Message received ");
		try {
			checkAndProcessMessage(processMessageEvent.getMessage());
		} catch (Exception e) {
			log.error("Error while processing message - " + e.getMessage());
		}	
	}


	/**
	 * The message type is compared by enum name. Any message that is none of the four end-of-day
	 * types goes to messageProcessingService.
	 */
	private void checkAndProcessMessage(APIMessageDTO message) throws IOException {
		log.info("Message received from API - " + message.getMessageType());
		// A null message type throws NullPointerException here, which processMessage catches and
		// logs.
		if(message.getMessageType().equals(APITransactionMessageType.EODTradeConsolidate.toString())){
			processEODTradeConsolidateMessage(message);
		}else if(message.getMessageType().equals(APITransactionMessageType.NoTradesOnEOD.toString())){
			processNoTradeOnEODMessage(message);
		}else if(message.getMessageType().equals(APITransactionMessageType.CustomerOnBoardOnEOD.toString())) {
			processEODCustomerOnBoardedConsolidateMessage(message);
		}else if(message.getMessageType().equals(APITransactionMessageType.NoCustomerOnBoardEOD.toString())) {
			processNoCustomerOnEODMessage(message);
		}
		else{
			messageProcessingService.processMessage(message);
		}
	}

	/**
	 * Nothing is written for this type; the ack alone tells the sender that the message was
	 * handled.
	 */
	private void processNoCustomerOnEODMessage(APIMessageDTO message) {
		log.info("No Customer On Boarded on eod message received.");
		sendAck(message);
	}
	
	private void processEODCustomerOnBoardedConsolidateMessage(APIMessageDTO message) throws IOException {
		// The leading backslash makes String.split match the split character literally even when
		// it is a regex metacharacter. For example, content "{a}|{b}|" with split char | gives two
		// pieces, because split drops trailing empty strings.
		List<CustomerOnBoardingDTO> customerOnBoardingDTOList = getListOfCustomerOnBoardedDTO(message.getMessageContent().split("\\"+ SharedValues.bulkMessageSplitChar));
		// The handler is called for every part, even one with no records, and is told whether this
		// part is the last.
		customerOnBoardingMessageHandling.writePostCloseCustomerFile(customerOnBoardingDTOList,message.getIsLastMessage());
		log.info("CustomerOnBoarded message received count - " + customerOnBoardingDTOList.size());
		// Only the last part of a batch is acknowledged; earlier parts get no reply.
		if(message.getIsLastMessage()){	
			log.info("Last message processed.");
			sendAck(message);
		}	
	}
	
	/**
	 * Keeps input order and skips whitespace-only pieces such as a trailing newline. The first
	 * piece that is not valid JSON for CustomerOnBoardingDTO throws IOException, so nothing from
	 * that part reaches the file handler.
	 */
	private List<CustomerOnBoardingDTO> getListOfCustomerOnBoardedDTO(String[] customerOnBoardedMessages) throws IOException {
		List<CustomerOnBoardingDTO> customerOnBoardedMessageList = new ArrayList<CustomerOnBoardingDTO>();
		for(String customerOnBoardedMessage : customerOnBoardedMessages){
			if(!customerOnBoardedMessage.trim().isEmpty()){
				customerOnBoardedMessageList.add(getCustomerOnBoardingDTOFromCustomerOnBoardedString(customerOnBoardedMessage));
			}
		}
		return customerOnBoardedMessageList;
	}	

	private CustomerOnBoardingDTO getCustomerOnBoardingDTOFromCustomerOnBoardedString(String customerOnBoardedMessage) throws IOException {
		return jacksonObjectMapper.readValue(customerOnBoardedMessage, CustomerOnBoardingDTO.class);
	}

	/**
	 * Same flow as the customer consolidation: parse every record, hand the list and the last flag
	 * to tradeMessageHandling, then ack only on the last part.
	 */
	private void processEODTradeConsolidateMessage(APIMessageDTO message) throws IOException {
		List<TradeResponseDTO> tradeResponseList = getListOfTradeResponseDTOFromTradeMessageStringArray(message.getMessageContent().split("\\"+ SharedValues.bulkMessageSplitChar));
		tradeMessageHandling.writePostCloseTrades(tradeResponseList,message.getIsLastMessage());
		log.info("Trade message received count - " + tradeResponseList.size());
		if(message.getIsLastMessage()){	
			log.info("Last trade consolidation message processed.");
			sendAck(message);
		}	
	}	
	
	private void processNoTradeOnEODMessage(APIMessageDTO message) {
		log.info("No trade on eod message received.");
		sendAck(message);
	}

	/**
	 * The ack goes to the message's own participant and names the message by its reference number.
	 */
	private void sendAck(APIMessageDTO message){
		webSocketService.generateAndSendAckMessage(message.getParticipant(),message.getMessageReferenceNo());
	}
	
	/**
	 * As with customer records, blank pieces are skipped and one bad record aborts the whole part
	 * with IOException.
	 */
	private List<TradeResponseDTO> getListOfTradeResponseDTOFromTradeMessageStringArray(String[] tradeListMessages) throws IOException {
		List<TradeResponseDTO> tradeResponseDTOList = new ArrayList<TradeResponseDTO>();
		for(String tradeMessage : tradeListMessages){
			if(!tradeMessage.trim().isEmpty()){
				tradeResponseDTOList.add(getTradeResponseDTOFromTradeString(tradeMessage));
			}
		}
		return tradeResponseDTOList;
	}	

	private TradeResponseDTO getTradeResponseDTOFromTradeString(String tradeMessage) throws IOException {
		return jacksonObjectMapper.readValue(tradeMessage, TradeResponseDTO.class);
	}	
	
	private TradeResponseForPIDTO getTradeResponseforPIDTOFromTradeString(String tradeMessage) throws IOException {
		return jacksonObjectMapper.readValue(tradeMessage, TradeResponseForPIDTO.class);
	}	
}
