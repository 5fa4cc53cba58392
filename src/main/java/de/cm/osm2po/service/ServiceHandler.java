package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

public interface ServiceHandler {

	static final String MIME_TEXT = "text/plain; charset=utf-8";
	static final String MIME_JSON = "application/json; charset=utf-8";

	static final int HTTP_200 = 200;
	static final int HTTP_202 = 202;
	static final int HTTP_404 = 404;
	static final int HTTP_501 = 501;

	/**
	 * Handles a service command.
	 * @param cmd The command name.
	 * @param config The configuration.
	 * @param graph The routing graph.
	 * @param params The request parameters.
	 * @param resc Checker for the available resources.
	 */
	ServiceResponse handle(String cmd, Config config, Graph graph, Properties params, ServiceResourcesChecker resc) throws Exception;
}
