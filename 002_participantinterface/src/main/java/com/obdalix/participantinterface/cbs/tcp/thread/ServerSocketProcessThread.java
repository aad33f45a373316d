/*
 * Thread that starts the TCPServer with the given host, port and parent service as its callback
 * target. The server setup therefore runs off the caller's thread, so initialiseSocketServer
 * returns at once.
 */
package com.obdalix.participantinterface.cbs.tcp.thread;

import com.obdalix.participantinterface.cbs.communication.TCPServer;
import com.obdalix.participantinterface.cbs.tcp.service.ServerSocketService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketProcessThread  extends Thread {
	
	private Logger log = LoggerFactory.getLogger(ServerSocketProcessThread.class);
	private ServerSocketService communicationParent;
	private String host;
	private Integer port;
	private TCPServer tcpServer;

	public ServerSocketProcessThread(ServerSocketService communicationParent, TCPServer tcpServer, String host, Integer port) {
		this.communicationParent = communicationParent;
		this.tcpServer = tcpServer;
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		// An IOException during startup is only logged, and the thread then ends.
		try {
			this.tcpServer.initalise(communicationParent, host, port);
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
}
