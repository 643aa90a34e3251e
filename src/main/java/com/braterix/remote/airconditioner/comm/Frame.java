package com.braterix.remote.airconditioner.comm;

/**
 * Decoded response holding a type char, a text payload and a two-letter code. The end-of-stream
 * frame has type '0' and an empty payload and code.
 */
public class Frame {
    private String code;
    private String payload;
    private char type;

    public Frame(char type, String payload, String code) {
        this.payload = payload;
        this.type = type;
        this.code = code;
    }

    public char getType() {
        return this.type;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getCode() {
        return this.code;
    }
}
