/*
 * Sends one queued message through the configured communication interface, then polls the
 * acknowledgement flag held by CBSMessagingService until it turns true or the retry limit is
 * reached. initialise must supply the interface before any send. The flag is cleared here before
 * sending, and only a call to setIsCBSAckReceived(true) from elsewhere ends the wait early.
 */
package com.obdalix.participantinterface.cbs.service;

import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;
import com.obdalix.pi.shared.PISharedValues;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CBSMessageSendingService {

	private Logger log = LoggerFactory.getLogger(CBSMessageSendingService.class);

	/**
	 * Both settings are kept as strings and parsed on each loop pass; a non-numeric value throws
	 * inside the try, and the send is reported as false.
	 */
	@Value("${ccilfx.pi.ackCheckIntevalInMilliSec}")
	private String ackCheckIntevalInMilliSec;

	@Value("${ccilfx.pi.ackCheckRetryCount}")
	private String ackCheckRetryCount;

	private ICommunicationInterface communicationInterface;

	public void initialise(ICommunicationInterface communicationInterface) {
		this.communicationInterface = communicationInterface;
	}

	public boolean checkAckAndSendMessage(CBSMessagingService cbsMessagingService, PIQueueDTO message)
			throws IOException {
		try {
			log.info("Ack received status - " + cbsMessagingService.getIsCBSAckReceived());
			Integer ackCheckAttemptCount = 0;
			// Clearing the flag before sending keeps an acknowledgement recorded earlier from
			// counting for this message.
			cbsMessagingService.setIsCBSAckReceived(false);
			boolean sendSuccess = sendMessage(message.getMessage());
			if (!sendSuccess) {
				// A failed send sets the flag true only to skip the wait loop; sendSuccess stays
				// false, so false is returned at once.
				cbsMessagingService.setIsCBSAckReceived(true);
			} else {
				log.info("Message sent waiting for ack.");
			}
			while (cbsMessagingService.getIsCBSAckReceived() == false) {
				ackCheckAttemptCount++;
				// Example: with retry count 3 and interval 1000, the loop sleeps three times
				// (about 3 seconds) and gives up on the fourth pass if no acknowledgement has
				// arrived.
				if (ackCheckAttemptCount > Integer.parseInt(ackCheckRetryCount)) {
					sendSuccess = false;
					log.info("Ack not received.");
					break;
				}
				Thread.sleep(Integer.parseInt(ackCheckIntevalInMilliSec));
			}
			if (sendSuccess) {
				log.info("Ack received.");
			}
			return sendSuccess;
		} catch (Exception e) {
			log.error("send message - Exception : " + e);
			return false;

		}
	}

	/**
	 * Synchronized so one thread at a time uses the interface; any exception, including a null
	 * interface before initialise, is returned as false.
	 */
	public synchronized boolean sendMessage(String message) {
		try {
			log.info("Send message begin to " + PISharedValues.p_Destination);
			boolean sendSuccess = false;
			sendSuccess = communicationInterface.sendMessage(message);
			log.info("Send message to " + PISharedValues.p_Destination + " complete");
			return sendSuccess;
		} catch (Exception e) {
			log.error("send message to - " + PISharedValues.p_Destination + " - Exception : " + e);
			return false;
		}
	}
}
