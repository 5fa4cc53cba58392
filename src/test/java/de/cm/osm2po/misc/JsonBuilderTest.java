package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class JsonBuilderTest {

	@Test
	public void quotesAndEscapes() {
		assertEquals("\"a\\\"b\\\\c\\n\\u0001\"", JsonBuilder.toJsonQuoted("a\"b\\c\n\u0001"));
		assertEquals("\"\"", JsonBuilder.toJsonQuoted(null));
	}

	@Test
	public void utf8BuilderEncodesEachCharacterAsUtf8() throws Exception {
		// two, three (0x800-0xfff and above) bytes
		String s = "\u00e9\u0800\u0915\u0fff\u20ac";
		assertEquals("\"" + s + "\"", new String(StringBuilderUtf8.toJson(s, false), "UTF-8"));
	}

	@Test
	public void buildsObjectsAndLiterals() {
		Properties style = new Properties();
		style.setProperty("color", "red");
		assertEquals("{\"color\":\"red\"}", JsonBuilder.build(style));
		assertEquals("1.5", JsonBuilder.build(1.5));
		assertEquals("true", JsonBuilder.build(Boolean.TRUE));
		assertEquals("{\"text\":\"say \\\"hi\\\"\"}", JsonBuilder.build("say \"hi\"", "text"));
	}

}
