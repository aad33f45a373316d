/*
 * Registered only when the property ccilfx.pi.protocol equals HTTP, this exposes a POST endpoint
 * that takes the raw request body as a string. It hands the body to the message processing service
 * and returns that service's string result as the response body.
 */
package com.obdalix.participantinterface.cbs.rest.resource;

import com.obdalix.participantinterface.service.MessageProcessingService;
import com.obdalix.pi.shared.PISharedValues;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ConditionalOnProperty(name = "ccilfx.pi.protocol", havingValue = "HTTP")
@RestController
@RequestMapping("/participantinterface")
public class MessagingResource {

	@Inject
	private MessageProcessingService messageProcessingService;

	private Logger log = LoggerFactory.getLogger(MessagingResource.class);

	@PostMapping(path = "/send")
	public String send(@RequestBody String message) {
		// The logged source is read from the shared static PISharedValues.p_Destination, not from
		// anything in the incoming request.
		log.info("Message received from " + PISharedValues.p_Destination);
		return messageProcessingService.processHTTPCBSMessage(message);
	}
}
