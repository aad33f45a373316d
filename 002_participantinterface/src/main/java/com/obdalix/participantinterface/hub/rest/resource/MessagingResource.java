/*
 * Spring creates this controller only when ccilfx.pi.protocol equals HTTP, so its two POST
 * endpoints exist only in that mode. Each one passes the raw request body to
 * MessageProcessingService and returns that service's string reply as the response body.
 * /participantinterface/send hands over a message, and /participantinterface/connect hands over a
 * connection request together with the servlet request.
 */
package com.obdalix.participantinterface.hub.rest.resource;

import com.obdalix.participantinterface.service.MessageProcessingService;
import com.obdalix.pi.shared.PISharedValues;

import jakarta.servlet.http.HttpServletRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * This service defines the endpoints for talking to the Spring Boot REST Server
 * which listens for the REST endpoint
 */
@ConditionalOnProperty(name = "ccilfx.pi.protocol", havingValue = "HTTP")
@RestController
@RequestMapping(value = "/participantinterface")
public class MessagingResource {

	@Inject
	private MessageProcessingService messageProcessingService;

	private Logger logger = LoggerFactory.getLogger(MessagingResource.class);

	@PostMapping(path = "/send")
	public String sendMessage(@RequestBody String body) {
		// The logged source is the shared destination value and is not read from the request.
		logger.info("Message received from " + PISharedValues.p_Destination);
		return messageProcessingService.handleMessage(body);
	}

	@PostMapping(path = "/connect")
	public String connect(@RequestBody String body, HttpServletRequest request) {
		// The body is logged as the connecting host.
		logger.info("Connection received from " + PISharedValues.p_Destination + "," + "host :" + body);
		return messageProcessingService.handleConnection(body, request);
	}
}
