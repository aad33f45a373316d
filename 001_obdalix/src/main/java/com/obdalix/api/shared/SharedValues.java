/*
 * Holds static values shared across the module; the map, connection and list fields stay null
 * until some code assigns them.
 */
package com.obdalix.api.shared;

import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.api.services.dto.WebsocketConnectionDTO;

import java.util.HashMap;
import java.util.List;

/**
 * Common values that are accessible across the module.
 *
 */
public class SharedValues {


    public static String serverCode = "APS";

    /**
     * As a regular expression a bare "|" means alternation, so this must be quoted before it is
     * passed to String.split.
     */
    public static String bulkMessageSplitChar = "|";

    public static HashMap<String, CertificateDTO> participantCertificates;

    public static WebsocketConnectionDTO webSocketConnectionPermission;

    public static List<String> processedMessageReferenceNumbers;

    public static List<String> eodProcessedParticipants;

}
