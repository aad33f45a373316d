package com.obdalix.service.dto;

import lombok.Data;

/**
 * Trade read for the PI. No field of it is read yet.
 */
@Data
public class TradeResponseForPIDTO {
}
