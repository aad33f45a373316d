/*
 * Spring application event that carries one APIMessageDTO from whoever publishes it to listeners
 * taking this type, such as APIMessageHandlerService.processMessage.
 */
package com.obdalix.participantinterface.api.events;

import com.obdalix.api.services.dto.APIMessageDTO;

import org.springframework.context.ApplicationEvent;

public class ProcessMessageEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;
    private APIMessageDTO message;

    public ProcessMessageEvent(Object source, APIMessageDTO message) {
    	super(source);
    	this.message = message;
    }

    public APIMessageDTO getMessage() {
        return message;
    }
}
