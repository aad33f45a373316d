package com.obdalix.participantinterface.hub.service;

import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.participantinterface.transport.HubWriteThread;
import com.obdalix.participantinterface.transport.FileUtils;
import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.pi.services.dto.PIQueueDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HUBMessagingService {

	@Inject
	private HUBMessageSendingService messageSendingService;
	@Inject
	private ConfigurationValuesService configurationValuesService;

	/** Whether the acknowledgement for the last sent message has been received. */
	private volatile Boolean ackReceived = false;

	/** The message that waits for its acknowledgement. */
	private volatile PIQueueDTO awaitedMessage;

	/**
	 * FIFO order: messages are sent in the order they were enqueued. pollMessage returns null when
	 * the queue is empty.
	 */
	private Queue<PIQueueDTO> messageQueue = new LinkedList<>();

	private Logger logger = LoggerFactory.getLogger(HUBMessagingService.class);

	/**
	 * The client is set before the writer thread starts, so every send from that thread uses this
	 * link.
	 */
	public void startSending(ICommunicationInterface communicationInterface) {
		messageSendingService.setClient(communicationInterface);
		HubWriteThread hubWriteThread = new HubWriteThread(HUBMessagingService.this, messageSendingService,
				communicationInterface);
		hubWriteThread.start();
	}

	public Boolean getAckReceived() {
		return ackReceived;
	}

	public void setAckReceived(Boolean ackReceived) {
		this.ackReceived = ackReceived;
	}

	public void setAwaitedMessage(PIQueueDTO awaitedMessage) {
		this.awaitedMessage = awaitedMessage;
	}

	/**
	 * An acknowledgement counts only for the message that waits for it, not for one sent earlier.
	 */
	public void acknowledge(String messageReferenceNo) {
		PIQueueDTO message = awaitedMessage;
		if (message != null && message.getFileName().startsWith(messageReferenceNo + "_")) {
			setAckReceived(true);
		}
	}

	/**
	 * Load the unprocessed messages from the directory to the list
	 */
	public void loadUnprocessedMessages() {
		try {
			// Only .txt files in the outbox are reloaded. The file name without its extension
			// becomes the queue key, which updateSentStatus uses to find the file again. An
			// exception on any file stops loading the rest, but files already enqueued stay
			// queued.
			File[] unprocessedPIFiles = FileManipulationLibrary
					.getFilesOfGivenExtensionInGivenPath(configurationValuesService.getOutboxLocation(), "txt");

			for (File unprocessedPIFile : unprocessedPIFiles) {

				String dtoFilename = FilenameUtils.removeExtension(unprocessedPIFile.getName());
				// The bytes are decoded with the platform default charset, the same charset
				// saveToFile uses to encode them.
				String DtoMessage = new String(Files.readAllBytes(Paths.get(unprocessedPIFile.getCanonicalPath())));

				PIQueueDTO piQueueDTO = new PIQueueDTO(dtoFilename, DtoMessage);

				enqueue(piQueueDTO);
			}
		} catch (Exception ex) {
			logger.error("Error while fetching unprocessed messages - " + ex.getMessage());
		}
	}

	/**
	 * Save the message coming from queue to a file and load in to a list.
	 * 
	 * @param messageReferenceNo The MRN of the message
	 * @param timestamp          The originating timestamp of the message
	 * @param message            The message
	 */
	public void addMessage(String messageReferenceNo, String timestamp, String message) {
		// Example: MRN A1 and timestamp B2, if sanitizing leaves them unchanged, give the file
		// A1_B2.txt in the outbox.
		String fileName = FileUtils.sanitizeFileName(messageReferenceNo) + "_"
				+ FileUtils.sanitizeFileName(timestamp);
		PIQueueDTO piQueueDTO = new PIQueueDTO(fileName, message);

		// The message is written to disk before queueing so a restart can reload it. If the write
		// throws, the message is not queued.
		saveToFile(piQueueDTO);

		enqueue(piQueueDTO);
	}

	/**
	 * Save message to the file
	 * 
	 * @param piQueueDTO Object
	 */
	@SneakyThrows
	private void saveToFile(PIQueueDTO piQueueDTO) {
		Files.write(Paths.get(configurationValuesService.getOutboxLocation() + "/" + piQueueDTO.getFileName()
				+ ".txt"), piQueueDTO.getMessage().getBytes());
	}

	/**
	 * Update the sent output status
	 * 
	 * @param piQueueDTO Object
	 */
	public void updateSentStatus(PIQueueDTO piQueueDTO) {
		String sourceFileLocation = configurationValuesService.getOutboxLocation() + "/" + piQueueDTO.getFileName()
				+ ".txt";
		try {
			// The file is moved to the acked folder so it is not reloaded on restart. If the move
			// fails, the outbox file is deleted instead, which also prevents a reload.
			FileManipulationLibrary.moveFile(sourceFileLocation, configurationValuesService.getAckedLocation() + "/"
					+ piQueueDTO.getFileName() + ".txt");
		} catch (IOException e) {
			try {
				FileManipulationLibrary.checkAndDeleteFile(sourceFileLocation);
			} catch (IOException f) {
				logger.error("Error in updateSentStatus : " + f.getMessage());
			}
			logger.error("Error while update sent status - " + piQueueDTO.getFileName() + " - Exception : "
					+ e);

		}
	}

	/**
	 * Add the queue message to the global list
	 * 
	 * @param piQueueDTO Object
	 */
	private synchronized void enqueue(PIQueueDTO piQueueDTO) {
		messageQueue.add(piQueueDTO);
	}

	/**
	 * Fetch the message from message queue and return it
	 * 
	 * @return dtoQueue Object, or null if the queue is empty
	 */
	public synchronized PIQueueDTO pollMessage() {
		if (messageQueue.isEmpty()) {
			return null;
		} else {
			return messageQueue.remove();
		}
	}

	/**
	 * Send the message to Server
	 * 
	 * @return true if the message was sent or there was nothing to send
	 */
	public boolean sendMessage(String PIMessage) {
		// A null or empty message counts as sent and is never passed to the sending service.
		boolean messageFlag = true;
		if (PIMessage != null && !PIMessage.isEmpty()) {
			messageFlag = messageSendingService.sendMessage(PIMessage);
		}
		return messageFlag;
	}

}
