package com.obdalix.participantinterface.cbs.config;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Builds the RestTemplate bean qualified as GIFTRESTTemplate on an Apache HttpClient. The client
 * uses a pooled connection manager, a TLS socket factory and request timeouts, all sized from
 * string properties that are parsed when the bean is created.
 */
@Configuration
public class RESTConfiguration {

	/**
	 * All three properties are parsed with Integer.parseInt, so a missing or non-numeric value
	 * makes bean creation fail.
	 */
	@Value("${ccilfx.pi.rest.connectiontimeout}")
	private String connectionTimeout;

	@Value("${ccilfx.pi.rest.maxconnectionpool}")
	private String maxConnectionPool;

	@Value("${ccilfx.pi.rest.maxparallelconnection}")
	private String maxParallelConnection;


	@Bean
	@Qualifier("GIFTRESTTemplate")
	public RestTemplate createRestTemplate() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

		ClientHttpRequestFactory factory = null;

		// Uses the JVM's default trust store for server certificates
		SSLContext sslContext = SSLContexts.custom().build();
		SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
		
		final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(); 
		// The total cap applies across all hosts and the per-route cap to each target; with a pool
		// of 20 and 5 per route, four hosts can use their full share at once.
		connectionManager.setMaxTotal(Integer.parseInt(maxConnectionPool));
		connectionManager.setDefaultMaxPerRoute(Integer.parseInt(maxParallelConnection));
		// The timeout is in milliseconds and bounds both connection setup and each wait for the
		// response.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(Integer.parseInt(connectionTimeout))
				.setSocketTimeout(Integer.parseInt(connectionTimeout)).build();
		CloseableHttpClient httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager).setDefaultRequestConfig(config)
				.setSSLSocketFactory(csf).build();

		// Requests made through the RestTemplate go through this HttpClient, so they share its
		// pool and timeouts.
		factory = new HttpComponentsClientHttpRequestFactory(httpClient);
		RestTemplate restTemplate = new RestTemplate(factory);
		return restTemplate;
	}
}
