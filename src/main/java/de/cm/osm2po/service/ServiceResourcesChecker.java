/*
 * Contract where checkResources may throw to refuse work and resourcesReleased reports release.
 */
package de.cm.osm2po.service;

public interface ServiceResourcesChecker {

	void checkResources() throws Exception;

	void resourcesReleased();
}
