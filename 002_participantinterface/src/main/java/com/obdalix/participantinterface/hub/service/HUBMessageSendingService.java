package com.obdalix.participantinterface.hub.service;

import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;
import com.obdalix.pi.shared.PISharedValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HUBMessageSendingService {

	private Logger logger = LoggerFactory.getLogger(HUBMessageSendingService.class);
	@Value("${ccilfx.pi.ackCheckIntevalInMilliSec}")
	private String ackCheckIntevalInMilliSec;

	@Value("${ccilfx.pi.ackCheckRetryCount}")
	private String ackCheckRetryCount;

	private ICommunicationInterface client;

	public void setClient(ICommunicationInterface client) {
		this.client = client;
	}

	/**
	 * Send the message and check the ack received or not
	 * 
	 * @param messagingService The messaging service holding the ack status
	 * @param dtoQueue         The queued message to send
	 * @return true if the ack is received otherwise false
	 */
	public boolean sendAndWaitForAck(HUBMessagingService messagingService, PIQueueDTO dtoQueue) {
		try {
			logger.info("Ack received status - " + messagingService.getAckReceived());
			Integer retryCount = 0;
			// The flag is reset before sending, and only an ack that names this message sets it
			// again, so an ack for an earlier message cannot count for this one.
			messagingService.setAckReceived(false);
			messagingService.setAwaitedMessage(dtoQueue);
			boolean result = sendMessage(dtoQueue.getMessage());
			if (result == false) {
				// A failed send sets the flag only to skip the wait. The result stays false, so
				// the caller still sees a failure.
				messagingService.setAckReceived(true);
			} else {
				logger.info("Message sent waiting for ack.");
			}
			while (messagingService.getAckReceived() == false) {
				retryCount++;
				// The wait is bounded. With a retry count of 5 and an interval of 200, the loop
				// sleeps 5 times, about 1 s, before giving up. A non-numeric setting throws, and
				// the method returns false.
				if (retryCount > Integer.parseInt(ackCheckRetryCount)) {
					result = false;
					logger.info("Ack not received.");
					break;
				} else {
					Thread.sleep(Integer.parseInt(ackCheckIntevalInMilliSec));
				}
			}
			if (result == true) {
				logger.info("Ack received.");
			}
			return result;
		} catch (Exception e) {
			logger.error("send message - " + "Exception : " + e);
		}
		return false;
	}

	/**
	 * Send the message from queue dedicated to Server.
	 * 
	 * @return boolean response
	 */
	public synchronized boolean sendMessage(String message) {
		boolean sent = false;
		try {
			logger.info("Send message begin to " + PISharedValues.p_Destination);

			sent = client.sendMessage(message);

			logger.info("Send message to " + PISharedValues.p_Destination + " complete");
		} catch (Exception e) {
			logger.error("send message to - " + PISharedValues.p_Destination + " - Exception : " + e);
		}
		return sent;

	}
}
