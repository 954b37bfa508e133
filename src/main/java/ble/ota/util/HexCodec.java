/*
 * Converts bytes to uppercase hex text and back, and spaces hex into byte pairs for display.
 */
package ble.ota.util;

public class HexCodec {

    /** "01ABCD" for the bytes 01 AB CD. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so (byte) -1 gives "FF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The bytes of hex digits; spaces are skipped, so "01 AB CD" gives the same as "01ABCD". */
    public static byte[] hexToBytes(String hex) {
        String digits = hex.replace(" ", "");
        // An odd digit count drops the last digit: "ABC" gives one byte, 0xAB.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt also takes lowercase digits; the cast keeps the low eight bits, so "FF"
            // becomes -1.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** "01 AB CD" for "01ABCD". */
    public static String formatHex(String hex) {
        return hex.replaceAll("(..)(?!$)", "$1 ");
    }
}
