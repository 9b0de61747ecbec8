/*
 * Turns bytes into lowercase hex text, two characters per byte.
 */
package com.iflytek.elpmobile.apm.udid.util;

public class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 每字节两位小写16进制
     */
    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension, so byte -1 becomes "ff" rather than
            // indexing out of range.
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
