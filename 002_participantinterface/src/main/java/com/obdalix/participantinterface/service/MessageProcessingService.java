/*
 * Routes messages between the HUB and the API server. HUB text arrives through handleMessage, or
 * through processMessage(String) for TCP. It is checked for a signature, parsed and validated,
 * then dispatched by type, and the returned text, usually an AD01, goes back to the HUB. Messages
 * from the API server arrive through processMessage(APIMessageDTO). The trade or onboarding
 * writers take them, or they are wrapped in a fresh header and queued to the HUB through
 * HUBMessagingService. Headers draw on a shared MRN sequence, and all outgoing text is signed when
 * signing is configured.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.api.enumeration.APITransactionMessageType;
import com.obdalix.api.enumeration.PIHeaderRejectionCode;
import com.obdalix.api.services.dto.APIMessageDTO;
import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.hub.service.HUBMessagingService;
import com.obdalix.participantinterface.hub.tcp.service.ServerSocketService;
import com.obdalix.pi.message.AcknowledgementMessage;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.message.MessageHeader;
import com.obdalix.pi.message.enumeration.PIMessageTypes;
import com.obdalix.pi.message.enumeration.SourceType;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;
import com.obdalix.service.DigitalSignatureService;
import com.obdalix.service.dto.CustomerOnBoardingDTO;
import com.obdalix.service.dto.TradeResponseDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Routes the PI messages. From the HUB: checks them, answers with an AD01, takes the HUB's
 * acknowledgements and resend requests, and sends each FX message once to the API server. From the
 * API server: writes trades and onboardings to files and passes PI message bodies on to the HUB.
 */
@Service
public class MessageProcessingService {

	private Logger log = LoggerFactory.getLogger(MessageProcessingService.class);

	private static final String acceptedStatusCode = "0000000";
	private static final String acceptedReason = "Accepted";
	/**
	 * Marks the start of the signature block; only the text before it is the message proper.
	 */
	private static final String signatureBegin = "{D:";

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	private HUBMessagingService hubMessagingService;

	@Inject
	private APIWebSocketService apiWebSocketService;

	@Inject
	private ServerSocketService serverSocketService;

	@Inject
	private LookupService lookupService;

	@Inject
	private TradeMessageHandling tradeMessageHandling;

	@Inject
	private CustomerOnBoardingMessageHandling customerOnBoardingMessageHandling;

	@Inject
	private ObjectMapper objectMapper;

	private DigitalSignatureService digitalSignatureService = new DigitalSignatureService();

	/**
	 * Handles a message of the HUB and gives the reply to it, "" when there is none.
	 */
	public String handleMessage(String content) {
		// Blank or null input gets no reply at all, not even a rejection.
		if (StringUtils.isBlank(content)) {
			return "";
		}
		try {
			// A null status lets processing go on; any other status is returned at once as a
			// rejection AD01 with MRN NA, since nothing has been parsed yet.
			MessageStatus signatureStatus = configurationValuesService.getEncryptionRequired()
					? digitalSignatureService.checkPIMessage(content, lookupService.getHubPublicKey())
					: null;
			if (signatureStatus != null) {
				return formAcknowledgement(null, signatureStatus);
			}
			// Only the text before the signature block is parsed, while the full content,
			// signature included, is what sendToAPI forwards.
			String text = configurationValuesService.getEncryptionRequired() ? content.substring(0, content.indexOf(signatureBegin))
					: content;
			Message message = new Message();
			List<MessageStatus> statuses = message.parseAndSet(text);
			// Validation runs only when parsing succeeded; the first status of whichever step
			// failed is the one reported.
			if (statuses.isEmpty()) {
				statuses = message.validateMessage(SourceType.CBS);
			}
			if (!statuses.isEmpty()) {
				log.info("Message rejected - " + statuses.get(0).getStatusCode() + " " + statuses.get(0).getReason());
				// A failed parse may leave no header, and then the AD01 carries MRN NA.
				return formAcknowledgement(message.getHeader() == null ? null : message.getHeader().getMessageReferenceNo(),
						statuses.get(0));
			}
			String mrn = message.getHeader().getMessageReferenceNo();
			String messageType = message.getHeader().getMessageType();
			log.info("Message " + messageType + " received from HUB - " + mrn);
			// valueOf throws for a type not in PIMessageTypes; the catch logs it and gives no
			// reply.
			switch (PIMessageTypes.valueOf(messageType)) {
			case AD01:
				// Tag 20 of an AD01 is the MRN being acknowledged; an acknowledgement is not
				// itself acknowledged.
				hubMessagingService.acknowledge(message.getBody().getTagValue("20"));
				return "";
			case AD02:
				// In an AD02, tag 20 holds a timestamp; every acked message stored after it is
				// queued again, and the AD02 itself is accepted.
				resendMessagesAfter(message.getBody().getTagValue("20"));
				return formAcknowledgement(mrn, null);
			case AD03:
				return "";
			default:
				// The full content is passed, so the API server gets the message with its
				// signature block.
				return sendToAPI(mrn, messageType, content);
			}
		} catch (Exception e) {
			log.error("Error while handling message - " + ExceptionUtils.getFullStackTrace(e));
			return "";
		}
	}

