package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * A router that can be driven step by step, one settled vertex at a time.
 */
public interface GradualRouter extends MultiPathRouter {

	/** Prepares a traversal and expands the source; follow with expandNext(). */
	public void init(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

	/** @return the cost of the vertex settled last */
	public double getExpansion();

	/** @return vertex id -> queue position while open, settled edge idx | sign bit once settled */
	public int[] getWgb();

	/** Settles the next vertex. @return its id, 0 if nothing is left */
	public int expandNext();

	/** @return the cost of a queued vertex (getWgb() > 0) so far */
	public double getQueuedCost(int vertexId);

	/** @return the edge idx a queued vertex (getWgb() > 0) is reached by so far */
	public int getQueuedEdgeIdx(int vertexId);
}
