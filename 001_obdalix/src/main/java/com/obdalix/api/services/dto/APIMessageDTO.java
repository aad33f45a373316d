package com.obdalix.api.services.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A Transaction message received from the API server.
 */
@Data
@AllArgsConstructor
public class APIMessageDTO {
	private String participant;
	private String messageType;
	private String messageReferenceNo;
	private String messageContent;
	private Boolean isLastMessage;
}
