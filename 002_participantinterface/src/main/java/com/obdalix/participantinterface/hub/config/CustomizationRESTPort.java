/*
 * Spring Boot hands the servlet web server factory to this customizer before the server starts, so
 * the port read from ConfigurationValuesService is the port the server listens on.
 */
package com.obdalix.participantinterface.hub.config;

import com.obdalix.participantinterface.enumeration.PIProtocols;
import com.obdalix.participantinterface.service.ConfigurationValuesService;

import javax.inject.Inject;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomizationRESTPort implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

	@Inject
	private ConfigurationValuesService configurationValuesService;

	/**
	 * Uses the PI port when the protocol is HTTP, otherwise the server port.
	 */
	@Override
	public void customize(ConfigurableServletWebServerFactory factory) {

		// The match is exact and case-sensitive against "HTTP", so "http" falls through to the
		// server port.
		if (configurationValuesService.getPiProtocol().equals(PIProtocols.HTTP.toString())) {
			// Integer.parseInt throws NumberFormatException on a non-numeric port, which stops the
			// server from being configured.
			factory.setPort(Integer.parseInt(configurationValuesService.getPiPort()));
		} else {
			factory.setPort(Integer.parseInt(configurationValuesService.getServerPort()));
		}
	}
}