	/**
	 * A message of the HUB over TCP; the reply goes straight back on the socket.
	 */
	public void processMessage(String message) {
		String reply = handleMessage(message);
		// An empty reply means none is owed, so nothing is written to the socket.
		if (!reply.isEmpty()) {
			serverSocketService.sendMessage(reply);
		}
	}

	/**
	 * The HUB tells where it listens: the body, or the caller's address when the body is blank.
	 */
	public String handleConnection(String body, HttpServletRequest request) {
		String host = StringUtils.isBlank(body) ? request.getRemoteAddr() : body.trim();
		configurationValuesService.setHubInterfaceHost(host);
		log.info("HUB connected from " + host);
		return "Connected";
	}

	/**
	 * A Transaction message of the API server.
	 */
	public void processMessage(APIMessageDTO message) throws IOException {
		String messageType = message.getMessageType();
		// Types are compared with the enum's toString, so they must match its spelling exactly.
		if (messageType.equals(APITransactionMessageType.Trade.toString())) {
			tradeMessageHandling.processTrade(objectMapper.readValue(message.getMessageContent(), TradeResponseDTO.class));
		} else if (messageType.equals(APITransactionMessageType.CustomerOnBoard.toString())) {
			customerOnBoardingMessageHandling.writeIntradayCustomerOnboarding(
					objectMapper.readValue(message.getMessageContent(), CustomerOnBoardingDTO.class));
		} else if (PISharedFunctions.isValidMessageType(messageType)) {
			sendToHUB(messageType, message.getMessageContent());
		} else {
			log.info("Message of type " + messageType + " not processed");
		}
	}

	/**
	 * Puts a header on the PI body and queues it to the HUB.
	 */
	private void sendToHUB(String messageType, String body) {
		MessageHeader header = getNewHeader(messageType);
		Message message = new Message();
		// The header is joined to the API body with a newline and parsed back, so a malformed body
		// is caught here and never queued.
		List<MessageStatus> statuses = message.parseAndSet(header.formAndGet() + MessageValues.sNewLineCharacter + body.trim());
		if (!statuses.isEmpty()) {
			log.error("Invalid " + messageType + " body from API - " + statuses.get(0).getStatusCode() + " "
					+ statuses.get(0).getReason());
			return;
		}
		// The MRN and timestamp come from the new header; the queued text is the re-formed
		// message, signed when signing is on.
		hubMessagingService.addMessage(header.getMessageReferenceNo(), header.getOriginatingTimestamp(),
				signAndGet(message.formAndGet()));
	}

	/**
	 * Sends an FX message once to the API server; a repeated MRN is only acknowledged again.
	 */
	private String sendToAPI(String mrn, String messageType, String content) {
		String processedMRNFile = new PIBondingMethods().getProcessedMRNFileName();
		// The processed-MRN file is read on every call; a missing file means nothing has been
		// forwarded yet.
		if (new File(processedMRNFile).exists() && FileManipulationLibrary.readFileAsList(processedMRNFile).contains(mrn)) {
			log.info("Message " + mrn + " already processed");
		} else if (apiWebSocketService.sendMessage(mrn, messageType, content)) {
			// The MRN is recorded only after a successful send, so after a failed send a later
			// copy with the same MRN is forwarded again.
			FileManipulationLibrary.writeFile(processedMRNFile, mrn + MessageValues.sNewLineCharacter);
		} else {
			return formAcknowledgement(mrn, new MessageStatus(PIHeaderRejectionCode.OTHERREASON.getRejectionCode(), "Not forwarded"));
		}
		// A first delivery and an already recorded repeat both get an accepted AD01.
		return formAcknowledgement(mrn, null);
	}

