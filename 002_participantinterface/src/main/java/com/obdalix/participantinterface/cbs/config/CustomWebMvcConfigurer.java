package com.obdalix.participantinterface.cbs.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Registers the injected conditionalRejectionInterceptor with Spring MVC; with no path patterns
 * given, it applies to every handled request.
 */
@Configuration
public class CustomWebMvcConfigurer extends WebMvcConfigurerAdapter {

	/**
	 * Injected by type; if several HandlerInterceptor beans exist, the field name selects the bean
	 * with that name.
	 */
	@Autowired
	private HandlerInterceptor conditionalRejectionInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {

		registry.addInterceptor(conditionalRejectionInterceptor);
	}

}
