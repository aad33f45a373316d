package com.obdalix.participantinterface.api.service.thread;

import com.obdalix.api.services.dto.APIQueueDTO;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.participantinterface.api.communication.WebsocketClient;
import com.obdalix.participantinterface.api.service.APIMessageSendingService;
import com.obdalix.participantinterface.api.service.APIWebSocketService;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread meant for sending the message via the socket. The thread runs
 * continuously and fetch the message from the message queue 1. In case there is
 * no message in the queue, it waits for 100 milli seconds before checking for
 * the message again. 2. If the message is available, it fetches the same and
 * sends it across the socket. 3. Once the message is sent across the socket, it
 * waits for the acknowledgement. 4. If the acknowledgement is received, then it
 * continues with its normal operation. 5. If the acknowledgement is not
 * received, then it resends the message by waiting for 500 milli seconds. This
 * process repeats till the acknowledgement is received. 6. At the end of every
 * cycle, the thread sleeps for 20 milli seconds before starting the next cycle.
 */
public class APIMessageSendingThread extends Thread {
	private Logger log = LoggerFactory.getLogger(APIMessageSendingThread.class);

	/**
	 * Object pertaining to {@link APIMessageSendingService}.
	 */
	private APIMessageSendingService messageSendingService;

	/**
	 * Object corresponding to websocket client.
	 */
	private WebsocketClient websocketClient;

	/**
	 * Object corresponding to the APIWebSocketService class.
	 */
	private APIWebSocketService apiWebSocketService;

	/**
	 * Primary constructor
	 * 
	 * @param apiWebSocketService Object corresponding to the APIWebSocketService
	 *                            class.
	 * @param websocketClient     Object corresponding to the WebsocketClient
	 *                            class.
	 * @param messageSendingService Object pertaining to {@link APIMessageSendingService}.
	 */
	public APIMessageSendingThread(APIWebSocketService apiWebSocketService,
			WebsocketClient websocketClient,
			APIMessageSendingService messageSendingService) {
		this.websocketClient = websocketClient;
		this.messageSendingService = messageSendingService;
		this.apiWebSocketService = apiWebSocketService;
	}

	@Override
	public void run() {
		log.info("API client socket write thread started");
		// isSent is reset for each fetched message, so the inner loop always makes at least one
		// attempt per message.
		Boolean isSent=false;
		// This loop has no exit condition. An interrupt during a sleep is caught below, so it does
		// not end the thread either.
		while (true) {
			try {
					APIQueueDTO apiQDto = websocketClient.checkAndGetMessageFromQueue(SharedValues.serverCode);
					if (apiQDto != null) {
						isSent = false;
						log.info("Message fetched from queue");
						// The same message is retried every 500 ms with no retry limit. Later
						// messages are not fetched until this one is acknowledged, which keeps
						// them in order.
						while (!isSent) {
							isSent = messageSendingService.checkAckAndSendMessage(SharedValues.serverCode, apiQDto);
							if (isSent == false) {
								Thread.sleep(500L);
								log.info("Resending message");
							} else {
								// The sent status is updated only after checkAckAndSendMessage
								// returns true.
								apiWebSocketService.updateSentStatus(apiQDto);
							}
						}
						Thread.sleep(20L);
					} else {
						Thread.sleep(100);
					}
			} catch (Exception e) {
				// Any exception ends the current cycle without the 20 or 100 ms sleep, and the
				// next cycle fetches from the queue again.
				log.error("Exception while execution - " + ExceptionUtils.getFullStackTrace(e));
			}
		}
	}
}
