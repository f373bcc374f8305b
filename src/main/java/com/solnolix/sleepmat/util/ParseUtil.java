/*
 * Converts between hex text, character codes, byte arrays and 0/1 strings, partly by hand and
 * partly through Apache Commons Codec.
 */
package com.solnolix.sleepmat.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.BinaryCodec;
import org.apache.commons.codec.binary.Hex;

public class ParseUtil {


    public static String getStringFromAscii(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 2) {
            // Each two hex characters become one character code, and code 3 is skipped, so 4103
            // gives A.
            int a = Integer.parseInt(s.substring(i, i + 2), 16);
            if (a != 3) // Remove unwanted character code
                sb.append((char) a);
        }
        return sb.toString();
    }

    public static String longToHex(long num) {
        return Long.toHexString(num);
    }


    public static String intToHex(int num) {
        String s = Integer.toHexString(num);
        // Pads only 0 to 15 to two digits: 10 gives 0a, 300 gives 12c, and negatives give eight
        // digits.
        if (s.length() == 1 && num < 16 && num >= 0) {
            s = "0" + s;
        }
        return s;
    }

    public static String intToHex1B(int num) {
        String s = Integer.toHexString(num);
        if (s.length() == 1 && num < 16 && num >= 0) {
            s = "0" + s;
        }
        // Keeps only the last two digits, so 300 gives 2c and -1 gives ff.
        return s.substring(s.length() - 2, s.length());
    }

    public static String longTohexToAsciiString(long num, int size) {
        String str = getAsciiFromString(longToHex(num).toLowerCase());
        // Each hex digit of num becomes its two-digit character code, then the result is
        // left-padded to size and each pair of spaces becomes 30, the code of '0'. For example, 10
        // with size 4 goes a, then 61, then 3061.
        return String.format("%" + size + "s", str).replace("  ", "30");
    }

    public static String intTohexToAsciiString(int num, int size) {
        String str = getAsciiFromString(intToHex(num));
        // Here each single space becomes 0: 10 gives 0a, then 3061, and with size 6 the padded
        // form becomes 003061.
        return String.format("%" + size + "s", str).replace(" ", "0");
    }

    public static String getAsciiFromString(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 16) {
                result += "0" + Integer.toHexString((char) c);
            } else {
                result += Integer.toHexString((char) c);
            }
        }
        return result;
    }

    public static byte[] hexToByteArray(String data) throws DecoderException {
        return Hex.decodeHex(data.toCharArray());
    }

    public static String byteArrayToHex(byte[] bin) {
        return new String(Hex.encodeHex(bin));
    }

    public static byte[] binaryToByteArray(String data) {

        return BinaryCodec.fromAscii(data.toCharArray());

    }

    public static String byteArrayToBinary(byte[] bin) {
        char[] rtn = BinaryCodec.toAsciiChars(bin);
        return new String(rtn);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Adds the high digit shifted four bits to the low digit, so 1f gives 31; the length
            // must be even or charAt runs past the end.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
