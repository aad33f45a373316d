package com.obdalix.participantinterface.cbs.config;

import com.obdalix.participantinterface.enumeration.PIProtocols;
import com.obdalix.participantinterface.service.ConfigurationValuesService;

import javax.inject.Inject;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.stereotype.Component;

/**
 * Sets the embedded servlet server's port before startup. When the configured protocol matches
 * HTTP, the participant-interface port is used, otherwise the server port; both are read as
 * strings from ConfigurationValuesService.
 */
@Component
public class CustomizationRESTPort implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

	@Inject
	private ConfigurationValuesService configurationValuesService;

	@Override
	public void customize(final ConfigurableServletWebServerFactory server) {

		// The comparison is exact and case-sensitive against the enum's text, and a non-numeric
		// port string makes parseInt throw NumberFormatException.
		if (configurationValuesService.getPiProtocol().equals(PIProtocols.HTTP.toString())) {

			server.setPort(Integer.parseInt(configurationValuesService.getPiPort()));
		}

		else
			server.setPort(Integer.parseInt(configurationValuesService.getServerPort()));
	}
}
