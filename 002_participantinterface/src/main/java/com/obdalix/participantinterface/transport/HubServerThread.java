/*
 * Runs the socket hub's blocking server loop on its own thread, which keeps listening and client
 * handling off the caller's thread.
 */
package com.obdalix.participantinterface.transport;

import com.obdalix.participantinterface.hub.tcp.service.ServerSocketService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubServerThread extends Thread {
    private Logger logger = LoggerFactory.getLogger(HubServerThread.class);
    
    private ServerSocketService serverService;
    private String address;
    private Integer port;
    private SocketHub socketHub;

    public HubServerThread(ServerSocketService serverService, SocketHub socketHub, String address, Integer port) {
        this.serverService = serverService;
        this.socketHub = socketHub;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // runServer loops without end, so this call returns only by throwing; an IOException
            // such as a failed bind is logged and the thread ends.
            socketHub.runServer(serverService, address, port);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
    }
}
