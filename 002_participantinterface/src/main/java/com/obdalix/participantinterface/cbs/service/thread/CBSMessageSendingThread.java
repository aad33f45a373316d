/*
 * Runs forever in the background, taking the next queued message and retrying it until the sending
 * service reports it sent and acknowledged, then having its file moved to the acked location.
 * Messages go out one at a time in queue order, so a message that keeps failing holds back every
 * later one. Exceptions are logged and the loop continues.
 */
package com.obdalix.participantinterface.cbs.service.thread;

import com.obdalix.participantinterface.cbs.service.CBSMessageSendingService;
import com.obdalix.participantinterface.cbs.service.CBSMessagingService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBSMessageSendingThread extends Thread {

	private Logger log = LoggerFactory.getLogger(CBSMessageSendingThread.class);

	private CBSMessageSendingService messageSendingService;
	private CBSMessagingService messagingService;

	private ICommunicationInterface communicationInterface;

	public CBSMessageSendingThread(CBSMessagingService messagingService, CBSMessageSendingService messageSendingService,
			ICommunicationInterface communicationInterface) {
		this.messagingService = messagingService;
		this.messageSendingService = messageSendingService;
		this.communicationInterface = communicationInterface;
	}

	public void run() {

		log.info("BIS client socket write thread started");

		// Reset for each fetched message so the retry loop runs at least once.
		Boolean sendSuccess = false;
		while (true) {

			try {

				PIQueueDTO message = messagingService.checkAndGetMessageFromCBSQueue();
				if (message != null) {
					sendSuccess = false;
					log.info("Message fetched from queue");
					// send the message till success
					while (!sendSuccess) {
						// While disconnected, the thread sleeps 500 ms and checks again without
						// counting attempts.
						if (communicationInterface.isConnected()) {
							sendSuccess = messageSendingService.checkAckAndSendMessage(messagingService, message);
							if (!sendSuccess) {
								Thread.sleep(500);
								log.info("Resending message");
							} else {
								// Success ends the inner loop, so the file is moved once per
								// message.
								messagingService.updateSentStatus(message);

							}

						} else {
							Thread.sleep(500);
						}
					}
					// The short pauses, 20 ms after a message and 100 ms when the queue is empty,
					// keep the loop from spinning.
					Thread.sleep(20);
				} else {
					Thread.sleep(100);
				}

			} catch (Exception ex) {
				// An exception here abandons the current message, which has already left the
				// queue; its outbox file stays until fetchAndProcessUnSentMessages reloads it.
				log.error("Exception while execution - " + ExceptionUtils.getFullStackTrace(ex));
			}
		}

	}

}
