/*
 * Serves proxy settings from Spring properties to the websocket client, turning the type into
 * ProxyTypes and the port into an Integer. User and password are stored encoded and encrypted, and
 * each getter call decodes and decrypts them again.
 */
package com.obdalix.participantinterface.api.service;

import com.obdalix.participantinterface.enumeration.ProxyTypes;
import com.obdalix.service.EncodingService;
import com.obdalix.service.EncryptionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProxyConfigService {

	@Value("${ccilfx.apisocket.proxyType}")
	private String proxyType;

	@Value("${ccilfx.apisocket.proxyHost}")
	private String proxyHost;

	@Value("${ccilfx.apisocket.proxyPort}")
	private String proxyPort;

	@Value("${ccilfx.apisocket.proxyUser}")
	private String proxyUser;

	@Value("${ccilfx.apisocket.proxyPassword}")
	private String proxyPassword;

	@Value("${ccilfx.apisocket.proxyWorkstation}")
	private String proxyWorkstation;

	@Value("${ccilfx.apisocket.proxyDomain}")
	private String proxyDomain;

	private Logger log = LoggerFactory.getLogger(ProxyConfigService.class);

	/**
	 * An unknown or missing name falls back to NoProxy instead of failing; valueOf matches names
	 * exactly, including case.
	 */
	public ProxyTypes getProxyType() {
		try {
			return ProxyTypes.valueOf(proxyType);
		} catch (Exception e) {
			log.error("Invalid proxy type - " + proxyType + ". Considering default proxy which is NoProxy.");
			return ProxyTypes.NoProxy;
		}
	}

	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Parsed on every call; a blank or non-numeric value throws NumberFormatException.
	 */
	public Integer getProxyPort() {
		return Integer.parseInt(proxyPort);
	}

	public String getProxyUser() {
		return EncryptionService.decryptToString(new EncodingService().decodeStringToByteArray(proxyUser));
	}

	public String getProxyPassword() {
		return EncryptionService.decryptToString(new EncodingService().decodeStringToByteArray(proxyPassword));
	}

	public String getProxyWorkstation() {
		return proxyWorkstation;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}
}
