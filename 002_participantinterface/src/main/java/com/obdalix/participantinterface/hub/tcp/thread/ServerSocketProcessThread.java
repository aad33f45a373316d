/*
 * Runs TCPServer.initalise on its own thread, with the parent service, host and port fixed at
 * construction, so that call does not run on the thread that starts this one. An IOException from
 * it is logged by message only, and the thread then ends.
 */
package com.obdalix.participantinterface.hub.tcp.thread;

import com.obdalix.participantinterface.hub.communication.TCPServer;
import com.obdalix.participantinterface.hub.tcp.service.ServerSocketService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketProcessThread extends Thread {

	private Logger log = LoggerFactory.getLogger( ServerSocketProcessThread.class );

	private ServerSocketService communicationParent;
	private String host;
	private Integer port;
	private TCPServer tcpServer;
	
	public ServerSocketProcessThread( ServerSocketService communicationParent, TCPServer tcpServer, String host, Integer port  ) {
		
		this.communicationParent = communicationParent;
		this.tcpServer = tcpServer;
		this.host = host;
		this.port = port;
	}
	
	public void run() {
		
		try {
			this.tcpServer.initalise( this.communicationParent, this.host, this.port );
		} catch (IOException e) {
			log.error( e.getMessage() );
		}
	}
}
