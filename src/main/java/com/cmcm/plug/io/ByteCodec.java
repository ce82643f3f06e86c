package com.cmcm.plug.io;

import java.nio.charset.StandardCharsets;

/**
 * Turns key text into key bytes. The text is used as written: nothing is decoded.
 */
public class ByteCodec {

    public static String fromText(String text) {
        return text;
    }

    public static byte[] toBytes(String text) {
        // Characters outside ASCII become '?' bytes, so key text must be plain ASCII.
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
