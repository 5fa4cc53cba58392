/*
 * Holds one request's command, parameters and HTTP exchange, and at construction stamps it with a
 * numeric id from a synchronized static counter and with the client address, taken from the
 * x-forwarded-for header when present.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Properties;

public final class ServiceRequest {

	/** uid is the unique request id. */
	public final long uid;
	public final String cmd;
	public final Properties params;
	public final HttpExchange htx;
	public final String ip;

	/** Construct request. */
	public ServiceRequest(String cmd, Properties params, HttpExchange htx) {
		this.cmd = cmd;
		this.params = params;
		this.htx = htx;
		uid = createUID();
		ip = resolveIp(htx);
	}

	/**
	 * A short, so after 32767 increments it wraps to negative values.
	 */
	private static short UIDCOUNTER = 0;

	/** Create unique id for a request. */
	private static synchronized long createUID() {
		long D2000 = 60907590000000L;
		return (System.currentTimeMillis() - D2000) + UIDCOUNTER++;
	}

	private static String resolveIp(HttpExchange htx) {
		String ip = Osm2poService.getHeaderValue(htx.getRequestHeaders(), "x-forwarded-for");
		if (null == ip) {
			// Falls back to the socket peer address when the header is absent.
			ip = htx.getRemoteAddress().getAddress().getHostAddress();
		}
		return ip;
	}
}
