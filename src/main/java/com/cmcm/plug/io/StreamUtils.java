/*
 * Copies an input stream into an output stream until end of stream and counts the bytes;
 * copyStream supplies a fresh 4096-byte buffer, copyAsInt narrows the count to an int, and
 * readBytes gathers a whole stream into a byte array.
 */
package com.cmcm.plug.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static long copy(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
        long size = 0L;
        while (true) {
            // read may return fewer bytes than the buffer holds, so only readSize bytes are
            // written and counted.
            int readSize = inputStream.read(buffer);
            if (-1 == readSize) {
                break;
            }
            outputStream.write(buffer, 0, readSize);
            size += readSize;
        }
        return size;
    }

    public static int copyAsInt(InputStream inputStream, OutputStream outputStream) throws IOException {
        long size = copyStream(inputStream, outputStream);
        // The copy has already finished here; a total above Integer.MAX_VALUE comes back as -1
        // rather than being cut down by the cast.
        if (size > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) size;
    }

    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copy(inputStream, outputStream, new byte[4096]);
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The count is ignored because the bytes come from the ByteArrayOutputStream, so an
        // overflow -1 does not change the result.
        copyAsInt(inputStream, outputStream);
        return outputStream.toByteArray();
    }

}
