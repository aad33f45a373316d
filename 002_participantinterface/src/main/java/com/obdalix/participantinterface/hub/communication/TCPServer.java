/*
 * Runs a single-threaded selector loop that accepts participant connections, reads framed messages
 * through one shared TCPClient, and hands them to ServerSocketService. Connections are identified
 * by their remote address string, which peers maps to a participant name. The parent service sets
 * that name through updatePeerWithParticipant and hears of connects and disconnects through
 * onStatusChanged. Outbound messages wait in a per-participant FIFO queue and are sent one at a
 * time whenever a connection's key reports writable. initalise must run first because it sets the
 * parent and the TCPClient, and it never returns.
 */
package com.obdalix.participantinterface.hub.communication;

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

/*
 * Handle communication between all participants. Participants do not talk among each other. All messages relayed through hub.
 *
 * */

public class TCPServer {

    private Logger log = LoggerFactory.getLogger(TCPServer.class);

    /**
     * Maps each remote address string to a participant name; an address starts mapped to
     * PISharedValues.p_Destination on accept, and updatePeerWithParticipant later replaces that
     * value.
     */
    private HashMap<String, String> peers = new HashMap<String, String>();
    private ServerSocketService communicationParent;
    /**
     * One reader is shared by every connection, and each call passes its own channel.
     */
    private TCPClient tcpClient;


    // Messages waiting to be sent, per receiving participant. Data in the string format.
    private HashMap<String, Queue<String>> participantWiseQueue = new HashMap<String, Queue<String>>();
    /**
     * Set true on each accept; after a disconnect it stays true only while peers still has an
     * entry.
     */
    private Boolean isClientConnected = false;


    /**
     * Blocks the calling thread for good: setup errors such as a failed bind propagate to the
     * caller, but IOExceptions inside the loop are only logged and the loop continues.
     */
    public void initalise(ServerSocketService communicationParent, String host, Integer port) throws IOException {
        this.communicationParent = communicationParent;
        Selector selector = Selector.open();
        ServerSocketChannel serverSocket = ServerSocketChannel.open();
        serverSocket.bind(new InetSocketAddress(host, port));
        serverSocket.configureBlocking(false);
        serverSocket.register(selector, SelectionKey.OP_ACCEPT);
        tcpClient = new  TCPClient();
        while (true){
            try {
                selector.select();
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> iter = selectedKeys.iterator();
                while (iter.hasNext()) {
                    SelectionKey selectionKey = iter.next();
                    if (selectionKey.isAcceptable()){
                        register(selector, serverSocket);
                    }
                    if(selectionKey.isReadable()){
                        // Received a Message
                        readMessage(selectionKey);
                    }
                    // A read that ended in a disconnect has cancelled the key, and isWritable on a
                    // cancelled key throws CancelledKeyException, so validity is checked first.
                    if (selectionKey.isValid() && selectionKey.isWritable()) {
                        writeMessage(selectionKey);
                    }
                    // The handled key must be removed from the selected set, because the selector
                    // only adds keys to that set and would otherwise report the key again on the
                    // next select.
                    iter.remove();
                }
            }
            catch (IOException ex){
                log.error(ExceptionUtils.getFullStackTrace(ex));

            }
        }
    }

    public void readMessage(SelectionKey key) throws IOException{

        SocketChannel client = (SocketChannel) key.channel();
        String remoteIPAddress = getRemoteIPAddress(client);

        try {
            String message = tcpClient.readAndGetMessage(client);
            if(message.isEmpty()){
                disconnect(key, client);
            }
            else{
                // Messages are passed up with the sender's remote address, not its participant
                // name.
                communicationParent.onMessageReceived(remoteIPAddress, message);
            }
        }
        catch (IOException ex){
            disconnect(key, client);
        }

    }

