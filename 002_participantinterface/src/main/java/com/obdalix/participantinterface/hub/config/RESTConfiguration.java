/*
 * Builds the RestTemplate bean that outbound REST calls use, backed by a pooled Apache HttpClient
 * 5 whose TLS uses the JVM's default trust material. Three injected property strings set the pool
 * limits and timeouts. They are parsed with Integer.parseInt when the bean is created, so a
 * non-numeric value throws NumberFormatException and fails context startup rather than an
 * individual request.
 */
package com.obdalix.participantinterface.hub.config;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RESTConfiguration {

    /**
     * Read as milliseconds and applied to both the connect timeout and the response timeout; for
     * example, "5000" gives each 5 seconds.
     */
    @Value("${ccilfx.pi.rest.connectiontimeout}")
    private String connectionTimeout;

    /**
     * Caps the open connections across all routes combined; further requests wait for a pooled
     * connection to be freed.
     */
    @Value("${ccilfx.pi.rest.maxconnectionpool}")
    private String maxConnectionPool;

    /**
     * Caps connections to a single route (target host); with a pool of 20 and a per-route value of
     * 5, one host can hold at most 5 of the 20 connections.
     */
    @Value("${ccilfx.pi.rest.maxparallelconnection}")
    private String maxParallelConnection;


    /**
     * Consumers select this template by the GIFTRESTTemplate qualifier; the checked exceptions can
     * only arise from building the SSL context.
     */
    @Bean
    @Qualifier("GIFTRESTTemplate")
    public RestTemplate createRestTemplate() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;

        // Build an SSL context that uses the default JVM trust store
        final SSLContext sslContext = SSLContextBuilder
                .create()
                .build();

        // Create an SSLConnectionSocketFactory
        final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);

        // Build the connection manager
        poolingHttpClientConnectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .build();

        // Set connection pool sizes
        poolingHttpClientConnectionManager.setMaxTotal(Integer.parseInt(maxConnectionPool));
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(Integer.parseInt(maxParallelConnection));

        // Configure request settings
        final RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(Integer.parseInt(connectionTimeout)))
                .setResponseTimeout(Timeout.ofMilliseconds(Integer.parseInt(connectionTimeout)))
                .build();

        // Build the HTTP client with the connection manager and request config
        final CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(poolingHttpClientConnectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();

        // Create the request factory using the HTTP client
        HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        // Return the RestTemplate with the custom request factory
        return new RestTemplate(httpComponentsClientHttpRequestFactory);
    }
}
