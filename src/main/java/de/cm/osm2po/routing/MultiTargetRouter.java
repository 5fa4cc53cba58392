/*
 * Extends MultiPathRouter with traversal toward several target vertex ids at once, plus per-target
 * and maximum cost queries.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

public interface MultiTargetRouter extends MultiPathRouter {
	/**
	 * Takes an array of target ids where the inherited overloads take a single one.
	 */
	public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCostKm, Properties params);
	public void traverse(OverlayGraph graph, int sourceId, int[] targetIds, float maxCostKm, Properties params);
	
	public float getCost(int targetId);
	public float getMaxCost();
}
