package de.cm.osm2po.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesOneLineAndDecodesStandardBase64() {
		byte[] bytes = new byte[120];
		for (int i = 0; i < bytes.length; ++i) bytes[i] = (byte) (i * 7);
		String s = Base64.encodeMime(bytes);
		assertFalse(s.contains("\n") || s.contains("\r"));
		assertArrayEquals(bytes, Base64.decode(s));
		assertArrayEquals(new byte[]{(byte) 0xFB, (byte) 0xFF}, Base64.decode("+/8="));
	}

}