    /**
     * Sends at most one queued message per writable event; an address with no peer entry looks up
     * the empty-string participant.
     */
    public void writeMessage(SelectionKey key) throws IOException{

        SocketChannel client = (SocketChannel) key.channel();
        try {
            String remoteIPAddress = getRemoteIPAddress(client);
            String participant = getParticipantFromPeer(remoteIPAddress);
            String messageToWrite= checkAndGetMessageFromQueue(participant);
            // If valid message is found then write to the client
            if(!messageToWrite.isEmpty()) {
                // A failed write drops the broken client; the sending service sends again what is
                // not acknowledged.
                if (tcpClient.sendMessage(client, messageToWrite)) {
                    log.info("Message fetched from queue and sent to " + participant);
                } else {
                    disconnect(key, client);
                }
            }
        }
        catch (IOException ex){
            disconnect(key, client);
        }
    }


    /**
     * Synchronized with checkAndGetMessageFromQueue on this server, so puts and takes on the
     * queues never interleave; messages to one participant leave in the order they were queued.
     */
    public synchronized void putMessageIntoQueue(String receiverParticipant, String message)
    {
        if (!participantWiseQueue.containsKey(receiverParticipant))
            participantWiseQueue.put(receiverParticipant, new LinkedList<String>());
        Queue<String> queue = participantWiseQueue.get(receiverParticipant);
        queue.add(message);
        participantWiseQueue.put(receiverParticipant, queue);
    }

    /**
     * Removes and returns the oldest message, or an empty string when the participant has no queue
     * or its queue is empty; callers treat the empty string as nothing to send.
     */
    public synchronized String checkAndGetMessageFromQueue(String receiverParticipant)
    {
        if (participantWiseQueue.containsKey(receiverParticipant)) {
            if(participantWiseQueue.get(receiverParticipant).isEmpty())
            {
                return "";
            } else {
                return participantWiseQueue.get(receiverParticipant).remove();
            }
        }
        else{
            return "";
        }
    }

    public void updatePeerWithParticipant(String remoteIPAddress, String participant)
    {
        // The real name replaces the value set on accept, so later writes and disconnect reports
        // use it.
        peers.put(remoteIPAddress, participant);
        communicationParent.onStatusChanged(participant, true);
    }

    public String getParticipantFromPeer(String remoteIPAddress)
    {
        if (peers.containsKey(remoteIPAddress)) {

            return peers.get(remoteIPAddress);
        }
        else
        {
            return "";
        }
    }

    public boolean isDestinationParticipantConnected(String destinationParticipant)
    {
        // Compares against mapped names, so it is true while any open connection carries that
        // name, including the value set on accept.
        return peers.values().contains(destinationParticipant);
    }


    private void register(Selector selector, ServerSocketChannel serverSocket) throws IOException {
        try {

            SocketChannel client = serverSocket.accept();
            String remoteIPAddress = getRemoteIPAddress(client);
            client.configureBlocking(false);
            // Both interests are registered at once, so the key can take writes as soon as
            // messages are queued, without registering again.
            client.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            checkAndRemovePeer(remoteIPAddress);
            peers.put(remoteIPAddress, PISharedValues.p_Destination);
                setClientConnected(true);
            log.info("Client connected - "  + remoteIPAddress);
        }
        catch (IOException ex) {
            log.error(ExceptionUtils.getFullStackTrace(ex));
        }
    }

    private void checkAndRemovePeer(String remoteIPAddress)
    {
        if(peers.containsKey(remoteIPAddress))
        {
            peers.remove(remoteIPAddress);
        }
    }

    /**
     * The participant name is read before the peer entry is removed so the status callback can
     * name it, and the address is read before close because a closed channel cannot report its
     * remote address.
     */
    private void disconnect(SelectionKey key, SocketChannel client) throws IOException
    {
        String remoteIPAddress = getRemoteIPAddress(client);
        String participant = getParticipantFromPeer(remoteIPAddress);
        key.cancel();
        client.close();
        checkAndRemovePeer(remoteIPAddress);
        communicationParent.onStatusChanged(participant, false);
        setClientConnected(!peers.isEmpty());
        log.info("Client disconnected - " + participant + " - " + remoteIPAddress);
    }

    private String getRemoteIPAddress(SocketChannel client) throws IOException {
        // The string form of an InetSocketAddress includes the port, so two connections from one
        // host count as separate peers.
        return client.getRemoteAddress().toString();
    }

    public Boolean getClientConnected() {
        return isClientConnected;
    }

    public void setClientConnected(Boolean clientConnected) {
        isClientConnected = clientConnected;
    }


}
