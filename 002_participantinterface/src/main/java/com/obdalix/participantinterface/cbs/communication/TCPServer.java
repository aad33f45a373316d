/*
 * Runs a single-threaded selector loop that accepts participant connections and handles readable
 * and writable channels. Each connection is tracked in peers by its remote address. The address
 * first maps to PISharedValues.p_Destination, and updatePeerWithParticipant can later replace that
 * with a participant name. Incoming framed messages are read through one shared TCPClient and
 * passed with the address to ServerSocketService.processMessage. Outgoing messages wait in
 * per-participant queues filled by putMessageIntoQueue, and each writable event sends at most one
 * queued message for the participant mapped to that channel. An empty read, failed write or I/O
 * error closes the channel, drops the peer and publishes a disconnection event. initalise never
 * returns, because its loop keeps the calling thread.
 */
package com.obdalix.participantinterface.cbs.communication;

import com.obdalix.participantinterface.cbs.tcp.service.ServerSocketService;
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

public class TCPServer {

	private Logger log = LoggerFactory.getLogger(TCPServer.class);

	/**
	 * The key is the remote SocketAddress as text, which includes the port, so two connections
	 * from one host get separate entries.
	 */
	private HashMap<String, String> peers = new HashMap<>(); // Remote-IP-Address, Participant
	private ServerSocketService communicationParent;
	private TCPClient tcpClient;

	/**
	 * Both queue methods are synchronized on this server, so messages can be queued from other
	 * threads while the selector thread removes them.
	 */
	private HashMap<String, Queue<String>> participantWiseQueue = new HashMap<>(); // Destination Participant, Message

	public Boolean isClientConnected = false;


	public void initalise(ServerSocketService communicationParent, String host, Integer port) throws IOException {

		this.communicationParent = communicationParent;
		Selector selector = Selector.open();

		ServerSocketChannel serverSocket = ServerSocketChannel.open();
		serverSocket.bind(new InetSocketAddress(host, port));
		serverSocket.configureBlocking(false);
		serverSocket.register(selector, SelectionKey.OP_ACCEPT);

		// One TCPClient serves every connection; each read passes its own channel.
		tcpClient = new TCPClient();

		while (true) {

			try {
				selector.select();
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> iter = selectedKeys.iterator();


				while (iter.hasNext()) {

					SelectionKey key = iter.next();

					if (key.isAcceptable()) {

						register(selector, serverSocket);
					}

					if (key.isReadable()) {

						readMessage(key);
					}


					// readMessage may have cancelled the key by disconnecting, and asking a
					// cancelled key isWritable throws CancelledKeyException.
					if (key.isValid()) {
						if (key.isWritable()) {

							writeMessage(key);
						}
					}

					// The key must be removed from the selected set, or the selector would report
					// it again on the next round.
					iter.remove();
				}



			} catch (IOException ex) {

				// The error is only logged, so the loop goes on accepting and serving the other
				// connections.
				log.error(ExceptionUtils.getFullStackTrace(ex));
			}

		}

	}



	public void readMessage(SelectionKey key) throws IOException {

		SocketChannel client = (SocketChannel) key.channel();
		String remoteIPAddress = getRemoteIPAddress(client);

		try {

			String message = tcpClient.readAndGetMessage(client);

			// An empty string stands for a closed stream, a bad header or a failed read in
			// TCPClient.
			if (message.isEmpty()) {
				disconnect(key, client);
			} 

			else {
				communicationParent.processMessage(remoteIPAddress, message);
			}
		} 

		catch (IOException ex) {

			disconnect(key, client);
		}

	}

	public void writeMessage(SelectionKey key) throws IOException {

		SocketChannel client = (SocketChannel) key.channel();

		try {

			String remoteIPAddress = getRemoteIPAddress(client);
			String participant = getParticipantFromPeer(remoteIPAddress);

			// An address missing from peers gives participant "", and an empty result means
			// nothing is queued, so the event is skipped.
			String messageToWrite = checkAndGetMessageFromQueue(participant);

			if (!messageToWrite.isEmpty()) {

				// A failed write drops the broken client; the sending service sends again what is not
				// acknowledged.
				if (tcpClient.sendMessage(client, messageToWrite)) {
					log.info("Message fetched from queue and sent to " + participant);
				} else {
					disconnect(key, client);
				}
			}
		} 

		catch (IOException ex) {

			disconnect(key, client);
		}
	}


	/**
	 * A queue is created the first time a participant is addressed, so messages build up even
	 * before that participant connects.
	 */
	public synchronized void putMessageIntoQueue(String receiverParticipant, String message) {

		if (!participantWiseQueue.containsKey(receiverParticipant)) {

			participantWiseQueue.put(receiverParticipant, new LinkedList<>());
		}

		Queue<String> queue = participantWiseQueue.get(receiverParticipant);
		queue.add(message);
		participantWiseQueue.put(receiverParticipant, queue);
	}

	public synchronized String checkAndGetMessageFromQueue(String receiverParticipant) {

		if (participantWiseQueue.containsKey(receiverParticipant)) {

			if (participantWiseQueue.get(receiverParticipant).isEmpty())
				return "";
			else {

				// remove takes the oldest message, so each participant receives messages in the
				// order they were queued.
				return participantWiseQueue.get(receiverParticipant).remove();
			}
		} 

		else {

			return "";
		}
	}
	

	/**
	 * This overwrites the placeholder stored when the connection was accepted, then announces the
	 * participant as connected.
	 */
	public void updatePeerWithParticipant(String remoteIPAddress, String participant) {

		peers.put(remoteIPAddress, participant);
		communicationParent.publishParticipantConnectionEvent(participant, true);
	}

	public String getParticipantFromPeer(String remoteIPAddress) {

		if (peers.containsKey(remoteIPAddress)) {

			return peers.get(remoteIPAddress);
		} 

		else
			return "";
	}


	public boolean isDestinationParticipantConnected(String destinationParticipant) {

		return peers.values().contains(destinationParticipant);
	}


	private void register(Selector selector, ServerSocketChannel serverSocket) throws IOException {

		try {

			SocketChannel client = serverSocket.accept();

			String remoteIPAddress = getRemoteIPAddress(client);

			client.configureBlocking(false);
			// A channel must be non-blocking before it can be registered with a selector.
			client.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

			checkAndRemovePeer(remoteIPAddress);
			// The placeholder stays until updatePeerWithParticipant names the real participant.
			peers.put(remoteIPAddress, PISharedValues.p_Destination);

			isClientConnected = true;
			log.info("Client connected - " + remoteIPAddress);
		} 

		catch (IOException ex) {

			log.error(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	private void checkAndRemovePeer(String remoteIPAddress) {

		if (peers.containsKey(remoteIPAddress)) {

			peers.remove(remoteIPAddress);
		}
	}

	private void disconnect(SelectionKey key, SocketChannel client) throws IOException {

		String remoteIPAddress = getRemoteIPAddress(client);
		// The participant is looked up before the peer is removed, so the event and the log can
		// still name it.
		String participant = getParticipantFromPeer(remoteIPAddress);

		key.cancel();
		client.close();
		checkAndRemovePeer(remoteIPAddress);

		communicationParent.publishParticipantConnectionEvent(participant, false);

		// The flag stays true while any other peer remains.
		isClientConnected = !peers.isEmpty();
		log.info("Client disconnected - " + participant + " - " + remoteIPAddress);
	}

	private String getRemoteIPAddress(SocketChannel client) throws IOException {

		return client.getRemoteAddress().toString();
	}

}
