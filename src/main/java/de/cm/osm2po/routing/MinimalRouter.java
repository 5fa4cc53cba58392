package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * A minimal high performance Router (Dijkstra).
 */
public class MinimalRouter implements MultiPathRouter {

	private Log log = new Log();
	
	private final static int PQ_INITIAL_CAPACITY = 10000;
	/**
	 * Binary heap kept from index 1 with slot 0 unused, so a parent is at pos >> 1 and its
	 * children at pos << 1 and (pos << 1) + 1.
	 */
	private int pqSize;
	private int pqCapacity;
	private int[] pqEdgeIdxs;
	private double[] pqCosts;
	
	/**
	 * Per vertex: 0 means not reached and a positive value is the vertex's queue position. A
	 * negative value means settled, with the reaching edge index in the low 31 bits; -1 marks the
	 * start vertex.
	 */
	private int[] wgbs;
	
	/* "Popped" from the priority queue (moved temporarily for faster access) */
	private int pqrEdgeIdx;
	private double pqrCost;
	
	private Graph graph;
	private float[] edgeCosts;
	private double maxCost;
	private boolean dirty;
	private boolean resetOnZero;
	
	public MinimalRouter() {
	}

	@Override
	public void reset() {
		// Clearing the flag allows the next traverse; the visit state is dropped with it.
		dirty = false;
		pqEdgeIdxs = null;
		pqCosts = null;
		wgbs = null;
	}

	@Override
	public void setLog(Log log) {
		this.log = log == null ? Log.empty() : log;
	}

	private void initPqAndWgb() {
		
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = new int[pqCapacity];
		pqCosts = new double[pqCapacity];

		int nVertices = graph.getEdgeEntries().length;
		wgbs = new int[nVertices];

		// Vertex 0 is not used, mark it as visited
		wgbs[0] = -1;
	}
	
	@Override
	public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {

		init(graph, maxCost, params); // Will throw an exception, if called twice on same instance
		initPqAndWgb();
		startWithVertex(sourceId);
		traverseInternal(targetId);
	}

