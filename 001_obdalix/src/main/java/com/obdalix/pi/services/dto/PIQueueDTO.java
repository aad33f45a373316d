package com.obdalix.pi.services.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A PI message waiting to be sent to the HUB, and the name of the file that keeps it.
 */
@Data
@AllArgsConstructor
public class PIQueueDTO {
	private String fileName;
	private String message;
}
