/*
 * Converts between bytes and lowercase hex text; hexToBytes takes pre-split two-digit pieces
 * rather than one string.
 */
package com.ixreno.support.util;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteToHex(byte b) {
        // Masking after the shift drops the sign extension, so byte -16 gives f0.
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(byteToHex(b));
        return sb.toString();
    }

    // 每个元素为两位十六进制
    public static byte[] hexToBytes(String[] hex) {
        byte[] bytes = new byte[hex.length];
        // Parses base 16 and then narrows, so ff becomes -1; a piece that is not hex throws
        // NumberFormatException.
        for (int i = 0; i < hex.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        return bytes;
    }
}
