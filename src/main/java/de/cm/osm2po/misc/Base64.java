package de.cm.osm2po.misc;

/**
 * Base64 with the standard alphabet and padding.
 */
public class Base64 {

	private Base64 () { }

	/**
	 * @return the encoded bytes in one line, without line breaks.
	 */
	public static String encodeMime (byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode (String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

}
