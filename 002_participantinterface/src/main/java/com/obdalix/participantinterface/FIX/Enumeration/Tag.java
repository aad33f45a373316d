package com.obdalix.participantinterface.FIX.Enumeration;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * FIX tags. They are declared in the order they are written: the messages keep their fields in a
 * TreeMap, which orders them by declaration. The header tags come first and CheckSum last.
 */
public enum Tag {
    BEGINSTRING(8),
    BODYLENGTH(9),
    MSGTYPE(35),
    MSGSEQNO(34),
    SENDERCOMPID(49),
    SENDINGTIME(52),
    TARGETCOMPID(56),
    ACCOUNT(1),
    CLORDID(11),
    CURRENCY(15),
    EXECID(17),
    SECURITYIDSOURCE(22),
    LASTPX(31),
    LASTQTY(32),
    ORDERID(37),
    ORDSTATUS(39),
    ORDTYPE(40),
    SIDE(54),
    SYMBOL(55),
    TEXT(58),
    TIMEINFORCE(59),
    TRANSACTTIME(60),
    SETTLTYPE(63),
    SETTLDATE(64),
    EXECTYPE(150),
    CHECKSUM(10);

    private final static Map<Integer, Tag> lookup = new HashMap<>();

    static {
        for (Tag value : EnumSet.allOf(Tag.class)) {
            lookup.put(value.getCode(), value);
        }
    }

    public static Tag fromCode(Integer code) {
        return lookup.get(code);
    }

    private Integer code;

    Tag(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code.toString();
    }

    public String toString(Boolean includeName) {
        if (includeName) {
            return toString() + "_" + name();
        }
        return toString();
    }
}
