/*
 * Keeps outbound messages in an in-memory FIFO queue, each mirrored by a .txt file in an outbox
 * directory. New messages are written to the outbox first and then queued, and
 * fetchAndProcessUnSentMessages reloads outbox files into the queue. initialise starts a
 * CBSMessageSendingThread that drains the queue. Once a message is sent and acknowledged,
 * updateSentStatus moves its file to the acked directory. This class also owns the acknowledgement
 * flag that the sending service clears and polls.
 */
package com.obdalix.participantinterface.cbs.service;

import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.participantinterface.cbs.service.thread.CBSMessageSendingThread;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Queue;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CBSMessagingService {

	@Inject
	private CBSMessageSendingService messageSendingService;

	@Inject
	private ConfigurationValuesService configurationValuesService;

	/**
	 * Volatile so that a value written by one thread is seen by the sending thread polling it in
	 * its wait loop.
	 */
	private volatile Boolean isCBSAckReceived = false;

	/**
	 * LinkedList is not thread-safe on its own; every access goes through the two synchronized
	 * methods below.
	 */
	private Queue<PIQueueDTO> cbsMessageQueue = new LinkedList<PIQueueDTO>();

	private Logger log = LoggerFactory.getLogger(CBSMessagingService.class);

	/**
	 * Each call starts a new thread, so calling this twice gives two threads draining the same
	 * queue.
	 */
	public void initialise(ICommunicationInterface communicationInterface) {
		messageSendingService.initialise(communicationInterface);
		CBSMessageSendingThread messageSendingThread = new CBSMessageSendingThread(this, messageSendingService,
				communicationInterface);
		messageSendingThread.start();
	}

	public Boolean getIsCBSAckReceived() {
		return isCBSAckReceived;
	}

	public void setIsCBSAckReceived(Boolean isCBSAckReceived) {
		this.isCBSAckReceived = isCBSAckReceived;
	}

	public void fetchAndProcessUnSentMessages() {
		try {
			// Only .txt files are loaded, and the name without its extension becomes the message
			// file name, so updateSentStatus later moves the same file. Any failure stops the loop
			// with only a log entry, leaving the remaining files unqueued.
			File[] files = FileManipulationLibrary.getFilesOfGivenExtensionInGivenPath(configurationValuesService.getPiCBSQueuedMessageOutboxLocation(), "txt");
			for (File file : files) {
				String fileName = FilenameUtils.removeExtension(file.getName());
				byte[] fileContent = Files.readAllBytes(Paths.get(file.getPath()));
				putMessageIntoCBSQueue(new PIQueueDTO(fileName, new String(fileContent)));
			}
		} catch (Exception ex) {
			log.error("Error while fetching unprocessed messages - " + ex.getMessage());
		}
	}

	public void sendMessage(String messageReferenceNo, String originatingTimeStamp, String messageString)
			throws IOException {
		// Example: reference ABC and timestamp 123 give the name ABC_123, stored as ABC_123.txt.
		String fileName = messageReferenceNo + "_" + originatingTimeStamp;
		PIQueueDTO message = new PIQueueDTO(fileName, messageString);
		// Persisting first puts the message on disk before the thread can take it; if the write
		// throws, nothing is queued. A repeated reference and timestamp overwrite the earlier
		// file, yet both messages are queued.
		persistPIMessage(message);
		putMessageIntoCBSQueue(message);
	}

	private void persistPIMessage(PIQueueDTO message) throws IOException {
		String fileLocation = configurationValuesService.getPiCBSQueuedMessageOutboxLocation() + "/"
				+ message.getFileName() + ".txt";
		// getBytes uses the platform default charset, as does new String on reload.
		Files.write(Paths.get(fileLocation), message.getMessage().getBytes());
	}

	public void updateSentStatus(PIQueueDTO message) {
		String sourcePath = configurationValuesService.getPiCBSQueuedMessageOutboxLocation() + "/"
				+ message.getFileName() + ".txt";
		String destinationPath;
		try {
			destinationPath = configurationValuesService.getPiCBSQueuedMessageAckedLocation() + "/"
					+ message.getFileName() + ".txt";
			// If the move fails, the outbox file is deleted instead, so a later reload does not
			// queue it again.
			FileManipulationLibrary.moveFile(sourcePath, destinationPath);
		} catch (IOException e) {
			try {
				FileManipulationLibrary.checkAndDeleteFile(sourcePath);
			} catch (IOException e1) {
				log.error("Error while delete sent message - " + message.getFileName() + " - Exception : " + e1);
			}
			log.error("Error while update sent status - " + message.getFileName() + " - Exception : " + e);
		}
	}

	private synchronized void putMessageIntoCBSQueue(PIQueueDTO message) {
		cbsMessageQueue.add(message);
	}

	/**
	 * Returns null rather than throwing when the queue is empty; the sending thread treats that as
	 * nothing to send.
	 */
	public synchronized PIQueueDTO checkAndGetMessageFromCBSQueue() {
		if (cbsMessageQueue.isEmpty()) {
			return null;
		} else {
			return cbsMessageQueue.remove();
		}
	}

	/**
	 * A null or empty message is not sent and counts as success.
	 */
	public boolean sendMessage(String message) {
		boolean returnValue = true;
		if (message != null && !message.isEmpty()) {
			returnValue = messageSendingService.sendMessage(message);
		}
		return returnValue;
	}
}
