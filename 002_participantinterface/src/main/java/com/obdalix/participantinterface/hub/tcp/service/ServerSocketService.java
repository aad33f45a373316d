/*
 * Runs the participant interface as a socket server. startServer stores the processing service and
 * starts a HubServerThread bound to the configured PI host and port, handing it this object and
 * the SocketHub created in the constructor. Text that arrives reaches onMessageReceived, which
 * passes it on for processing, and outgoing text is queued on the same SocketHub for
 * PISharedValues.p_Destination. startServer must be called before any message arrives, because
 * messageProcessingService is assigned only there.
 */
package com.obdalix.participantinterface.hub.tcp.service;

import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.participantinterface.service.MessageProcessingService;
import com.obdalix.participantinterface.transport.HubServerThread;
import com.obdalix.participantinterface.transport.SocketHub;
import com.obdalix.pi.shared.PISharedValues;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;

@Service
@EnableAsync
public class ServerSocketService implements ICommunicationInterface {

    private Logger log = LoggerFactory.getLogger(ServerSocketService.class);

    @Inject
    private ConfigurationValuesService configurationValuesService;


    private MessageProcessingService messageProcessingService;

    private SocketHub socketHub;

    public ServerSocketService() {
    	socketHub = new SocketHub();
    }

    /**
     * Integer.parseInt throws NumberFormatException if the configured PI port is not numeric, and
     * then no thread is started.
     */
    public void startServer(MessageProcessingService messageProcessingService) {
        log.info("Initialising as server");
        this.messageProcessingService = messageProcessingService;
        
        HubServerThread hubServerThread = new HubServerThread(this, socketHub, 
        		configurationValuesService.getPiHost(), Integer.parseInt(configurationValuesService.getPiPort()));
        hubServerThread.start();
    }


    public void onMessageReceived(String remoteAddress, String message) {
        log.info("Message received from " + PISharedValues.p_Destination);
        messageProcessingService.processMessage(message);
    }

    public void onStatusChanged(String destination, boolean connected) {
    }


	@Override
	public Boolean isConnected() {
		return socketHub.getRunning();
	}
    
	/**
	 * Returns false instead of throwing when queuing fails. True only means that enqueueMessage
	 * returned without an exception.
	 */
	@Override
	public Boolean sendMessage(String message) {
		Boolean result = true;
		try {
			socketHub.enqueueMessage(PISharedValues.p_Destination, message);
		}catch (Exception e) {
			log.error("sendData - Exception : "+e);
			result = false;
		} 
		return result;
	}	

}
