/*
 * Sends queued outbound messages one at a time on a dedicated thread that never exits. Each pass
 * polls the messaging service. A fetched message is retried through sendAndWaitForAck every 500
 * ms, and only while the communication interface reports a connection, until the send returns
 * true; then updateSentStatus records it. Later messages wait until the current one succeeds, and
 * any exception is logged so polling carries on.
 */
package com.obdalix.participantinterface.hub.service.thread;

import com.obdalix.participantinterface.hub.service.HUBMessageSendingService;
import com.obdalix.participantinterface.hub.service.HUBMessagingService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HUBMessageSendingThread extends Thread {

	private Logger log = LoggerFactory.getLogger( HUBMessageSendingThread.class );
	
	private HUBMessageSendingService messageSendingService;
	private HUBMessagingService messagingService;
	private ICommunicationInterface communicationInterface;
	
	public HUBMessageSendingThread( HUBMessagingService messagingService, HUBMessageSendingService messageSendingService, ICommunicationInterface communicationInterface ) {

		this.messagingService = messagingService;
		this.messageSendingService = messageSendingService;
		this.communicationInterface = communicationInterface;
	}
	
	@Override
	public void run () {
		
		log.info( "BIS client socket write thread started" );
		Boolean sendSuccess = false;
		while ( true ) {
			
			try {
				
				PIQueueDTO message = this.messagingService.pollMessage();
				if ( message != null ) {
					
					sendSuccess = false;
					log.info( "Message fetched from queue" );
					// The same message object is resent on each try, so nothing new is polled
					// until this loop ends.
					while ( !sendSuccess ) {
						
						if ( communicationInterface.isConnected() ) {
							
							sendSuccess = this.messageSendingService.sendAndWaitForAck( this.messagingService, message );
							if ( !sendSuccess ) {
								
								Thread.sleep( 500 );
								log.info( "Resending message" );
							} else {
								
								this.messagingService.updateSentStatus( message );
							}
						} else {
							
							Thread.sleep(	500 );
						}
					}
					Thread.sleep( 20 );					
				} else {
					
					// When the queue is empty, wait 100 ms before polling again.
					Thread.sleep( 100 );					
				}
			} catch ( Exception ex ) {
				
				log.error( "Exception while execution - " + ExceptionUtils.getFullStackTrace( ex ) );
			}
		}
	}
}
