package com.obdalix.participantinterface.transport;

import com.obdalix.participantinterface.FIX.Enumeration.MsgBlocks;
import com.obdalix.participantinterface.FIX.Enumeration.MsgType;
import com.obdalix.participantinterface.FIX.Enumeration.Tag;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FixMessage extends ArrayList<TreeMap<Tag, String>> {
    private static final long serialVersionUID = 1L;
    
    private static final Charset latin1Charset = Charset.forName("ISO-8859-1");
    private static final byte delimiterLength = 1;
    // FIX field separator (SOH)
    public static final String fieldDelimiter = String.format("%c", '\u0001');
    
    public FixMessage() {
        super();
    }
    
    public FixMessage(MsgType msgType, String senderCompId, String targetCompId) {
        super();
        this.setField(MsgBlocks.HEADER.getCode(), Tag.BEGINSTRING, "FIX.4.4").setField(MsgBlocks.HEADER.getCode(), Tag.BODYLENGTH, "0")
                .setField(MsgBlocks.HEADER.getCode(), Tag.MSGTYPE, msgType.getCode())
                .setField(MsgBlocks.HEADER.getCode(), Tag.MSGSEQNO, "0").setField(MsgBlocks.HEADER.getCode(), Tag.SENDERCOMPID, senderCompId).setField(
                        MsgBlocks.HEADER.getCode(), Tag.SENDINGTIME, DateTimeUtils.formatDateTime(TimestampFormat.timestampPattern, DateTimeUtils.now()))
                .setField(MsgBlocks.HEADER.getCode(), Tag.TARGETCOMPID, targetCompId);
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, Integer value) {
        return setField(blockNum, tag, value.toString());
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, int value) {
        return setField(blockNum, tag, Integer.toString(value));
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, float value) {
        return setField(blockNum, tag, String.format("%f", value));
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, Boolean value) {
        return setField(blockNum, tag, (value) ? "Y" : "N");
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, BigDecimal value) {
        return setField(blockNum, tag, value.toString());
    }
    
    public FixMessage setField(Integer blockNum, Tag tag, String value) {
        return setField(blockNum, tag, value, true);
    }
    
    private FixMessage setField(Integer blockNum, Tag tag, String value, Boolean isHeaderBlkUpdate) {
        if (size() - 1 < blockNum) {
            add(blockNum, new TreeMap<Tag, String>());
            if (blockNum == MsgBlocks.HEADER.getCode()) {
                add(MsgBlocks.NONREPEATING.getCode(), new TreeMap<Tag, String>());
            }
        }
        
        get(blockNum).put(tag, value);
        
        if (isHeaderBlkUpdate) {
            get(MsgBlocks.HEADER.getCode()).put(Tag.BODYLENGTH, String.format("%d", bodyLength()));
            get(MsgBlocks.HEADER.getCode()).put(Tag.CHECKSUM, String.format("%03d", checksum()));
        }
        return this;
    }
    
    @Override
    public String toString() {
        return toDisplayString(true);
    }
    
    private String toDisplayString(Boolean numericTags) {
        return joinPairs(",", numericTags);
    }
    
    private String joinPairs(String delimiter, Boolean numericTags) {
        
        StringBuilder sb = new StringBuilder();
        int index = 0;
        // The delimiter goes between all fields of all blocks, so the count is over every block
        int setSize = this.stream().mapToInt(TreeMap::size).sum();
        
        for (TreeMap<Tag, String> element : this) {
            Set<Map.Entry<Tag, String>> set = element.entrySet();
            
            for (Map.Entry<Tag, String> entry : set) {
                sb.append(String.format("%s=%s", entry.getKey().toString(numericTags), entry.getValue()));
                if (++index < setSize) {
                    sb.append(delimiter);
                }
            }
        }
        return sb.toString();
    }
    
    public String toFixString() {
        return buildFixString(false, false);
    }
    
    private String buildFixString(Boolean isLenCalc, Boolean isChecksumCalc) {
        StringBuilder fixString = new StringBuilder();
        String delimiter = fieldDelimiter;
        String checkSumString = "";
        for (TreeMap<Tag, String> blocks : this) {
            for (Map.Entry<Tag, String> entry : blocks.entrySet()) {
                
                if (entry.getKey() == Tag.CHECKSUM) {
                    if (!isChecksumCalc)
                        checkSumString = String.format("%s=%s", entry.getKey().getCode(), entry.getValue());
                } else {
                    if (isStandardTag(entry.getKey())) {
                        // BodyLength counts the header fields after BeginString and BodyLength
                        if (!isLenCalc || (entry.getKey() != Tag.BEGINSTRING && entry.getKey() != Tag.BODYLENGTH)) {
                            fixString.append(String.format("%s=%s", entry.getKey().getCode(), entry.getValue()));
                            fixString.append(delimiter);
                        }
                    } else {
                        fixString.append(String.format("%s=%s", entry.getKey().getCode(), entry.getValue()));
                        fixString.append(delimiter);
                    }
                }
            }
        }
        // CheckSum ends with the delimiter too, so messages written one after another stay apart.
        fixString.append(checkSumString.isEmpty() ? "" : checkSumString + delimiter);
        return fixString.toString();
    }
    
    public Integer countBodyBlocks() {
        return this.size() - headerBlockCount();
    }
    
    public Integer headerBlockCount() {
        return 2;
    }
    
    public Integer blockCount() {
        if (size() <= headerBlockCount())
            return headerBlockCount();
        return size();
    }

    public static FixMessage fromString(String fixMessageString) {
        return parseFix(fixMessageString, fieldDelimiter, true);
    }
    
    private static FixMessage parseFix(String fixMessageString, String delimiter, Boolean isHeaderBlkUpdate) {
        FixMessage fixMessage = new FixMessage();
        Integer blockNum = 0;
        Integer bodyBlockNum = MsgBlocks.NONREPEATING.getCode();
        String pairDelimiter = "=";
        String[] fields = fixMessageString.split(delimiter);
        for (String field : fields) {
            String[] pair = field.split(pairDelimiter, 2);
            if (pair.length != 2)
                throw new IllegalStateException(String.format("FIXMessage.factory(): bad pair %s in message %s", field, fixMessageString));
            Tag fieldTag = Tag.fromCode(Integer.parseInt(pair[0]));
            String value = pair[1];
            // A body tag that is already in its block starts a repeat in a new block
            if (!isStandardTag(fieldTag) && fixMessage.size() > bodyBlockNum && fixMessage.get(bodyBlockNum).containsKey(fieldTag))
                bodyBlockNum = fixMessage.blockCount();
            blockNum = (isStandardTag(fieldTag)) ? 0 : bodyBlockNum;
            fixMessage = fixMessage.setField(blockNum, fieldTag, value, isHeaderBlkUpdate);
        }
        return fixMessage;
    }
    
    private Integer bodyLength() {
        return bytesWithLength().length;
    }
    
    private Integer checksum() {
        byte[] bytes = bytesForChecksum();
        Integer sum = 0;
        for (byte b : bytes) {
            sum = sum + (b & 0xFF);
        }
        return sum % 256;
    }
    
    private byte[] bytesWithLength() {
        return buildFixString(true, true).getBytes(latin1Charset);
    }
    
    private byte[] bytesForChecksum() {
        return buildFixString(false, true).getBytes(latin1Charset);
    }
    
    private static Boolean isStandardTag(Tag fieldTag) {
        if (fieldTag.equals(Tag.BEGINSTRING) || fieldTag.equals(Tag.BODYLENGTH) || fieldTag.equals(Tag.MSGTYPE) || fieldTag.equals(Tag.MSGSEQNO)
                || fieldTag.equals(Tag.SENDERCOMPID) || fieldTag.equals(Tag.SENDINGTIME) || fieldTag.equals(Tag.TARGETCOMPID)
                || fieldTag.equals(Tag.CHECKSUM)) {
            return true;
        }
        return false;
    }
}
