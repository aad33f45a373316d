/*
 * Maps FIX message types to their tag 35 code; ExecutionReport "8" is the only one.
 */
package com.obdalix.participantinterface.FIX.Enumeration;

/**
 * FIX message types (tag 35).
 */
public enum MsgType {
    /** ExecutionReport */
    TRADE("8");

    private String code;

    MsgType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
