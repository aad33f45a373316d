package com.obdalix.participantinterface.hub.config;

import com.obdalix.participantinterface.service.ConfigurationValuesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ConditionalRejectionInterceptor implements HandlerInterceptor {


    @Inject
    private ConfigurationValuesService configurationValuesService;


    /**
     * Returning false ends handling here, so the controller never runs and the client gets an
     * empty 404 while the configured flag is off.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Check if the request URI is allowed
        if (!isUriAllowed(request.getRequestURI())) {
            // Return a 404 Not Found error
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return false;
        }
        return HandlerInterceptor.super.preHandle(request, response, handler);
    }

    // Method to decide whether the URI is allowed; currently depends only on the configured flag
    private boolean isUriAllowed(String uri) {
        // The URI is never consulted, so every intercepted path is accepted or rejected together.
        return configurationValuesService.getActive();

    }
}
