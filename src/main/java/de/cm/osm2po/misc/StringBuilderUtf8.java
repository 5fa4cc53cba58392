/*
 * Accumulates text directly as UTF-8 bytes in a growable array, encoding each char by hand, and
 * can escape chars for JSON string literals; toJson wraps a whole string in quotes.
 */
package de.cm.osm2po.misc;

import java.util.Arrays;

public class StringBuilderUtf8 {
	
	private static final byte[] JSON_NULL_BYTES = "null".getBytes();

	private byte[] bytes;
	private int len;
	
	public StringBuilderUtf8 () {
		this (1024);
	}
	
	public StringBuilderUtf8 (int initialCapacity) {
		this.bytes = new byte[initialCapacity];
	}
	
	/**
	 * Trims the buffer to len and returns the internal array itself, which then also serves as the
	 * buffer for later appends.
	 */
	public final byte[] getBytes () {
		if (bytes.length != len) {
			bytes = Arrays.copyOf (bytes, len);
		}
		return bytes;
	}
	
	public final void reset () {
		len = 0;
	}
	
	public final StringBuilderUtf8 append (byte b) {
		if (bytes.length == len) {
			// Doubling with a floor of 16 also copes with an initial capacity of 0.
			bytes = Arrays.copyOf (bytes, Math.max (len * 2, 16));
		}
		bytes[len++] = b;
		return this;
	}
	
	public final StringBuilderUtf8 appendJson (char c, boolean uCoded) {
		switch (c) {
			case '\"' : append ((byte)'\\').append((byte)'\"');	break;
			case '\\' : append ((byte)'\\').append((byte)'\\');	break;
			case '\n' : append ((byte)'\\').append((byte)'n');	break;
			case '\r' : append ((byte)'\\').append((byte)'r');	break;
			case '\t' : append ((byte)'\\').append((byte)'t');  break;
			default:
				if (uCoded && c > 127) {
					append ((byte)'\\').append((byte)'u');
					String hex = Integer.toHexString (c);
					int xlen = hex.length();
					for (int x=xlen; x<4; ++x) {
						this.append('0');
					}
					for (int x=0; x<xlen; ++x) {
						this.append (hex.charAt (x));
					}
				} else {
					append (c);
				}					
		}
		return this;
	}

	
	public final StringBuilderUtf8 append (char c) {
		
		int ichar = c;
		
		if (ichar <= 0x7f) {
			this.append ((byte)c);
		} 
		
		else {
			// Collects 6-bit groups marked 10xxxxxx, lowest first, puts the lead marker 110, 1110
			// or 11110 on the top group and emits high to low. For 'é' (0xE9) the groups 0x29 and
			// 0x03 become 0xA9 and 0x83; 3 fits beside a two-byte lead, so the top turns into 0xC3
			// and the output is C3 A9.
			int n = 0;
			int[] ibytes = new int[8];
			// one more byte while the top bits do not fit beside the lead marker
			for (; ichar != 0 || (ibytes[n - 1] & 0x3F) > (0x3F >> (n - 1)); ichar >>>= 6) {
				int b = (byte)((ichar & 0x3F) | 0x80);
				ibytes [n++] = b;
			}
			switch (--n) {
			case 3: ibytes[n] |= 0x70; break;
			case 2: ibytes[n] |= 0x60; break;
			case 1: ibytes[n] |= 0x40; break;
			}
			for (; n >= 0; n--) {
				append ((byte) ibytes[n]);
			}
		}
		
		return this;
	}
	
	public final StringBuilderUtf8 append (String s) {
		int len = null == s ? 0 : s.length();
		for (int i=0; i<len; ++i) {
			append (s.charAt(i));
		}
		return this;
	}
	
	public final StringBuilderUtf8 appendJson (String s, boolean uCoded) {
		int n = null == s ? 0 : s.length();
		for (int i=0; i<n; ++i) {
			this.appendJson (s.charAt(i), uCoded);
		}
		return this;
	}
	
	public String toString () {
		return new String (getBytes(), Utils.UTF8);
	}
	
	public static byte[] toJson (String s, boolean uCoded) {
		// A null string becomes the JSON literal null, handed out as a fresh copy so the shared
		// constant cannot be altered.
		if (null == s) return Arrays.copyOf (JSON_NULL_BYTES, JSON_NULL_BYTES.length);
		int n = s.length();
		StringBuilderUtf8 sb8 = new StringBuilderUtf8 (n * 2);
		sb8.append ('\"').appendJson(s, uCoded).append('\"');
		return Arrays.copyOf (sb8.bytes, sb8.len);
	}
	
}
