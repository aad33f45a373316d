/*
 * Runs the participant interface as a TCP server. initialiseSocketServer stores the message
 * processor and starts a background thread that opens the shared TCPServer on the configured host
 * and port. Incoming messages come back through processMessage to that processor. sendMessage
 * queues outgoing text for PISharedValues.p_Destination, and isConnected reports the server's
 * client flag. initialiseSocketServer must run before any message arrives, since
 * messageProcessingService is null until then.
 */
package com.obdalix.participantinterface.cbs.tcp.service;

import com.obdalix.participantinterface.cbs.communication.TCPServer;
import com.obdalix.participantinterface.cbs.tcp.thread.ServerSocketProcessThread;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.participantinterface.service.MessageProcessingService;
import com.obdalix.pi.shared.PISharedValues;

import java.io.IOException;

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
	
	private TCPServer tcpServer = new TCPServer();
	
	public void initialiseSocketServer(MessageProcessingService messageProcessingService) throws IOException {
		log.info("Initialising as server");
	
		this.messageProcessingService = messageProcessingService;

		// The port is read as text, so a non-numeric value throws NumberFormatException here,
		// before any thread starts.
		ServerSocketProcessThread serverSocketProcessThread = new ServerSocketProcessThread(this, tcpServer, configurationValuesService.getPiHost(), Integer.parseInt(configurationValuesService.getPiPort()));
		serverSocketProcessThread.start();
	
	}
	
	public void processMessage(String remoteIPAddress, String message) throws IOException {
		// remoteIPAddress is not used; the log names the shared destination instead.
		log.info("Message received from " + PISharedValues.p_Destination);
		messageProcessingService.processTCPCBSMessage(message);
	}
	
	public void publishParticipantConnectionEvent(String participant, boolean  isConnected){}

	@Override
	public Boolean isConnected() {
		return tcpServer.isClientConnected;
	}

	@Override
	public Boolean sendMessage(String message) {
		try {
			Boolean sendSuccess = true;
			tcpServer.putMessageIntoQueue(PISharedValues.p_Destination, message);
			return sendSuccess;
		} catch(Exception e) {
			log.error("sendData - Exception : " + e);
			return false;
		}
	}
}
