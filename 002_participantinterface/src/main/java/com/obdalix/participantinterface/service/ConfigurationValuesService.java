/*
 * Holds settings bound from application properties through Spring @Value placeholders: the API
 * socket, the participant interface and its hub, certificate locations and queue locations. It
 * also holds an active flag and two file names that are set at run time. Other services read the
 * values through getters, and most getters return the raw strings, so callers such as
 * ServerSocketService parse numbers themselves. Queue and log paths are built on every call by
 * appending fixed sub-folders to the queued-message and message-log locations, so a setter change
 * reaches every path built from that location.
 */
package com.obdalix.participantinterface.service;

import com.obdalix.participantinterface.api.service.ProxyConfigService;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationValuesService {



    /**
     * No placeholder has a default, so under Spring's default placeholder handling a missing
     * property stops this bean from being created at startup.
     */
    @Value("${ccilfx.apisocket.PFXDirectory}")
    private String pfxLocation;

    @Value("${ccilfx.apisocket.PFXPassword}")
    private String pfxPassword;
    @Value("${ccilfx.apisocket.CERDirectory}")
    private String cerLocation;

    @Value("${ccilfx.apisocket.participant}")
    private String participant;

    @Value("${ccilfx.apisocket.messageLogLocation}")
    private String messageLogLocation;

    @Value("${ccilfx.apisocket.host}")
    private String host;

    @Value("${ccilfx.apisocket.port}")
    private String port;

    @Value("${ccilfx.apisocket.secondaryHost}")
    private String secondaryhost;

    @Value("${ccilfx.apisocket.secondaryPort}")
    private String secondaryport;

    @Value("${ccilfx.apisocket.node}")
    private String node;

    /**
     * Kept as text, so callers must parse this count and the interval below themselves.
     */
    @Value("${ccilfx.apisocket.serverReconnectAttemptCount}")
    private String serverreconnectattemptcount;

    @Value("${ccilfx.apisocket.serverReconnectAttemptIntevalInMilliSec}")
    private String serverreconnectattemptintevalinmillisec;
    
    @Value("${ccilfx.apisocket.nodeActiveUpdateTimeIntervalInMilliSec}")
    private String nodeActiveUpdateTimeIntervalInMilliSec;

    /**
     * Read from Spring Boot's own server.port property rather than from a ccilfx key.
     */
    @Value("${server.port}")
    private String serverPort;

    @Value("${ccilfx.pi.host}")
    private String piHost;

    @Value("${ccilfx.pi.port}")
    private String piPort;

    @Value("${ccilfx.pi.protocol}")
    private String piProtocol;

    @Value("${ccilfx.pi.hub.host}")
    private String hubInterfaceHost;

    @Value("${ccilfx.pi.hub.port}")
    private String hubInterfacePort;

    /**
     * Bound to a Boolean, so the property must be text that Spring converts, such as true or
     * false.
     */
    @Value("${ccilfx.pi.encryptionRequired}")
    private Boolean encryptionRequired;

    @Value("${ccilfx.pi.PFXDirectory}")
    private String piPFXLocation;

    @Value("${ccilfx.pi.PFXPassword}")
    private String piPFXPassword;

    @Value("${ccilfx.pi.CERDirectory}")
    private String piCERLocation;

    /**
     * Root of the queue tree. The API and PI_HUB getters below build their sub-folders from it.
     */
    @Value("${ccilfx.pi.queuedMessageLocation}")
    private String piQueuedMessageLocation;

    /**
     * These two file names are not bound from properties. They stay empty until their setters are
     * called.
     */
    private String piCounterFileName = "";

    private String piProcessedMRNFileName = "";

    /**
     * Starts false. It is not bound from properties and changes only through setActive.
     */
    private Boolean active = false;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }


    /**
     * Example: a queued-message location of /data/q gives /data/q/API.
     */
    public String getApiQueueLocation() {
        return piQueuedMessageLocation + "/API";
    }

    /**
     * Example: /data/q gives /data/q/PI_HUB, the parent of the Outbox, Acked and Archived folders.
     */
    public String getHubQueueLocation() {
        return piQueuedMessageLocation + "/PI_HUB";
    }

    /**
     * Example: /data/q gives /data/q/PI_HUB/Outbox; Acked and Archived follow the same shape.
     */
    public String getOutboxLocation() {
        return getHubQueueLocation() + "/Outbox";
    }

    public String getAckedLocation() {
        return getHubQueueLocation() + "/Acked";
    }

    public String getArchivedLocation() {
        return getHubQueueLocation() + "/Archived";
    }

    public String getPiPfxLocation() {
        return piPFXLocation;
    }

    /**
     * Setters replace the bound value for as long as this singleton bean lives; the properties are
     * not read again.
     */
    public void setPiPfxLocation(String piPFXLocation) {
        this.piPFXLocation = piPFXLocation;
    }

    public String getPiPfxPassword() {
        return piPFXPassword;
    }

    public void setPiPfxPassword(String piPFXPassword) {
        this.piPFXPassword = piPFXPassword;
    }

    public String getPiCerLocation() {
        return piCERLocation;
    }

    public void setPiCerLocation(String piCERLocation) {
        this.piCERLocation = piCERLocation;
    }

    public String getPiQueuedMessageLocation() {
        return piQueuedMessageLocation;
    }

    public void setPiQueuedMessageLocation(String piQueuedMessageLocation) {
        this.piQueuedMessageLocation = piQueuedMessageLocation;
    }

    public String getPiCounterFileName() {
        return piCounterFileName;
    }

    public void setPiCounterFileName(String piCounterFileName) {
        this.piCounterFileName = piCounterFileName;
    }

    public String getPiProcessedMRNFileName() {
        return piProcessedMRNFileName;
    }

    public void setPiProcessedMRNFileName(String piProcessedMRNFileName) {
        this.piProcessedMRNFileName = piProcessedMRNFileName;
    }

    /**
     * The proxy configuration comes from field injection, not from properties.
     */
    public ProxyConfigService getProxyConfigService() {
        return proxyConfigService;
    }

    @Inject
    private ProxyConfigService proxyConfigService;

    /**
     * Example: a message-log location of /logs gives /logs/Processed_MRNs.txt. The path does not
     * use piProcessedMRNFileName.
     */
    public String getProcessedMrnsLocation() {
        return messageLogLocation + "/Processed_MRNs.txt";
    }

    public String getHubInterfaceHost() {
        return hubInterfaceHost;
    }

    public void setHubInterfaceHost(String hubInterfaceHost) {
        this.hubInterfaceHost = hubInterfaceHost;
    }

    public String getHubInterfacePort() {
        return hubInterfacePort;
    }

    public void setHubInterfacePort(String hubInterfacePort) {
        this.hubInterfacePort = hubInterfacePort;
    }

    public Boolean getEncryptionRequired() {
        return encryptionRequired;
    }

    public void setEncryptionRequired(Boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
    }


    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getPiPort() {
        return piPort;
    }

    public void setPiPort(String piPort) {
        this.piPort = piPort;
    }

    public String getPiProtocol() {
        return piProtocol;
    }

    public void setPiProtocol(String piProtocol) {
        this.piProtocol = piProtocol;
    }

    public String getPiHost() {
        return piHost;
    }

    public void setPiHost(String piHost) {
        this.piHost = piHost;
    }

    public String getPfxLocation() {
        return pfxLocation;
    }

    public String getPfxPassword() {
        return pfxPassword;
    }

    public void setPfxPassword(String pfxPassword) {
        this.pfxPassword = pfxPassword;
    }

    public String getCerLocation() {
        return cerLocation;
    }

    public String getParticipant() {
        return participant;
    }

    public String getMessageLogLocation() {
        return messageLogLocation;
    }

    /**
     * getHost and getHostName return the same field, and so do getPort and getPortValue.
     */
    public String getHost () {
        return host;
    }

    public String getPort () {
        return port;
    }

    public String getHostName () {
        return host;
    }

    public String getPortValue () {
        return port;
    }

    public String getNode () {
        return node;
    }

    /**
     * Each of these three returns unparsed property text.
     */
    public String getServerReconnectAttemptCount() { return serverreconnectattemptcount; }

    public String getServerReconnectAttemptIntervalInMilliSec() { return serverreconnectattemptintevalinmillisec; }

    public String getNodeActiveUpdateTimeIntervalInMilliSec() { return nodeActiveUpdateTimeIntervalInMilliSec; }

}
