/*
 * Posts a message over HTTP to a URL built from the configured protocol, host, port and
 * identifier, then passes the reply body back into the message processing service. The processing
 * service is not injected, so initialise must be called before sendMessage. Without it the field
 * stays null, the resulting exception is caught, and the send is reported as failed. isConnected
 * always returns true, so callers that check it before sending never wait on this transport.
 */
package com.obdalix.participantinterface.cbs.rest.service;

import com.obdalix.participantinterface.service.ConfigurationValuesService;
import com.obdalix.participantinterface.service.ICommunicationInterface;
import com.obdalix.participantinterface.service.MessageProcessingService;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class RESTClientService implements ICommunicationInterface {

	@Value("${ccilfx.pi.bis.rest.protocol}")
	private String interfaceProtocol;

	@Value("${ccilfx.pi.bis.rest.identifier}")
	private String interfaceIdentifier;

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	@Qualifier("GIFTRESTTemplate")
	private RestTemplate restTemplate;

	private MessageProcessingService messageProcessingService;

	private static final Logger log = LoggerFactory.getLogger(RESTClientService.class);

	public void initialise(MessageProcessingService messageProcessingService) {
		this.messageProcessingService = messageProcessingService;
	}

	@Override
	public Boolean isConnected() {
		return true;
	}

	@Override
	public Boolean sendMessage(String message) {
		boolean sendSuccess = false;
		String bIBaseURL = getBaseURI() + "/send";
		String responseString = "";
		try {
			HttpHeaders headers = getHeaders();
			HttpEntity<String> requestBody = new HttpEntity<>(message, headers);
			ResponseEntity<String> response = null;
			response = restTemplate.postForEntity(bIBaseURL, requestBody, String.class);
			// Any status other than 200 throws here, so the reply body is processed only for 200
			// responses; the exception lands in the catch below and false is returned.
			validateResponse(response);
			responseString = response.getBody();
			// The reply is handled through the same processing call that the local /send endpoint
			// uses for incoming messages.
			messageProcessingService.processHTTPCBSMessage(responseString);
			// Set only after both the post and the processing of the reply finish without an
			// exception.
			sendSuccess = true;
		} catch (Exception exception) {
			log.error(ExceptionUtils.getFullStackTrace(exception));
		}
		return sendSuccess;

	}

	private String getBaseURI() {
		return interfaceProtocol + "://" + configurationValuesService.getCbsInterfaceHost() + ":"
				+ configurationValuesService.getCbsInterfacePort() + "/" + interfaceIdentifier;
	}

	private HttpHeaders getHeaders() {
		HttpHeaders headers = new HttpHeaders();
		return headers;
	}

	/**
	 * The RuntimeException thrown inside the try is caught by its own handler and rethrown as
	 * IllegalArgumentException with the same message, so callers only ever see that type from this
	 * check.
	 */
	private <R> void validateResponse(ResponseEntity<R> response) {
		try {
			if (response.getStatusCode() != HttpStatus.OK) {
				throw new RuntimeException("Failed : HTTP error code : " + response.getStatusCode());
			}
		} catch (Exception exception) {
			log.debug(exception.getMessage());
			throw new IllegalArgumentException(exception.getMessage());
		}

	}

}
