/*
 * Adds a wildcard origin header to every response in preHandle and answers CORS preflight requests
 * itself. init only logs a startup warning, and the other callbacks do nothing.
 */
package de.cm.osm2po.service.filters;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;

/**
 * This filter enables CORS transfer. It sets Access-Control-Allow-Origin to '*'.
 * Requests with HTTP-method 'OPTIONS' are answered directly, echoing the requested
 * headers and method as allowed.
 */
public class CorsFilter implements ServiceFilter {

	
	public void init(Config config, int index) {
		config.getLog().warn(getClass().getSimpleName() + " active!");
	}
	
	
	public void shutDown() {
		// NOP
	}


	public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
		// NOP
	}


	public boolean preHandle(ServiceRequest sr) throws Exception {
		final Headers respH = sr.htx.getResponseHeaders();
		respH.set("Access-Control-Allow-Origin", "*");
		// On the preflight path, the allowed headers and methods are copied only when the browser
		// sent the matching request headers.
		if ("OPTIONS".equals(sr.htx.getRequestMethod())) {
			final Headers reqH = sr.htx.getRequestHeaders();
			String hval = Osm2poService.getHeaderValue(reqH, "Access-Control-Request-Headers");
			if (hval != null) {
				respH.set("Access-Control-Allow-Headers", hval);
			}
			hval = Osm2poService.getHeaderValue(reqH, "Access-Control-Request-Method");
			if (hval != null) {
				respH.set("Access-Control-Allow-Methods", hval);
			}
			// A length of 0 makes HttpExchange use chunked encoding, and closing right away ends
			// the empty body. True is returned only on this path, after the exchange has been
			// closed.
			sr.htx.sendResponseHeaders(200, 0);
			sr.htx.close();
			return true;
		}
		return false;
	}
}
