/*
 * Converts byte arrays to strings over 32 symbols and back, packing bits least-significant first:
 * encode emits five bits per character, and decode rebuilds eight-bit bytes from those characters.
 */
package de.cm.osm2po.misc;

import java.util.Arrays;

/**
 * Base-32 style encoding using the letters A-Z and the digits 1-6.
 */
public class Code32 {

    private Code32() {
    }

    private static final char[] ENC = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', '1', '2', '3', '4', '5', '6'};

    /**
     * Reverse of ENC, indexed by character code; characters absent from ENC decode as 0.
     */
    private static byte[] DEC = new byte[256];

    static {
        for (byte i = 0; i < ENC.length; i++) {
            DEC[ENC[i]] = i;
        }
    }

    public static String encode(byte[] bytes) {

        char[] buf = new char[bytes.length * 2]; // because 8/5 is less than 2 ;-)

        int n = 0;
        int ibuf = 0;
        int ibufSize = 0;

        for (int i = 0; i < bytes.length; i++) {

            int ibyte = bytes[i] & 255;

            // The new byte sits above the leftover bits; for example, the single byte 255 yields
            // 31 as '6', then 7 as 'H', giving "6H".
            ibyte <<= ibufSize;
            ibuf |= ibyte;
            ibufSize += 8;

            while (ibufSize >= 5) {
                int x = ibuf & 31;
                buf[n++] = ENC[x];
                ibuf >>>= 5;
                ibufSize -= 5;
            }
        }
        // Flushes the final fewer-than-five bits as one character, with the high bits zero.
        if (ibufSize != 0) {
            buf[n++] = ENC[ibuf];
        }

        return String.valueOf(buf, 0, n);
    }

    public static byte[] decode(String s) {

        byte[] buf = new byte[s.length()];

        int n = 0;
        int ibuf = 0;
        int ibufSize = 0;

        for (int i = 0; i < s.length(); i++) {

            int ibyte = DEC[s.charAt(i)];
            ibyte <<= ibufSize;
            ibuf |= ibyte;
            ibufSize += 5;

            // Trailing bits under eight are dropped, so the padding from encode adds no extra
            // byte.
            while (ibufSize >= 8) {
                buf[n++] = (byte) ibuf;
                ibuf >>>= 8;
                ibufSize -= 8;
            }
        }

        return Arrays.copyOf(buf, n);
    }
}
