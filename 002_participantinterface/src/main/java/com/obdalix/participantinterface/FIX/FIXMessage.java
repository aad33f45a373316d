package com.obdalix.participantinterface.FIX;

import com.obdalix.participantinterface.FIX.Enumeration.MsgBlocks;
import com.obdalix.participantinterface.FIX.Enumeration.MsgType;
import com.obdalix.participantinterface.FIX.Enumeration.Tag;
import com.obdalix.participantinterface.library.DateLibrary;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 *  FIX Message is a collection of all fields that represent 1 FIX message.
 *
 *  A message is made up of 3 (or more) blocks of fields.
 *
 *  Block 0: [ header ]
 *      BeginString, BodyLength, MsgType, MsgSeqNo, SenderCompID, SendingTime,
 *      TargetCompID and CheckSum (always written as the last field in the message)
 *
 *  Block 1: [ not repeating ]
 *      Any fields that do not repeat within the message
 *
 *  Block 2: [ repeating ]
 *      Any fields that repeat within the same message
 */
public class FIXMessage extends ArrayList<TreeMap<Tag, String>>
{
    private static final long serialVersionUID = 1L;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private static final byte   SOH_byte = 1;
    public static final String  SOH = String.format("%c", (char) SOH_byte);

    public FIXMessage() {
        super();
    }

    public FIXMessage(MsgType messageType, String instrumentSymbol, String tokenIdentifier) {
        super();

        // Mandatory fields
        // HEADER BLOCK
        this.putM(MsgBlocks.HEADER.getCode(), Tag.BEGINSTRING, "FIX.4.4" );
        this.putM(MsgBlocks.HEADER.getCode(), Tag.BODYLENGTH, "0" );
        this.putM(MsgBlocks.HEADER.getCode(), Tag.MSGTYPE,  messageType.getCode());
        this.putM(MsgBlocks.HEADER.getCode(), Tag.MSGSEQNO, "0" );
        this.putM(MsgBlocks.HEADER.getCode(), Tag.SENDERCOMPID,  "CCIL");
        this.putM(MsgBlocks.HEADER.getCode(), Tag.SENDINGTIME,  DateLibrary.getDateStringInGivenFormat(FIXMessageFormatter.fixMessageDateTimeFormat, DateLibrary.getCurrentLocalDateTime()));
        this.putM(MsgBlocks.HEADER.getCode(), Tag.TARGETCOMPID, "CCIL");
    }

    // Put + return the FIXMessage to [optionally] chain put operations
    public FIXMessage putM(Integer blockIndex, Tag key, Integer value) {
        return putM(blockIndex, key, value.toString());
    }

    public FIXMessage putM(Integer blockIndex, Tag key, int value) {
        return putM(blockIndex, key, Integer.toString(value));
    }

    public FIXMessage putM(Integer blockIndex, Tag key, float value) {
        return putM(blockIndex, key, String.format("%f", value));
    }

    public FIXMessage putM(Integer blockIndex, Tag key, Boolean value) {
        return putM(blockIndex, key, (value ? "Y" : "N"));}

    public FIXMessage putM(Integer blockIndex, Tag key, BigDecimal value) {
        return putM(blockIndex, key, value.toString());
    }

    public FIXMessage putM(Integer blockIndex, Tag key, String value) {
        return putM(blockIndex, key, value, true);
    }

