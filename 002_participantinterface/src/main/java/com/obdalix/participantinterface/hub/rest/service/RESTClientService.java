package com.obdalix.participantinterface.hub.rest.service;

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

/**
 * This class interacts as the REST client which connects to the REST server
 * 
 */

@Service
public class RESTClientService implements ICommunicationInterface {
	@Value("${ccilfx.pi.hub.rest.protocol}")
	private String interfaceProtocol;

	@Value("${ccilfx.pi.hub.rest.identifier}")
	private String interfaceIdentifier;

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Inject
	@Qualifier(value = "GIFTRESTTemplate")
	private RestTemplate restTemplate;

	/**
	 * This is set through the setter, not injected. Until it is set, sendMessage(String) posts the
	 * message, then logs the NullPointerException and returns false.
	 */
	private MessageProcessingService messageProcessingService;

	private static final Logger logger = LoggerFactory.getLogger(RESTClientService.class);

	public void setMessageProcessingService(MessageProcessingService messageProcessingService) {
		this.messageProcessingService = messageProcessingService;
	}

	@Override
	public Boolean isConnected() {
		// The no-argument check always passes.
		return true;

	}

	@Override
	public Boolean sendMessage(String PIMessage) {
		boolean result = false;
		String url = buildBaseUrl() + "/message-from-pi";
		String response = "";
		try {
			HttpHeaders headers = createHeaders();
			HttpEntity<String> entity = new HttpEntity<>(PIMessage, headers);

			ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, entity, String.class);
			checkResponseStatus(responseEntity);
			response = responseEntity.getBody();
			// The hub's reply is processed as an incoming message before true is returned. A
			// failure there yields false even though the post succeeded.
			messageProcessingService.handleMessage(response);
			result = true;
		} catch (Exception e) {

			logger.error(ExceptionUtils.getFullStackTrace(e));
		}

		return result;
	}

	/**
	 * A method to build the base URL.
	 * 
	 * @return The base URL of the hub interface
	 */
	private String buildBaseUrl() {
		return interfaceProtocol + "://" + configurationValuesService.getHubInterfaceHost() + ":"
				+ configurationValuesService.getHubInterfacePort() + "/" + interfaceIdentifier;
	}

	/**
	 * A method to create the headers for the request.
	 * 
	 * @return The headers for adding to the request
	 */
	private HttpHeaders createHeaders() {
		// No headers are added, so the content type is left to RestTemplate's defaults.
		HttpHeaders headers = new HttpHeaders();
		return headers;
	}

	/**
	 * A method to check that the response status is OK.
	 * 
	 * @param responseEntity The response entity i.e. response of REST
	 */
	private <R> void checkResponseStatus(ResponseEntity<R> responseEntity) {
		try {

			// Only 200 counts as success; any other 2xx status, such as 201 or 204, is rejected.
			if (responseEntity.getStatusCode() != HttpStatus.OK) {
				throw new RuntimeException("Failed : HTTP error code : " + responseEntity.getStatusCode());
			}
		} catch (Exception e) {

			logger.debug(e.getMessage());
			// The exception is rethrown as IllegalArgumentException so that sendMessage catches it
			// and returns false.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

}
