/*
 * Maps each service error to a numeric code and an HTTP status, and builds its text from a
 * properties resource that is loaded once when the enum is initialised. getMessage picks the
 * language-specific entry, falls back to the plain entry and then to an empty string, and fills in
 * placeholders with MessageFormat. ServiceException and the filters read number, HTTP status and
 * message from these constants.
 */
package de.cm.osm2po.service.errors;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public enum ErrorEnum {
	
	OK(0, 200),
	
	ERR_ROUTE_NOT_FOUND(1, 404),
	
	ERR_TSP_NOT_FOUND(2, 404),

	ERR_TOO_FEW_POINTS(3, 400),
	
	ERR_ROUTER_NOT_FOUND(10, 400),
	
	ERR_PARAMETER_INVALID(100, 400),
	
	ERR_SOURCE_TARGET_EQUAL(110, 400),

	ERR_NO_DATA_FOUND(200, 404),
	
	ERR_SOURCE_INVALID(111, 400),

	ERR_TARGET_INVALID(112, 400),
	
	ERR_SOURCE_NOT_FOUND(121, 404),
	
	ERR_TARGET_NOT_FOUND(122, 404),
	
	ERR_CLOSEST_VERTEX_NOT_FOUND(301, 404),
	
	ERR_CLOSEST_OVERLAYNODE_NOT_FOUND(302, 404),
	
	ERR_TOO_MANY_HEAVY_REQUESTS(401, 509),
	
	ERR_OUT_OF_MEMORY(402, 507),
	
	ERR_RATELIMIT_EXCEEDED(403, 429),
	
	ERR_HTTP_METHOD_NOT_ALLLOWED(404, 405),
	
	ERR_UNAUTHORIZED(405, 401),
	
	ERR_ACCOUNT_EXPIRED(406, 423),
	
	ERR_DOWN_MAINTENANCE(407, 503),
	
	ERR_UNEXPECTED_EXCEPTION(900, 500),
	
	ERR_UNEXPECTED_ILLEGAL_ARGUMENT(901, 400),
	
	ERR_UNEXPECTED_NUMBER_FORMAT(902, 400),
	
	ERR_UNEXPECTED_UNSUPPORTED_OPERATION(903, 501),

	ERR_UNEXPECTED_ILLEGAL_STATE(904, 500)
	
	;
	
	
	// Messages keyed by "ERR.<number>" with optional ".<lang>" suffix
	private static Properties messages;
	
	static {
		// The resource is resolved relative to ServiceException's package. If it is absent the
		// table stays empty and every message becomes an empty string, while a read failure aborts
		// class initialisation.
		try {
			messages = new Properties();
			InputStream is = ServiceException.class.getResourceAsStream("errors.i18n");
			if (is != null) {
				messages.load(is);
				is.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	private static String getLocalizedMessage(LangEnum lang, int errNo, Object... args) {
		final String key = "ERR." + errNo;
		if (null == lang) {
			lang = LangEnum.Default;
		}
		// Example: ERR_ROUTE_NOT_FOUND in German looks up "ERR.1.de" and falls back to "ERR.1".
		String m = messages.getProperty(key + "." + lang.getLang());
		if (null == m) {
			m = messages.getProperty(key);
		}
		if (null == m) {
			m = "";
		}
		// A varargs caller that passes no arguments still hands in an empty array, so the text
		// always goes through MessageFormat, where quotes and braces are significant.
		if (args != null) {
			m = MessageFormat.format(m, args);
		}
		return m;
	}
	

	private int number;
	
	private int httpCode;
	
	
	private ErrorEnum(int number, int httpCode) {
		this.number = number;
		this.httpCode = httpCode;
	}
	
	
	public int getNumber() {
		return number;
	}
	
	
	public int getHttpCode() {
		return httpCode;
	}
	
	
	public String getMessage(LangEnum lang, Object... args) {
		return getLocalizedMessage(lang, number, args);
	}
	

	@Override
	public String toString() {
		return getNumber() + ": " + getMessage(null);
	}
}
