package com.obdalix.api.services.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A formed API frame waiting to be sent, and the name of the file that keeps it.
 */
@Data
@AllArgsConstructor
public class APIQueueDTO {
	private String fileName;
	private byte[] message;
}