    // Put + return the FIXMessage to [optionally] chain put operations
    private FIXMessage putM(Integer blockIndex, Tag key, String value, Boolean recalculateValues) {
        // Add blocks if needed to fill in gaps between currently related blocks
        if ((this.size()-1) < blockIndex) {
            this.add(blockIndex, new TreeMap<Tag, String>());
            if (blockIndex == MsgBlocks.HEADER.getCode()) {
                this.add(MsgBlocks.NONREPEATING.getCode(), new TreeMap<Tag, String>());
            }
        }

        this.get(blockIndex).put(key, value);

        if (recalculateValues) {
            // Header BodyLength and CheckSum ...
            this.get(MsgBlocks.HEADER.getCode()).put(Tag.BODYLENGTH,
                    String.format("%d", calculateFIXBodyLength()));
            this.get(MsgBlocks.HEADER.getCode()).put(Tag.CHECKSUM,
                    String.format("%03d", calculateFIXChecksum()));
        }

        return this;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    private String toString(Boolean verbose) {
        return toString(",", verbose);
    }

    private String toString(String delimiter, Boolean verbose) {
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        // The delimiter goes between all fields of all blocks, so the count is over every block
        int size = this.stream().mapToInt(TreeMap::size).sum();
        for (TreeMap<Tag, String> map : this) {
            Set <Map.Entry<Tag, String>> entrySet = map.entrySet();
            for (Map.Entry<Tag, String> pair : entrySet) {
                sb.append(String.format("%s=%s", pair.getKey().toString(verbose), pair.getValue()));
                if (++idx < size) {
                    sb.append(delimiter);
                }
            }
        }
        return sb.toString();
    }

    public String toWire() {
        return toWire(false, false);
    }

    private String toWire(Boolean excludeHeader, Boolean excludeChecksumPair) {
        StringBuilder sb = new StringBuilder();

        final String delimiter = SOH;
        String checkSum = "";
        for (TreeMap<Tag, String> map : this) {
            Set <Map.Entry<Tag, String>> entrySet = map.entrySet();
            for (Map.Entry<Tag, String> pair : entrySet) {
                if (pair.getKey() == Tag.CHECKSUM) {
                    if (!excludeChecksumPair) {
                        checkSum = String.format("%s=%s", pair.getKey().getCode(), pair.getValue()) + delimiter;
                    }
                }
                else
                    if (isHeaderBlock(pair.getKey())) {
                        // BodyLength counts the header fields after BeginString and BodyLength
                        if (!excludeHeader || (pair.getKey() != Tag.BEGINSTRING && pair.getKey() != Tag.BODYLENGTH)) {
                            sb.append(String.format("%s=%s", pair.getKey().getCode(), pair.getValue()));
                            sb.append(delimiter);
                        }
                    }
                    else {
                        sb.append(String.format("%s=%s", pair.getKey().getCode(), pair.getValue()));
                        sb.append(delimiter);
                    }
            }
        }

        // Checksum is the last field ...
        sb.append(checkSum);
        return sb.toString();
    }

    public Integer getRepeatingBlockSize() {
        return this.size() - getRepeatingBlockStartIndex();
    }

    // By convention:  0=Header, 1=NonRepeating, 2-N=Repeating
    public Integer getRepeatingBlockStartIndex () {
        return 2;
    }

    public Integer getNewRepeatingBlockIndex() {
        if (this.size() <= getRepeatingBlockStartIndex()) return getRepeatingBlockStartIndex();
        return this.size();
    }

    public static FIXMessage fromWire(String messageString)
    {
        return FIXMessage.factory(messageString, SOH, true);
    }

    /* Expects the incoming message string as pairs of "<field>=<value>" with
     *  delimiter separating the field=value pairs (e.g. usually comma-delimited OR SOH-delimited)
     */
    private static FIXMessage factory(String wireBytesAsString, String delimiter,
                                      Boolean recalculateValues) {
        FIXMessage message = new FIXMessage();
        Integer index = 0;
        Integer bodyIndex = MsgBlocks.NONREPEATING.getCode();

        for (String rawPair : wireBytesAsString.split(delimiter)) {
            String[] pair = rawPair.split("=", 2);
            if (pair.length != 2) {
                throw new IllegalStateException(String.format("FIXMessage.factory(): bad pair %s in message %s", rawPair, wireBytesAsString));
            }
            Tag tag = Tag.fromCode(Integer.parseInt(pair[0]));
            String data = pair[1];

            if (isHeaderBlock(tag))
                // First block
                index = 0;
            else {
                // Second block; a tag that is already there starts a repeat in a new block
                if (message.size() > bodyIndex && message.get(bodyIndex).containsKey(tag))
                    bodyIndex = message.getNewRepeatingBlockIndex();
                index = bodyIndex;
            }
            message = message.putM(index, tag, data, recalculateValues);
        }

        return message;
    }

    // Body length is the byte count of the fields after BodyLength, checksum excluded
    private Integer calculateFIXBodyLength()
    {
        return this.getWireBytesWithoutHeaderAndChecksumTag().length;
    }

    // Checksum is the byte sum of the whole wire message without the checksum field
    private Integer calculateFIXChecksum()
    {
        byte[] wireMessageBytes = this.getWireBytesWithoutChecksumTag();

        int checksum = 0;
        for (byte b : wireMessageBytes) {
            checksum += b & 0xFF;
        }

        // % 256 for the validation
        checksum = checksum % 256;
        return checksum;
    }

    // BeginString, BodyLength and the checksum field are not counted in the body length
    private byte[] getWireBytesWithoutHeaderAndChecksumTag() {
        return this.toWire(true, true).getBytes(ISO_8859_1);
    }

    private byte[] getWireBytesWithoutChecksumTag() {
        return this.toWire(false, true).getBytes(ISO_8859_1);
    }

    private static Boolean isHeaderBlock(Tag tag) {
        return (
                (tag.equals(Tag.BEGINSTRING) ||
                        tag.equals(Tag.BODYLENGTH) ||
                        tag.equals(Tag.MSGTYPE) ||
                        tag.equals(Tag.MSGSEQNO) ||
                        tag.equals(Tag.SENDERCOMPID) ||
                        tag.equals(Tag.SENDINGTIME) ||
                        tag.equals(Tag.TARGETCOMPID) ||
                        tag.equals(Tag.CHECKSUM)));
    }
}
