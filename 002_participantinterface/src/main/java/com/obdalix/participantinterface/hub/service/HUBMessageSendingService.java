package com.obdalix.participantinterface.hub.service;

import com.obdalix.participantinterface.transport.FileStatusChecker;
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

	private FileStatusChecker client;

	public void setClient(FileStatusChecker client) {
		this.client = client;
	}

	/**
	 * Send the message and check the ack received or not
	 * 
	 * @param em       The messaging service holding the ack status
	 * @param dtoQueue The queued message to send
	 * @return true if the ack is received otherwise false
	 */
	public boolean sendAndWaitForAck(HUBMessagingService em, PIQueueDTO dtoQueue) {
		try {
			logger.info("Ack received status - " + em.getAckReceived());
			Integer retryCount = 0;
			// The flag is reset before sending, and only an ack that names this message sets it
			// again, so an ack for an earlier message cannot count for this one.
			em.setAckReceived(false);
			em.setAwaitedMessage(dtoQueue);
			boolean result = sendMessage(dtoQueue.getMessage());
			if (result == false) {
				// A failed send sets the flag only to skip the wait. The result stays false, so
				// the caller still sees a failure.
				em.setAckReceived(true);
			} else {
				logger.info("Message sent waiting for ack.");
			}
			while (em.getAckReceived() == false) {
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
	public synchronized boolean sendMessage(String enqueusgmessage) {
		boolean sent = false;
		try {
			logger.info("Send message begin to " + PISharedValues.p_Destination);

			sent = false;
			int seqNumber = 0;
			sent = client.validate(enqueusgmessage);

			logger.info("Send message to " + PISharedValues.p_Destination + " complete");
		} catch (Exception e) {
			logger.error("send message to - " + PISharedValues.p_Destination + " - Exception : " + e);
		}
		return sent;

	}
}
