/*
 * Brings the participant interface up in two calls. prepare creates the working folders and sets
 * the shared statics and file names that the PI bonding code and the MRN checks read. start then
 * picks the HUB transport, reloads unsent messages and starts the sender before marking the
 * service active. prepare has to run first, because the header building and duplicate checks in
 * MessageProcessingService depend on the values it sets.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.api.shared.GlobalVariables;
import com.obdalix.api.shared.SharedValues;
import com.obdalix.library.FileManipulationLibrary;
import com.obdalix.participantinterface.enumeration.PIProtocols;
import com.obdalix.participantinterface.hub.rest.service.RESTClientService;
import com.obdalix.participantinterface.hub.service.HUBMessagingService;
import com.obdalix.participantinterface.hub.tcp.service.ServerSocketService;
import com.obdalix.participantinterface.shared.PIBondingChild;
import com.obdalix.participantinterface.transport.FileUtils;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedValues;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Prepares the folders and shared values before anything runs, and starts the HUB link last.
 */
@Service
public class StartupService {

	private Logger log = LoggerFactory.getLogger(StartupService.class);

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	private MessageProcessingService messageProcessingService;

	@Inject
	private ServerSocketService serverSocketService;

	@Inject
	private RESTClientService restClientService;

	@Inject
	private HUBMessagingService hubMessagingService;

	public void prepare() {
		FileUtils.createDirectory(configurationValuesService.getApiQueueLocation());
		FileUtils.createDirectory(configurationValuesService.getOutboxLocation());
		FileUtils.createDirectory(configurationValuesService.getAckedLocation());
		FileUtils.createDirectory(configurationValuesService.getArchivedLocation());
		FileUtils.createDirectory(configurationValuesService.getMessageLogLocation());
		// The processed-MRN file lives in the message log folder, which is why that folder is
		// created just above.
		configurationValuesService.setPiProcessedMRNFileName(
				configurationValuesService.getMessageLogLocation() + "/" + GlobalVariables.piProcessedMRNFileName);
		configurationValuesService.setPiCounterFileName("PICounter.txt");
		// The membership id is the prefix of every MRN that MessageProcessingService builds.
		PISharedValues.membershipId = configurationValuesService.getParticipant();
		PIBondingMethods.setPIBondingChild(new PIBondingChild(configurationValuesService));
		String processedMrns = configurationValuesService.getProcessedMrnsLocation();
		// Without the file the list starts empty; copying into an ArrayList gives a list that can
		// be added to.
		SharedValues.processedMessageReferenceNumbers = new File(processedMrns).exists()
				? new ArrayList<>(FileManipulationLibrary.readFileAsList(processedMrns))
				: new ArrayList<>();
	}

	/**
	 * Joins the HUB by the configured protocol; NONE leaves the HUB out. The REST routes answer
	 * once this has run.
	 */
	public void start() {
		// Stays null for any protocol other than TCPIP or HTTP, so no sender is started.
		ICommunicationInterface hubLink = null;
		String protocol = configurationValuesService.getPiProtocol();
		if (protocol.equals(PIProtocols.TCPIP.toString())) {
			serverSocketService.startServer(messageProcessingService);
			hubLink = serverSocketService;
		} else if (protocol.equals(PIProtocols.HTTP.toString())) {
			restClientService.setMessageProcessingService(messageProcessingService);
			hubLink = restClientService;
		}
		if (hubLink != null) {
			// Loading comes before startSending, so the sender starts with the reloaded backlog.
			hubMessagingService.loadUnprocessedMessages();
			hubMessagingService.startSending(hubLink);
		}
		// Set last, once the HUB link is running, whatever the protocol.
		configurationValuesService.setActive(true);
		log.info("Participant interface started with protocol " + protocol);
	}
}
