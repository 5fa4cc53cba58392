package de.cm.osm2po.service;

import de.cm.osm2po.Config;

/**
 * Filter around each service request, loaded by class name from
 * <code>service.filter.&lt;index&gt;.class</code>.
 */
public interface ServiceFilter {

	/** Reads its settings from <code>service.filter.&lt;index&gt;.*</code>. */
	void init(Config config, int index);

	void shutDown();

	/** @return true if the request has already been answered. */
	boolean preHandle(ServiceRequest sr) throws Exception;

	/** Called after each request, resp is null if none was created. */
	void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent);
}
