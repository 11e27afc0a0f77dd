/*
 * Turns bytes into Base32 text, five bits to a character.
 */
package sb.util;

/**
 * Base32 text of binary data (RFC 4648 alphabet, no padding).
 */
public class Base32 {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    private Base32() {
    }

    public static String encode(byte[] data) {
        // Each character carries five bits, so n bytes need ceil(8n/5) characters: one byte gives
        // (8+4)/5 = 2.
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer >> (bits - 5)) & 31]);
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right: 0xFF gives index 31, then (0xFF << 2)
        // & 31 = 28.
        if (bits > 0) {
            sb.append(ALPHABET[(buffer << (5 - bits)) & 31]);
        }
        return sb.toString();
    }
}
