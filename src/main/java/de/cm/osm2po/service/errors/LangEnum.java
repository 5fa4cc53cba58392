/*
 * Supported message languages, each keyed by a short code.
 */
package de.cm.osm2po.service.errors;

public enum LangEnum {

	Default("en"), English("en"), German("de");
	
	
	private String lang;
	
	private LangEnum(String lang) {
		this.lang = lang;
	}
	
	
	/**
	 * Returns the first constant whose code matches, so "en" yields Default; an unknown or null
	 * code also gives Default.
	 */
	public static LangEnum findByCode(String lang) {
		for (LangEnum langEnum : values()) {
			if (langEnum.lang.equals(lang)) {
				return langEnum;
			}
		}
		return Default;
	}
	

	public String getLang() {
		return lang;
	}
	
	
	public String toString() {
		return getLang();
	}
}