	/**
	 * Queues again every acknowledged message whose timestamp is after the given one.
	 */
	private void resendMessagesAfter(String timestamp) throws IOException {
		for (File file : FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(configurationValuesService.getAckedLocation(), "txt")) {
			String fileName = FilenameUtils.removeExtension(file.getName());
			// Names have the form MRN_timestamp.txt, split at the last underscore, e.g. X_Y_123456
			// gives MRN X_Y and timestamp 123456.
			int separator = fileName.lastIndexOf('_');
			String fileTimestamp = fileName.substring(separator + 1);
			// A string comparison, so timestamps order correctly only when they share one length
			// and format; a file with an equal timestamp is not resent.
			if (fileTimestamp.compareTo(timestamp) > 0) {
				// With no underscore the separator is -1, so the MRN becomes empty and the whole
				// name counts as the timestamp.
				hubMessagingService.addMessage(fileName.substring(0, Math.max(separator, 0)), fileTimestamp,
						new String(Files.readAllBytes(file.toPath())));
			}
		}
	}

	/**
	 * An AD01 for the message: accepted when status is null, else carrying the rejection.
	 */
	private String formAcknowledgement(String mrn, MessageStatus status) {
		AcknowledgementMessage body = new AcknowledgementMessage();
		// Tags 20 to 22 carry the acknowledged MRN, the status code and the reason; a blank MRN
		// becomes NA.
		body.setTagValue("20", StringUtils.defaultIfBlank(mrn, "NA"));
		body.setTagValue("21", status == null ? acceptedStatusCode
				: StringUtils.defaultIfBlank(status.getStatusCode(), PIHeaderRejectionCode.OTHERREASON.getRejectionCode()));
		body.setTagValue("22", status == null ? acceptedReason : StringUtils.defaultIfBlank(status.getReason(), "Rejected"));
		Message message = new Message();
		message.setHeader(getNewHeader(PIMessageTypes.AD01.toString()));
		message.setBody(body);
		return signAndGet(message.formAndGet());
	}

	/**
	 * A header with the PI's next MRN and the current time.
	 */
	private synchronized MessageHeader getNewHeader(String messageType) {
		PIBondingMethods piBondingMethods = new PIBondingMethods();
		MessageHeader header = new MessageHeader();
		header.setChannel(PISharedValues.channel);
		header.setMessageType(messageType);
		// MRN = membership id + source tag + timestamp + the sequence left-padded with zeros, e.g.
		// sequence 7 with length 5 gives 00007.
		header.setMessageReferenceNo(PISharedValues.membershipId + piBondingMethods.getMessageReferenceNoSourceIdentiferTag()
				+ PISharedFunctions.getDateStringInGivenFormat(MessageValues.sMRNTimestampFormat)
				+ PISharedFunctions.padLeft(piBondingMethods.updateAndGetMRNSequence(PISharedValues.p_Destination).toString(),
						piBondingMethods.getMessageReferenceNoSequenceLength(), "0"));
		header.setOriginatingTimestamp(PISharedFunctions.getDateStringInGivenFormat(MessageValues.sOriginatingTimeStampFormat));
		return header;
	}

	/**
	 * Appends the {D:} block when PI messages are signed.
	 */
	private String signAndGet(String text) {
		if (!configurationValuesService.getEncryptionRequired()) {
			return text;
		}
		try {
			return digitalSignatureService.signPIMessage(text, lookupService.getPiPrivateKey());
		} catch (Exception e) {
			// A signing failure is raised instead of sending unsigned text; in handleMessage it
			// ends in the catch, so no reply is sent.
			throw new IllegalStateException("Unable to sign message - " + e.getMessage(), e);
		}
	}
}
