/*
 * Base of the Spring-context tests. startProgram runs the program's startup steps in a fixed
 * order: prepare, lookup load, end-of-day check, WebSocket setup and start. addProperties supplies
 * the settings both link tests share: the API socket port, the keys folder and password, the log
 * and queue folders, and short acknowledgement intervals.
 */
package com.obdalix.participantinterface;

import com.obdalix.participantinterface.api.service.APIWebSocketService;
import com.obdalix.participantinterface.service.LookupService;
import com.obdalix.participantinterface.service.StartupService;
import com.obdalix.participantinterface.service.TradeMessageHandling;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Base of the tests that start the program in a Spring context, in the order
 * ParticipantInterfaceApplication starts it, with its keys and folders under one test folder.
 */
abstract class ProgramTest {

	@Autowired
	StartupService startupService;
	@Autowired
	LookupService lookupService;
	@Autowired
	TradeMessageHandling tradeMessageHandling;
	@Autowired
	APIWebSocketService apiWebSocketService;

	/**
	 * Subclasses call this themselves, so the HTTP test can check that its routes answer 404
	 * before this runs.
	 */
	void startProgram() {
		startupService.prepare();
		lookupService.load();
		tradeMessageHandling.checkEndOfDay();
		apiWebSocketService.initialiseWebSocket();
		startupService.start();
	}

	static void addProperties(DynamicPropertyRegistry registry, Path base, int apiPort, int piPort) {
		registry.add("ccilfx.apisocket.port", () -> apiPort);
		registry.add("ccilfx.apisocket.PFXDirectory", () -> base.resolve("keys").toString());
		registry.add("ccilfx.apisocket.CERDirectory", () -> base.resolve("keys").toString());
		registry.add("ccilfx.apisocket.PFXPassword", () -> "pass");
		registry.add("ccilfx.apisocket.messageLogLocation", () -> base.resolve("log").toString());
		// The 50 ms intervals keep acknowledgement waits short. On the PI side, 100 retries x 50
		// ms allow about 5 s per message.
		registry.add("ccilfx.apisocket.ackCheckIntevalInMilliSec", () -> 50);
		registry.add("ccilfx.pi.port", () -> piPort);
		registry.add("ccilfx.pi.queuedMessageLocation", () -> base.resolve("queue").toString());
		registry.add("ccilfx.pi.ackCheckIntevalInMilliSec", () -> 50);
		registry.add("ccilfx.pi.ackCheckRetryCount", () -> 100);
	}
}
