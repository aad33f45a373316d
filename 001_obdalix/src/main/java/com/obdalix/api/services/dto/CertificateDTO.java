package com.obdalix.api.services.dto;

import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The keys of one participant. The private key is known only for the own participant.
 */
@Data
@AllArgsConstructor
public class CertificateDTO {
	private PublicKey publicKey;
	private PrivateKey privateKey;
}
