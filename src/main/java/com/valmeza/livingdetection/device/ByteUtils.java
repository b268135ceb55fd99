/*
 * Turns bytes into lower-case hex text.
 */
package com.valmeza.livingdetection.device;

public class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex text, two digits a byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, masked after the shift so that negative bytes still index 0 to
            // 15: byte 0xA5 gives "a5".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