	@Override
	public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}

	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {

		traverse(graph, sourceId, targetId, maxCost, params);
		
		if (!isVisited(targetId)) {
			return null;
		}

		return makePath(targetId);
	}
	
	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}

	/**
	 * You have to call this before traversing the graph.
	 * Will throw an exception, if called twice on same instance!
	 */
	private void init(Graph graph, float maxCost, Properties params) {
		if (dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		dirty = true;
		this.maxCost = maxCost;
		this.graph = graph;
		
		if (null == params) {
			params = new Properties();
		}
		
		// Only "true" (any case) selects distance; anything else, or no value, selects travel
		// time.
		boolean shortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		resetOnZero = Boolean.valueOf(params.getProperty("resetOnZero", "false"));

		if (shortestPath) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			edgeCosts = this.graph.getEdgeCostsH();
		}
	}
	
	/**
	 * Overwrite this if you need a custom cost calculation.
	 */
	protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
		// A negative result makes the edge be skipped. fromEdgeIdx is 0 for edges leaving the
		// start vertex, which has no incoming edge.
		return edgeCosts[edgeIdx];
	}

	private void startWithVertex(final int fromSourceId) {

		final int[] edgeEntries = graph.getEdgeEntries();
		final int[] edgeSourceIds = graph.getEdgeSourceIds();
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int[] edgeIds = graph.getEdgeIds();
		
		int edgeIdx;
		int targetId;
		boolean isWrongWay;
		double cost;

		wgbs[fromSourceId] = -1; // Mark as visited

		// A vertex's outgoing edges are contiguous from edgeEntries[vertex]. The loop ends at the
		// first edge with another source, so edgeSourceIds needs an entry after each vertex's last
		// edge.
		edgeIdx = edgeEntries[fromSourceId];
		while (edgeSourceIds[edgeIdx] == fromSourceId) { // edgeSourceId = vertexId
			targetId = edgeTargetIds[edgeIdx];
			
			if (wgbs[targetId] >= 0) { // Target is "unvisited"
				// A negative, even edge-id means the edge is a 'wrong way' (see OSM 'oneway')
				isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == 0x80000000; 

				if (isWrongWay) {
					// noop
				} else {
					cost = calcEdgeCost(edgeIdx, 0);
					// Edges costing maxCost or more are never queued, which bounds the search.
					if (cost >= 0 && cost < maxCost) {
						pqInsertOrUpdate(edgeIdx, cost, targetId);
					}
				}
			}

			edgeIdx++; // Try next edge
		}
	}

	/**
	 * Finds the shortest path from source to target (incl.). <br/>
	 * Will return as soon as the target vertex was reached.
	 * 
	 * @param toTargetId Set to 0 (zero) if you don't have a target (or don't know it).
	 */
	private void traverseInternal(int toTargetId) {

		final int[] edgeEntries = graph.getEdgeEntries();
		final int[] edgeSourceIds = graph.getEdgeSourceIds();
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int[] edgeIds = graph.getEdgeIds();
		
		while (pqSize > 0) {

			pqRemove(); // Fetches data and fills pqrCost and pqrEdgeIdx
			int targetId = edgeTargetIds[pqrEdgeIdx];

			// This must follow pqRemove, because its swap rewrote this vertex's entry to a queue
			// position.
			wgbs[targetId] = pqrEdgeIdx | 0x80000000; // Mark as visited

			// With toTargetId 0 this never matches, since vertex 0 is never queued, so the search
			// runs until the queue is empty.
			if (targetId == toTargetId) {
				return;
			}

			final int sourceId = targetId; // Target of "towards" edge is source of "away from" edge!

			int edgeIdx = edgeEntries[sourceId];
			boolean isWrongWay;
			double cost;
			do {
				targetId = edgeTargetIds[edgeIdx];

				if (wgbs[targetId] < 0) { // Is "visited" -> skip it
					// noop
				} else {
					// A negative, even edge-id means the edge is a 'wrong way' (see OSM 'oneway')
					isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == 0x80000000;

					if (isWrongWay) {
						// noop
					} else {

						cost = calcEdgeCost(edgeIdx, pqrEdgeIdx);

						if (cost >= 0) {
							
							// With resetOnZero, a zero-cost edge restarts the sum: from pqrCost
							// 5.0 it queues 0 instead of 5.0.
							if ((cost > 0) || !resetOnZero) { // Are we handling 'free junctions'
								cost += pqrCost;
							}

							if (cost < maxCost) {
								pqInsertOrUpdate(edgeIdx, cost, targetId);
							}
						}
					}
				}
				
				edgeIdx++; // Try next connected edge

			} while (sourceId == edgeSourceIds[edgeIdx]); // edge.sourceId == vertex.id
		}		
	}
	
	/**
	 * Builds and returns the path TO the targetId requested in traverse(). <br/>
	 * This is possible if the target was reached.
	 */
	@Override
	public final int[] makePath(int toTargetId) {
				
		if (!isVisited(toTargetId)) {
			return null;
		}
		
		final int[] edgeSourceIds = graph.getEdgeSourceIds();

		final int INITIAL_CAPACITY = 1000;
		int[] pathIds = new int[INITIAL_CAPACITY];
		int n = 0;
		
		int sourceId;
		int edgeIdx;
		int targetId = toTargetId;
		while (true) {
			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}

			// The start vertex's -1 masks to 0x7fffffff, which ends the walk, so that value can
			// never be a real edge index.
			edgeIdx  = wgbs[targetId] & 0x7fffffff;
			if (edgeIdx == 0x7fffffff) {
				// Reached the source vertex (marked with -1)
				break;
			} else {
				sourceId = edgeSourceIds[edgeIdx];				
				pathIds[n++] = edgeIdx;
				targetId = sourceId;
			}
		}

		// If the target is the start vertex, the result is empty.
		pathIds = Arrays.copyOf(pathIds, n); // shrink

		// Reverse path (it was collected from target to source)
		for (int i = 0, j = n-1; i < j; i++, j--) {
			int z = pathIds[i];
			pathIds[i] = pathIds[j];
			pathIds[j] = z;
		}

		return pathIds;
	}
	
	@Override
	public final int[] getVisited() {

		final int len = wgbs.length;
		int[] buffer = new int[len / 2];
		int n = 0;
		
		int vertexId;
		int edgeIdx;
		// Starting at 1 keeps the reserved vertex 0, also marked -1, out of the result.
		for (vertexId = 1; vertexId < len; vertexId++) {
			edgeIdx = wgbs[vertexId];

			if (edgeIdx < 0) {
				// n is at most vertexId - 1 here, so a length of vertexId or more leaves room.
				if (buffer.length < vertexId) {
					// Increase length by 50%
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				}
				buffer[n++] = vertexId;
			}
		}
		
		return Arrays.copyOf(buffer, n); // shrink
	}

	/**
	 * @return true, if the vertex is visited.
	 */
	@Override
	public final boolean isVisited(int vertexId) {
		// Out-of-range ids, including 0, give false instead of throwing.
		if (vertexId < 1 || vertexId > (wgbs.length - 1)) {
			return false;
		}
		return wgbs[vertexId] < 0;
	}

	/********************** Priority Queue -  Step carefully ******************/

	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {

		// Each vertex has at most one queue entry. A cheaper edge to a queued vertex replaces it
		// rather than adding a duplicate.
		int pqPos = wgbs[targetId];

		if (0 == pqPos) { // No value at the position -> Insert new value at the end!

			pqPos = ++pqSize;
			// pqSize is raised first and slots are 1-based, so the arrays must stay longer than
			// pqSize.
			if (pqSize >= pqCapacity) {
				pqGrow();
			}

			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCosts[pqPos] = cost;
			
			wgbs[targetId] = pqPos; // Set pointer towards queue position (!)

		} else { // There is already a value

			if (pqCosts[pqPos] > cost) { // update if cost is lower
				pqEdgeIdxs[pqPos] = edgeIdx;
				pqCosts[pqPos] = cost;
			} else {
				return; // new value has been higher or equal
			}
		}

		// Only inserts and cost decreases reach here, so sifting up restores heap order.
		pqUpheap(pqPos);
	}

	/**
	 * After removal the data must be "fetched".
	 */
	private void pqRemove() {
		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrCost = pqCosts[1];

		pqSwap(1, pqSize);
		pqSize--;

		pqDownheap(1);
	}

	private void pqSwap(int pos1, int pos2) {

		final int[] edgeTargetIds = graph.getEdgeTargetIds();

		int edgeIdx1 = pqEdgeIdxs[pos1];
		double cost1 = pqCosts[pos1];

		int edgeIdx2 = pqEdgeIdxs[pos2];
		double cost2 = pqCosts[pos2];

		pqEdgeIdxs[pos1] = edgeIdx2;
		pqCosts[pos1] = cost2;
		pqEdgeIdxs[pos2] = edgeIdx1;
		pqCosts[pos2] = cost1;

		// Every swap keeps wgbs pointing at the new slots, which later updates rely on.
		int targetId1 = edgeTargetIds[edgeIdx1];
		int targetId2 = edgeTargetIds[edgeIdx2];

		// Adapt the WGB pointers towards the queue positions
		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}

	private void pqUpheap(int pos) {
		while (1 != pos) {
			int parentPos = pos >> 1;
			// Only a strictly cheaper parent stops the move; equal costs still rise.
			if (pqCosts[parentPos] < pqCosts[pos]) {
				break;
			}
			pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}

	private void pqDownheap(int pos) {
		int childPos = pos << 1;
		while (childPos <= pqSize) {
			
			int childRightPos = childPos + 1;
			if (childRightPos <= pqSize) {
				if (pqCosts[childRightPos] < pqCosts[childPos]) {
					childPos = childRightPos;
				}
			}

			if (pqCosts[pos] < pqCosts[childPos]) {
				break;
			}
			
			pqSwap(pos, childPos);

			pos = childPos;
			childPos = pos << 1;
		}
	}
}
