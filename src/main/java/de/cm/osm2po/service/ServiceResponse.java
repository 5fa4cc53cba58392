/*
 * Result of a handler: HTTP status, MIME type and raw body bytes, set once in the constructor.
 */
package de.cm.osm2po.service;

public class ServiceResponse {

	public final int httpCode;
	public final String mimeType;
	public final byte[] responseBody;

	public ServiceResponse(int httpCode, String mimeType, byte[] responseBody) {
		this.httpCode = httpCode;
		this.mimeType = mimeType;
		this.responseBody = responseBody;
	}
}
