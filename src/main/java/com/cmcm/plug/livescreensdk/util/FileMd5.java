/*
 * Computes a file's MD5 as lowercase hex: md5Of streams the file through a digest and hands the
 * bytes to toHex, which can also be called on its own.
 */
package com.cmcm.plug.livescreensdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileMd5 {

    /**
     * Returns null for a path that is not a regular file and for any failure while opening or
     * reading, so callers must treat null as unknown.
     */
    public static String md5Of(File file) {
        String value = null;
        if (file.isFile()) {
            MessageDigest digest = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(file)) {
                    while ((len = in.read(buffer, 0, 1024)) != -1) {
                        digest.update(buffer, 0, len);
                    }
                }
                value = toHex(digest.digest());
            } catch (Exception e) {
            }
        }
        return value;
    }

    public static String toHex(byte[] data) {
        if (data == null)
            return null;

        final String digits = "0123456789abcdef";
        final int nLen = data.length;
        final StringBuilder sb = new StringBuilder(nLen * 2);
        // Each byte becomes two chars, high nibble first. The masks undo sign extension: byte 0xA5
        // (int -91) gives 0xA0 >>> 4 = 10, which is 'a', then 5, which is '5'.
        for (int i = 0; i < nLen; ++i) {
            sb.append(digits.charAt((data[i] & 0xF0) >>> 4));
            sb.append(digits.charAt(data[i] & 0x0F));
        }
        return sb.toString();
    }
}
