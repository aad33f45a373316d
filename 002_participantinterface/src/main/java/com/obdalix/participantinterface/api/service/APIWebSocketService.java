/*
 * Connects this participant to a server over a websocket, builds signed messages through
 * APIMessageFormationService, and dispatches the messages it receives. initialiseWebSocket must
 * run first, because it creates the encoder and the WebsocketClient that the other methods use;
 * until then those fields are null. Each outgoing instruction is written to a text file named by
 * its reference number, then queued on the client; updateSentStatus deletes that file, and
 * leftover files are queued again at start-up. Received transaction references are kept in
 * SharedValues and written to a file, so a duplicate is acknowledged but not published again. A
 * NACK or a bad signature ends the process.
 */
package com.obdalix.participantinterface.api.service;

import com.obdalix.api.enumeration.NackReason;
import com.obdalix.api.message.AcknowledgeMessage;
import com.obdalix.api.message.Header;
import com.obdalix.api.message.HeartBeatMessage;
import com.obdalix.api.message.IMessage;
import com.obdalix.api.message.InstructionMessage;
import com.obdalix.api.message.MessageType;
import com.obdalix.api.message.RegistrationMessage;
import com.obdalix.api.service.APIMessageFormationService;
import com.obdalix.api.services.dto.APIMessageDTO;
import com.obdalix.api.services.dto.APIQueueDTO;
import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.library.StringManipulationLibrary;
import com.obdalix.participantinterface.api.communication.WebsocketClient;
import com.obdalix.participantinterface.api.events.ProcessMessageEvent;
import com.obdalix.participantinterface.api.service.thread.APIMessageSendingThread;
import com.obdalix.participantinterface.enumeration.PIProtocols;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.service.EncodingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class APIWebSocketService {

	private Logger log = LoggerFactory.getLogger(APIWebSocketService.class);

	@Inject
	private APIMessageFormationService apiMessageFormationService;

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Created in initialiseWebSocket rather than injected; processReceivedMessage decodes incoming
	 * strings with it.
	 */
	private EncodingService encodingService;

	/**
	 * Built in initialiseWebSocket and shared with the sending service and the sending thread;
	 * sendHeartBeatMessage checks it for null because the scheduler can fire before
	 * initialisation.
	 */
	private WebsocketClient websocketClient;

	@Inject
	private APIMessageSendingService apiMessageSendingService;

	@Value("${ccilfx.apisocket.connectivityRetryCount}")
	private Integer connectivityRetryCount;

	/**
	 * Counts heartbeat send failures; generateAndSentHeartBeatMessage compares it with
	 * connectivityRetryCount and resets it.
	 */
	private int connectivityAttemptCount = 0;

	public void initialiseWebSocket() {
		log.info("Inialise web socket");
		// formAndGetMessage later reads p_Source as the source field of each instruction body.
		GlobalVariables.p_Source = configurationValuesService.getParticipant();
		encodingService = new EncodingService();
		websocketClient = new WebsocketClient();
		// With an invalid host the client object still exists but is never initialised, and the
		// sending service never receives it.
		if (isValidIP(configurationValuesService.getHost())) {
			// The sending service gets the client before the client is initialised with this
			// service and the connection settings.
			apiMessageSendingService.initialise(websocketClient);
			// Port and reconnect settings are parsed from strings, so a non-numeric value throws
			// NumberFormatException out of this method.
			websocketClient.initalise(this, configurationValuesService.getHost(),
					Integer.parseInt(configurationValuesService.getPort()), configurationValuesService.getHostName(),
					Integer.parseInt(configurationValuesService.getPortValue()),
					Integer.parseInt(configurationValuesService.getServerReconnectAttemptCount()),
					Integer.parseInt(configurationValuesService.getServerReconnectAttemptIntervalInMilliSec()),
					configurationValuesService.getProxyConfigService());
			// With protocol NONE, stored messages stay on disk and no sending thread starts.
			// Stored messages are queued before the thread starts, so the thread finds them
			// already waiting.
			if (!configurationValuesService.getPiProtocol().equals(PIProtocols.NONE.toString())) {
				fetchAndProcessUnSentMessages();
				new APIMessageSendingThread(this, websocketClient, apiMessageSendingService).start();
			}
		} else {
			log.info("Invalid host.");
		}
	}

	// Re-queues messages persisted on disk that were not yet confirmed as sent
	private void fetchAndProcessUnSentMessages() {
		try {
			// Each file name without its extension is the reference number, and its contents are
			// the bytes that persistAPIMessage already formed and wrote.
			File[] filesOfGivenExtensionInGivenPath = FileManipulationLibrary
					.getFilesOfGivenExtensionInGivenPath(configurationValuesService.getApiQueueLocation(), "txt");
			String sourceCode = SharedValues.serverCode;
			for (File file : filesOfGivenExtensionInGivenPath) {
				String messageReferenceNo = FilenameUtils.removeExtension(file.getName());
				byte[] message = Files.readAllBytes(Paths.get(file.getCanonicalPath()));
				enqueueAPIMessage(sourceCode, new APIQueueDTO(messageReferenceNo, message));
			}
		} catch (Exception e) {
			// One failure ends the loop, so files after the one that failed are not queued in this
			// run.
			log.error("Error while fetching unprocessed messages - " + e.getMessage());
		}

	}

	/**
	 * Spring runs this at the configured fixed rate; nothing is sent while the client is missing
	 * or disconnected.
	 */
	@Scheduled(fixedRateString = "${ccilfx.apisocket.heartBeatIntervalInMilliSec}")
	public void sendHeartBeatMessage() {
		try {
			log.info("Sending Heart Beat Message");
			if ((websocketClient != null && websocketClient.getConnected()))
				generateAndSentHeartBeatMessage();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	public void generateAndSentHeartBeatMessage() {
		try {
			HeartBeatMessage message = new HeartBeatMessage();
			Header hearBeatHeader = message.getHearBeatHeader(SharedValues.serverCode);
			HeartBeatMessage heartBeatBody = message.getHeartBeatBody();
			byte[] messageByteArray = apiMessageFormationService.getMessageByteArray(hearBeatHeader, heartBeatBody);
			// The connection is checked again because it can drop between the scheduled check and
			// this point.
			if (websocketClient.getConnected())
				websocketClient.sendMessage(messageByteArray);
			log.info("Heart Beat Message sent successfully");
		} catch (Exception e) {
			log.error("Error while sending heart beat message - " + e.getMessage());
			// The post-increment compares the old count. With connectivityRetryCount 3, failures
			// one to three see 0, 1 and 2; the fourth sees 3, forces handleDisconnection and
			// resets the count to 0.
			if (connectivityAttemptCount++ == connectivityRetryCount) {
				websocketClient.handleDisconnection(e.getMessage());
				connectivityAttemptCount = 0;
			}
		}
	}

	public void generateAndSentRegistrationMessage() {
		try {
			RegistrationMessage message = new RegistrationMessage();
			Header registrationMessageHeader = message.getRegistrationMessageHeader(SharedValues.serverCode);
			RegistrationMessage registrationMessageBody = message.getRegistrationMessageBody();
			byte[] messageByteArray = apiMessageFormationService.getMessageByteArray(registrationMessageHeader,
					registrationMessageBody);
			// Unlike the heartbeat, this is sent without a connection check, and a failure is only
			// logged.
			websocketClient.sendMessage(messageByteArray);
		} catch (Exception e) {
			log.error("Error while sending registration message - " + e.getMessage());
		}
	}

	/**
	 * This method has no try block, so an exception goes back to the caller; the acknowledgement
	 * carries an empty response message.
	 */
	public void generateAndSendAckMessage(String source, String messageReferenceNo) {
		AcknowledgeMessage message = new AcknowledgeMessage();
		Header ackMessageHeader = message.getACKMessageHeader(source);
		AcknowledgeMessage ackMessageBody = message.getAckMessageBody(messageReferenceNo, "");
		byte[] messageByteArray = apiMessageFormationService.getMessageByteArray(ackMessageHeader, ackMessageBody);
		websocketClient.sendMessage(messageByteArray);
	}

	/**
	 * The encoded string is decoded into bytes and split into header and body. The signature is
	 * checked against the header's source before the body is parsed, and any exception is logged
	 * and the message dropped.
	 */
	public void processReceivedMessage(String message) {
		try {
			byte[] tempMessageBytes = encodingService.decodeStringToByteArray(message);

			byte[] headerBytes = apiMessageFormationService.getHeaderBytesFromMessageBytes(tempMessageBytes);
			Header messageHeader = apiMessageFormationService.getMessageHeader(headerBytes);

			byte[] bodyBytes = apiMessageFormationService.getBodyBytesFromMessageBytes(tempMessageBytes);

			Boolean isValidSignature = apiMessageFormationService
					.VerifyDigitalSignInMessage(messageHeader.getsource(), headerBytes, bodyBytes);

			MessageType messageType = messageHeader.getMessageClassNameForMessageType(messageHeader.getmessageType());
			log.info("Message received from server - " + messageHeader.getmessageReferenceNo() + " - "
					+ messageType.toString());

			// A bad signature stops the whole JVM through logExceptionAndShutDown, not just this
			// message.
			if (isValidSignature) {
				processMessageBasedOnType(messageType, messageHeader,
						apiMessageFormationService.getMessageBody(messageHeader, bodyBytes));
			} else {
				logExceptionAndShutDown(NackReason.InvalidDigitalSignature.toString());
			}
		} catch (Exception e) {
			log.error("Unable to process message - " + e.getMessage());
		}
	}

	public void publishMessageEvent(String sourceCode, String messageType, String messageReferenceNumber, String message,
			Boolean isLast) {
		APIMessageDTO messageDTO = new APIMessageDTO(sourceCode, messageType, messageReferenceNumber, message, isLast);
		ProcessMessageEvent processMessageEvent = new ProcessMessageEvent(this, messageDTO);
		applicationEventPublisher.publishEvent(processMessageEvent);
	}

	/**
	 * Each cast relies on getMessageBody returning the class that matches the header's type; other
	 * types are ignored.
	 */
	private void processMessageBasedOnType(MessageType messageType, Header messageHeader, IMessage messageBody) {
		switch (messageType) {
		case Acknowledge:
			processAcknowledgeMessage(messageHeader, (AcknowledgeMessage) messageBody);
			break;
		case Transaction:
			processTransactionMessage(messageHeader, (InstructionMessage) messageBody);
			break;
		case NegativeAcknowledge:
			processNegativeAcknowledgeMessage(messageHeader, (AcknowledgeMessage) messageBody);
			break;
		case HeartBeat:
			processHeartBeatMessage(messageHeader, (HeartBeatMessage) messageBody);
			break;
		default:
			break;
		}
	}

	private void processHeartBeatMessage(Header messageHeader, HeartBeatMessage messageBody) {
		try {
			log.info("Heart beat message received from " + messageHeader.getsource());
		} catch (Exception e) {
			log.error("Error while process heart beat message to {}, error - {}", messageHeader.getsource(),
					e.getMessage());
		}
	}

	private void processTransactionMessage(Header messageHeader, InstructionMessage messageBody) {
		try {
			log.info("Instruction message of type - " + messageBody.GetMessageType() + " received from "
					+ messageHeader.getsource() + " with message reference no - "
					+ messageHeader.getmessageReferenceNo());
			// Duplicates are acknowledged again but not republished
			if (!isMRNExists(messageHeader.getmessageReferenceNo())) {
				// The event is published before the reference is recorded. If publishing throws,
				// the reference stays unrecorded and no ack is sent, so a redelivery is published
				// again.
				publishMessageEvent(messageHeader.getsource(), messageBody.GetMessageType(),
						messageBody.GetMessageReferenceNumber(), messageBody.GetMessage(), messageBody.getIsLast());
				addMRN(messageHeader.getmessageReferenceNo());
			}
			// Sent for both new and duplicate references; it is skipped only if an earlier step
			// throws.
			generateAndSendAckMessage(messageHeader.getsource(), messageHeader.getmessageReferenceNo());
		} catch (Exception e) {
			log.error("Error while process transaction message - " + e.getMessage());
		}
	}

	/**
	 * Returns true once the message is stored and queued, not when it is delivered; any exception
	 * logs the full stack trace and returns false.
	 */
	public boolean sendMessage(String referenceNo, String messageType, String message) {
		try {
			String messageReferenceNo = formatAndGetMessageReferenceNo(referenceNo);
			String sourceCode = SharedValues.serverCode;
			byte[] messageBytes = formAndGetMessage(sourceCode, messageReferenceNo, messageType, message);
			APIQueueDTO apiQueueDTO = new APIQueueDTO(messageReferenceNo, messageBytes);
			// Writing to disk before queuing lets fetchAndProcessUnSentMessages recover the
			// message after a restart.
			persistAPIMessage(apiQueueDTO);
			enqueueAPIMessage(sourceCode, apiQueueDTO);
			return true;
		} catch (Exception e) {
			log.error("sendData - Exception : " + ExceptionUtils.getFullStackTrace(e));
			return false;
		}
	}

	/**
	 * The returned value names the queue file and becomes the header's reference number.
	 */
	private synchronized String formatAndGetMessageReferenceNo(String referenceNo) {
		return (StringManipulationLibrary.padRight(referenceNo, 30, "P"));
	}

	private byte[] formAndGetMessage(String sourceCode, String messageReferenceNo, String messageType, String message) {
		InstructionMessage instructionMessage = new InstructionMessage();

		InstructionMessage instructionMessageBody = instructionMessage.getInstructionMessageBody(messageReferenceNo,
				messageType, GlobalVariables.p_Source, sourceCode, message, true);
		Header instructionMessageHeader = instructionMessage.getInstructionMessageHeader(sourceCode);
		// Overwrites the header reference with the padded number, so header and body carry the
		// same reference.
		instructionMessageHeader.setmessageReferenceNo(messageReferenceNo);
		return apiMessageFormationService.getMessageByteArray(instructionMessageHeader, instructionMessageBody);
	}

	private void enqueueAPIMessage(String sourceCode, APIQueueDTO apiQueueDTO) {
		websocketClient.putMessageIntoQueue(sourceCode, apiQueueDTO);
	}

	private void processAcknowledgeMessage(Header messageHeader, AcknowledgeMessage messageBody) {
		log.info("Ack received from " + messageHeader.getsource() + " for message reference no - "
				+ messageBody.GetMessageReferenceNo());
		// The ack is recorded by the sender's source code, not by message reference number.
		websocketClient.insertIntoAckReceived(messageHeader.getsource(), true);
	}

	@SneakyThrows
	private void persistAPIMessage(APIQueueDTO apiQueueDTO) {
		Files.write(
				Paths.get(configurationValuesService.getApiQueueLocation() + "/" + apiQueueDTO.getFileName()
						+ ".txt"),
				apiQueueDTO.getMessage());
	}

	/**
	 * Deleting the file marks the message as sent; if deletion fails, the file is queued again at
	 * the next start-up.
	 */
	public void updateSentStatus(APIQueueDTO apiQueueDTO) {
		try {
			FileManipulationLibrary.checkAndDeleteFile(configurationValuesService.getApiQueueLocation() + "/"
					+ apiQueueDTO.getFileName() + ".txt");
		} catch (IOException e) {
			log.error("Error while update sent status - " + apiQueueDTO.getFileName() + " - Exception : " + e);
		}
	}

	private void processNegativeAcknowledgeMessage(Header messageHeader, AcknowledgeMessage messageBody) {
		log.info("Nack received from " + messageHeader.getsource() + " for message reference no - "
				+ messageBody.GetMessageReferenceNo());
		// Any NACK ends the process, and its response text is logged as the reason.
		logExceptionAndShutDown(messageBody.getResponseMessage());
	}

	private void logExceptionAndShutDown(String message) {
		log.info("Shutting down due to " + message);
		// Exits with status 0 and stops the JVM at once, which also ends scheduled heartbeats and
		// the sending thread.
		System.exit(0);
	}

	/**
	 * Only the in-memory set is checked; the file is not read here.
	 */
	private Boolean isMRNExists(String messageReferenceNumber) {
		return (SharedValues.processedMessageReferenceNumbers.contains(messageReferenceNumber));
	}

	private void addMRN(String messageReferenceNumber) {
		// The file is created first if missing. The set is updated before the file write, so a
		// failed write still blocks duplicates for the rest of this run.
		if (!Files.exists(Paths.get(configurationValuesService.getProcessedMrnsLocation())))
			FileManipulationLibrary.writeFile(configurationValuesService.getProcessedMrnsLocation(), "");
		SharedValues.processedMessageReferenceNumbers.add(messageReferenceNumber);
		FileManipulationLibrary.writeFile(configurationValuesService.getProcessedMrnsLocation(),
				messageReferenceNumber + "\r\n");
	}

	// Host names (containing letters) are accepted; IPv4/IPv6 literals are validated
	private Boolean isValidIP(String ip) {
		InetAddressValidator validator = InetAddressValidator.getInstance();
		Boolean result = true;
		if (ip.contains(":")) {
			if (validator.isValid(ip)) {
				result = true;
			} else {
				log.info("Invalid IPV6 Address");
				result = false;
			}
		} else {
			if (ip.matches(".*[a-zA-Z]+.*")) {
				result = true;
			} else if (ip.replace(".", "").matches("^[0-9]*$")) {
				if (validator.isValidInet4Address(ip)) {
					result = true;
				} else {
					result = false;
					log.info("Invalid IPV4 Address");
				}
			}

		}
		return result;
	}

}
