package com.obdalix.api.services.dto;

/**
 * Connection permission of the websocket. No member of it is read yet.
 */
public class WebsocketConnectionDTO {
}
