/*
 * Names the three block slots of a FIX message by list index: header 0, non-repeating body 1 and
 * first repeating group 2. Codes map back to constants through a lookup table filled once when the
 * enum loads.
 */
package com.obdalix.participantinterface.FIX.Enumeration;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MsgBlocks {
    HEADER(0),
    NONREPEATING(1),
    REPEATING(2);

    private final static Map<Integer, MsgBlocks> lookup = new HashMap<>();

    static {
        for (MsgBlocks value : EnumSet.allOf(MsgBlocks.class)) {
            lookup.put(value.getCode(), value);
        }
    }

    /**
     * Non-numeric text throws, and an unknown number returns null.
     */
    public static MsgBlocks fromCode(String code) {
        return lookup.get(Integer.valueOf(code));
    }

    private Integer code;

    MsgBlocks(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code.toString();
    }

    public String toString(Boolean includeCode) {
        if (includeCode) {
            return toString() + "_" + name();
        }
        return toString();
    }
}
