package com.braterix.remote.airconditioner.comm;

import java.nio.charset.StandardCharsets;

/**
 * Despite the names, frames carry plain text: each character is one byte (ISO-8859-1).
 */
public class HexCodec {
    public static byte[] fromHex(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String toHex(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }
}
