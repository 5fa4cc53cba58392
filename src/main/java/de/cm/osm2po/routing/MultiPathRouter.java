/*
 * Declares cost-bounded traversal from a source to a target vertex id over a Graph or
 * OverlayGraph, plus path and visit queries.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

public interface MultiPathRouter extends SingleTargetRouter {

	public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

	public void traverse(OverlayGraph graph, int sourceId, int targetId, float maxCost, Properties params);
	
	/**
	 * Takes its own target id, separate from the one passed to traverse.
	 */
	public int[] makePath(int toTargetId);
	
	public boolean isVisited(int vertexId);
}
