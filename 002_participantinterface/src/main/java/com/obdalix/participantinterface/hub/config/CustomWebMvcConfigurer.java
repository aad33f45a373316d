package com.obdalix.participantinterface.hub.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * This class is responsible for configuring the interceptors. This is done
 * using the Interceptor Registry
 * 
 * @see InterceptorRegistry
 */
@Configuration
public class CustomWebMvcConfigurer implements WebMvcConfigurer {

	/**
	 * This value decides based on whether the conditions are matched
	 * the request will be forwarded to the mentioned endpoint, or else
	 * it will be rejected
	 */
	@Autowired
	private HandlerInterceptor conditionalRejectionInterceptor;

	/**
	 * The interceptor is registered without path patterns, so it runs for every request Spring MVC
	 * handles, including both /participantinterface endpoints.
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(conditionalRejectionInterceptor);
	}

}
