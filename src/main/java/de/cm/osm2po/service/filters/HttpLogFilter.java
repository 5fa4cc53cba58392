/*
 * Writes one debug log entry per request with the client IP, a timestamp, the method, the URI and
 * every request header. preHandle always returns false, so handling of the request goes on
 * unchanged.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;

import java.util.List;
import java.util.Map;

public class HttpLogFilter implements ServiceFilter {

	
	private Log log;

	
	public void init(Config config, int index) {
		log = config.getLog();
	}
	
	
	public void shutDown() {
		// No-op for this Filter
	}


	public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
		// NOP
	}


	public boolean preHandle(ServiceRequest sr) throws Exception {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append('[').append(sr.ip).append("] ").append(Utils.TS());
		sb.append('\n').append(sr.htx.getRequestMethod());
		sb.append(' ').append(sr.htx.getRequestURI());
		// Each header appears once as key=[v1, v2], because its value list is printed with
		// toString.
		for (Map.Entry<String, List<String>> headers : sr.htx.getRequestHeaders().entrySet()) {
			final String hkey = headers.getKey();
			final String hval = headers.getValue().toString();
			sb.append('\n').append(hkey).append("=").append(hval);
		}
		log.debug(sb.toString());
		return false;
	}
}
