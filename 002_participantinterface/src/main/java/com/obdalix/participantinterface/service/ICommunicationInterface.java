package com.obdalix.participantinterface.service;

/**
 * Interface to define the communication interface
 */
public interface ICommunicationInterface {

    /**
     * Boxed Boolean may be null; unboxing it unchecked throws NullPointerException.
     */
    Boolean sendMessage(String message);

    Boolean isConnected();

}
