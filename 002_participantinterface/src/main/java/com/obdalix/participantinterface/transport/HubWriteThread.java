/*
 * Drains the HUB outbound queue one message at a time on a dedicated thread. Each message is held
 * until the link is connected and the peer acknowledges it, and is then marked sent before the
 * next one is taken.
 */
package com.obdalix.participantinterface.transport;

import com.obdalix.participantinterface.hub.service.HUBMessageSendingService;
import com.obdalix.participantinterface.hub.service.HUBMessagingService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubWriteThread extends Thread {
    private Logger logger = LoggerFactory.getLogger(HubWriteThread.class);
    
    private HUBMessageSendingService sendingService;
    private HUBMessagingService messagingService;
    
    private ICommunicationInterface connectionStatus;
    
    public HubWriteThread(HUBMessagingService messagingService, HUBMessageSendingService sendingService, ICommunicationInterface connectionStatus) {
        this.messagingService = messagingService;
        this.sendingService = sendingService;
        
        this.connectionStatus = connectionStatus;
    }
    
    @Override
	public void run() {
        Boolean isAcknowledged = false;
        logger.info("BIS client socket write thread started");
        PIQueueDTO nextMessage;
        // Runs until interrupted: an InterruptedException from any sleep returns from run, while
        // any other exception is logged and the loop goes on.
        while (true) {
            try {
                nextMessage = messagingService.pollMessage();
                if (nextMessage != null) {
                	isAcknowledged = false;
                	logger.info("Message fetched from queue");
                    // A message is retried every 500 ms with no retry limit, so later messages
                    // wait behind it; while disconnected, nothing is sent and the loop only
                    // sleeps.
                    while (!isAcknowledged) {
                    	if (!connectionStatus.isConnected()) {
                    		Thread.sleep(TimeUnit.MILLISECONDS.toMillis(500));
                        }
                        else {
                            isAcknowledged = sendingService.sendAndWaitForAck(messagingService, nextMessage);
                            if (!isAcknowledged) {
                            	Thread.sleep(TimeUnit.MILLISECONDS.toMillis(500));
                            	logger.info("Resending message");
                            }
                            else{
                            	// Sent status is recorded only after a positive acknowledgement.
                            	messagingService.updateSentStatus(nextMessage);
                            }
                        }
                    }
                    // A short pause follows each message; an empty queue is polled again every 100
                    // ms.
                    Thread.sleep(20);
                }
                else {
                	Thread.sleep(TimeUnit.MILLISECONDS.toMillis(100));
                }
            }
            catch (InterruptedException ex) {
                return;
            }
            catch (Exception ex) {
                logger.error("Exception while execution - " + ExceptionUtils.getFullStackTrace(ex));
            }
        }
    }
}
