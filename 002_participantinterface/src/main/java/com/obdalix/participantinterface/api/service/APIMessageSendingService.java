/*
 * Sends queued messages through a WebsocketClient and blocks until the destination participant
 * acks or nacks. initialise must supply the client before either send method runs, because both
 * use it directly. Per-participant ack and nack flags are held by the client.
 * checkAckAndSendMessage clears them, sends, and then polls them at a configured interval up to a
 * configured retry count.
 */
package com.obdalix.participantinterface.api.service;

import com.obdalix.api.services.dto.APIQueueDTO;
import com.obdalix.participantinterface.api.communication.WebsocketClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class APIMessageSendingService {

    private Logger log = LoggerFactory.getLogger(APIMessageSendingService.class);
    
    /**
     * Both settings are kept as strings and parsed on each pass of the polling loop. A non-numeric
     * value throws NumberFormatException there, and the catch turns it into a false return.
     */
    @Value("${ccilfx.apisocket.ackCheckIntevalInMilliSec}")
    private String ackCheckIntevalInMilliSec;
    
    @Value("${ccilfx.apisocket.ackCheckRetryCount}")
	private String ackCheckRetryCount; 
    
    private WebsocketClient websocketClient;
    
	public void initialise(WebsocketClient websocketClient) {
		this.websocketClient = websocketClient;
	}
	
    public boolean checkAckAndSendMessage(String destParticipant,APIQueueDTO queuedMessage) {
		try {
			log.info("Ack received status - "+websocketClient.getAckReceivedParticipant(destParticipant));
			boolean sendFlag = true;
			Integer retryCounter=0;
			// Clears both flags before sending, so the loop below waits for a fresh reply and an
			// ack that comes at once is not lost.
			websocketClient.insertIntoAckReceived(destParticipant, false);
			websocketClient.insertIntoNAckReceived(destParticipant,false);
			sendFlag=sendMessage(destParticipant, queuedMessage);
			if(sendFlag) {
				log.info("Message sent waiting for ack.");
			}
			// Poll until an ack or nack arrives; past the retry limit a nack is recorded
			while(sendFlag && !websocketClient.getIsAckReceived().isEmpty() && !websocketClient.getAckReceivedParticipant(destParticipant) &&
					!websocketClient.getIsNAckReceived().isEmpty() && !websocketClient.getNAckReceivedParticipant(destParticipant)) {
				// The loop also stops at once if either flag map is empty, leaving the result as
				// sendMessage returned it. With a retry count of 3 and 500 ms, the thread sleeps
				// three times (about 1.5 s), and the fourth pass sets the nack flag, which ends
				// the loop.
				retryCounter++;
				if(retryCounter>Integer.parseInt(ackCheckRetryCount)) {
					websocketClient.insertIntoNAckReceived(destParticipant,true);
				}else {
					Thread.sleep(Integer.parseInt(ackCheckIntevalInMilliSec));					
				}
			}
			// A nack, whether received or set by the retry limit, turns a successful send into
			// false.
			if(!websocketClient.getIsNAckReceived().isEmpty() && websocketClient.getNAckReceivedParticipant(destParticipant)){
				log.info("Nack received for destination participant - "+destParticipant);
				sendFlag=false;
			}
			if(sendFlag) {
				log.info("Ack received.");
			}
			return sendFlag;
		}catch(Exception e) {
			log.error("send message - Exception : "+e);
			return false;
		}
    }
    
	/**
	 * Synchronized on this service, so sends made through it never overlap. A failed websocket
	 * send returns false instead of throwing.
	 */
	public synchronized boolean sendMessage(String destParticipant, APIQueueDTO queuedMessage) {
		try {
			log.info("Send message begin to "+destParticipant);
			websocketClient.sendMessage(queuedMessage.getMessage());
			log.info("Send message to "+destParticipant+" complete");
			return true;
		} catch (Exception e) {
			log.error("send message to - "+destParticipant+" - Exception : "+e);
			return false;
		}
	}
}
