/*
 * Lets each client IP have at most one request in flight per configured endpoint. preHandle
 * reserves the key IP$cmd in a shared set and records it on the exchange. postHandle reads that
 * attribute and releases the key, so only requests that made a reservation release one.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.HashSet;
import java.util.Set;

public class OncePerIpFilter implements ServiceFilter {
		
	private static final char ENDPOINT_SEP = '$';
	
	private static final String HTX_ATTR = "HTX_ONCE_PER_IP_KEY";

	
	private Set<String> endpointSet;
	
	private Set<String> activeEndpointSet;

	private Log log;
	
	
	public void init(Config config, int index) {
		log = config.getLog();
		if (null == log) {
			log = Log.stderr();
		}
		final String prefix = "service.filter." + index + ".";
		activeEndpointSet = new HashSet<String>();
		endpointSet = new HashSet<String>();
		String endpointsCsv = config.getProperty(prefix + "endpoints");
		if (endpointsCsv != null) {
			// Entries are trimmed, so "a, b" gives {a, b}. Without the property the set is empty
			// and every request passes.
			for (String endpoint : endpointsCsv.split(",")) {
				endpointSet.add(endpoint.trim());
			}
		}
	}
	
	
	public void shutDown() {
		endpointSet.clear();
		activeEndpointSet.clear();
	}
	
	
	public boolean preHandle(ServiceRequest sr) throws Exception {
		if (endpointSet.contains(sr.cmd)) {
			// Checking and adding under one lock stops two simultaneous requests from both finding
			// the key free. The request that loses gets ERR_TOO_MANY_HEAVY_REQUESTS, which is HTTP
			// 509.
			synchronized (activeEndpointSet) {
				final String key = sr.ip + ENDPOINT_SEP + sr.cmd;
				if (activeEndpointSet.contains(key)) {
					log.warn("OIP [" + key + "] denied: " + sr.htx.getRequestURI());
					throw new ServiceException(ErrorEnum.ERR_TOO_MANY_HEAVY_REQUESTS);
				}
				activeEndpointSet.add(key);
				sr.htx.setAttribute(HTX_ATTR, key);
			}
		}
		return false;
	}
	
	
	public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
		String key = (String) req.htx.getAttribute(HTX_ATTR);
		if (key != null) {
			synchronized (activeEndpointSet) {
				activeEndpointSet.remove(key);
			}
		}
	}
}
