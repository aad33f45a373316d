/*
 * Runs a single-threaded non-blocking TCP server on a Selector that accepts clients, hands each
 * framed message it reads to the server service, and writes queued outbound text back to connected
 * clients. Clients are tracked by remote address in a map to a destination name, and outbound text
 * is queued per destination, so a write uses the queue of the destination mapped to that channel's
 * address. Connection changes are reported to the service as status changes and are reflected in
 * the running flag.
 */
package com.obdalix.participantinterface.transport;

import com.obdalix.participantinterface.hub.tcp.service.ServerSocketService;
import com.obdalix.pi.shared.PISharedValues;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketHub {
    private Logger logger = LoggerFactory.getLogger(SocketHub.class);
    
    /**
     * Maps each remote address, as the channel reports it, to a destination name; a new client
     * starts with the shared default destination until registerClient sets another.
     */
    private HashMap<String, String> destinationByClient = new HashMap<>();
    
    private ServerSocketService serverService;
    private SocketMessageIo messageIo;
    
    /**
     * Holds one FIFO queue per destination, created on first enqueue; access goes through the
     * synchronized enqueue and dequeue methods.
     */
    private HashMap<String, Queue<String>> outboundQueues = new HashMap<>();
    
    /**
     * Marked volatile so other threads see updates made on the selector thread.
     */
    private volatile Boolean running = false;
    
    /**
     * Blocks for good once bound: setup failures such as a failed bind throw to the caller, while
     * IOExceptions inside the loop are logged and the loop continues.
     */
    public void runServer(ServerSocketService serverService, String address, Integer port) throws IOException {
        this.serverService = serverService;
        
        Selector selector = Selector.open();
        ServerSocketChannel serverSocket = ServerSocketChannel.open();
        serverSocket.bind(new InetSocketAddress(address, port));
        serverSocket.configureBlocking(false);
        serverSocket.register(selector, SelectionKey.OP_ACCEPT);
        
        messageIo = new SocketMessageIo();
        
        while (true) {
            try {
                selector.select();
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                
                Iterator<SelectionKey> iterator = selectedKeys.iterator();
                
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    if (key.isAcceptable()) {
                        acceptClient(selector, serverSocket);
                    }
                    if (key.isReadable()) {
                        handleRead(key);
                    }
                    // A read that disconnects the client cancels the key, so validity is checked
                    // first to avoid a CancelledKeyException when testing writability.
                    if (key.isValid() && key.isWritable()) {
                        handleWrite(key);
                    }
                    // The selector never clears its selected-key set itself, so each handled key
                    // must be removed or it would be reported again on the next select.
                    iterator.remove();
                }
            }
            catch (IOException ex) {
                logger.error(ExceptionUtils.getFullStackTrace(ex));
            }
        }
    }
    
    public void handleRead(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        String address = remoteAddress(channel);
        try {
            String message = messageIo.readMessage(channel);
            // An empty result means the frame could not be read whole or the peer closed, and
            // either way the client is dropped.
            if (message.isEmpty()) {
                disconnectClient(key, channel);
            } else {
                serverService.onMessageReceived(address, message);
            }
        } catch (IOException ex) {
            disconnectClient(key, channel);
        }
    }

    public void handleWrite(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        try {
            String destination = destinationOf(remoteAddress(channel));           
            // Only one queued message is written per writable event, and an empty string back
            // means nothing is waiting.
            String message = dequeueMessage(destination);
            if(!message.isEmpty()){
                // A failed write drops the broken client; the HUB link sends again what is not
                // acknowledged.
                if (messageIo.writeMessage(channel, message)) {
                    logger.info("Message fetched from queue and sent to " + destination);
                } else {
                    disconnectClient(key, channel);
                }
            }
        } catch (IOException ex) {
            disconnectClient(key, channel);
        }
    }
    
    public synchronized void enqueueMessage(String destination, String message) {
        Queue<String> queue;
        // The first message for a destination creates its queue; later ones append, which keeps
        // the order per destination.
        if (!outboundQueues.containsKey(destination)) {
            queue = new LinkedList<>();
            outboundQueues.put(destination, queue);
        }
        queue = outboundQueues.get(destination);
        queue.add(message);
        outboundQueues.put(destination, queue);
    }
    
    public synchronized String dequeueMessage(String destination) {
        if (outboundQueues.containsKey(destination)) {
            Queue<String> queue = outboundQueues.get(destination);
            return queue.isEmpty() ? "" : queue.remove();
        }
        
        return "";
    }

    /**
     * Replaces the default destination given at accept time and reports the new destination as
     * connected.
     */
    public void registerClient(String remoteAddress, String destination) {
        destinationByClient.put(remoteAddress, destination);
        serverService.onStatusChanged(destination, true);
    }
    
    public String destinationOf(String remoteAddress) {
        String destination = "";
        
        if (destinationByClient.containsKey(remoteAddress)) {
            destination = destinationByClient.get(remoteAddress);
        }
        
        return destination;
    }
    
    public boolean hasDestination(String destination) {
        return destinationByClient.values().contains(destination);
    }
    
    private void acceptClient(Selector selector, ServerSocketChannel serverSocket) {
        SocketChannel client;
        try {
            client = serverSocket.accept();
            String address = remoteAddress(client);
            client.configureBlocking(false);
            client.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            // Any stale entry for the same address is dropped before the default destination is
            // recorded.
            removeClient(address);
            destinationByClient.put(address, PISharedValues.p_Destination);
            // running stays true while any client is connected.
            setRunning(true);
            logger.info("Client connected - " + address);
        }
        catch (IOException ex) {
            logger.error(ExceptionUtils.getFullStackTrace(ex));
        }
    }
    
    private void removeClient(String remoteAddress) {
        if (destinationByClient.containsKey(remoteAddress)) {
            destinationByClient.remove(remoteAddress);
        }
    }
    
    private void disconnectClient(SelectionKey key, SocketChannel channel) throws IOException {
        String remoteAddress = remoteAddress(channel);
        // The destination is read before the entry is removed so the disconnect can be reported
        // under it; an unknown client reports the empty name.
        String destination = destinationOf(remoteAddress);
        key.cancel();
        channel.close();
        
        removeClient(remoteAddress);
        serverService.onStatusChanged(destination, false);
        // For example, with two clients connected, dropping one leaves running true and dropping
        // the second sets it false.
        setRunning(!destinationByClient.isEmpty());
        logger.info("Client disconnected - " + destination + " - " + remoteAddress);
    }
    
    private String remoteAddress(SocketChannel channel) throws IOException {
        return channel.getRemoteAddress().toString();
    }

	public Boolean getRunning() {
		return running;
	}

	public void setRunning(Boolean running) {
		this.running = running;
	}
}
