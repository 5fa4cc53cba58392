/*
 * Runs an A* search over the vertices of a Graph whose edges are grouped by source vertex. With a
 * zero heuristic factor it runs as Dijkstra. traverse reads the query flags, sizes the per-vertex
 * wgbs array, fixes the target coordinates and seeds the queue with the source's outgoing edges.
 * It then settles vertices until the target is settled or the queue is empty. A binary min-heap in
 * parallel arrays orders queued vertices by real cost plus heuristic. wgbs ties each vertex to its
 * heap slot while it is queued and to its incoming edge once it is settled. makePath, getVisited
 * and isVisited read what the last traverse left, and each traverse needs a reset() first.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * A fast A*-Router that expands vertexIds.
 */
public class DefaultRouter implements MultiPathRouter {

	@SuppressWarnings("unused")
	private Log log = new Log();
	
	private final static int PQ_INITIAL_CAPACITY = 10000;

	private int pqSize;
	private int pqCapacity;

	/**
	 * Parallel heap arrays indexed from 1. They hold the edge that reached the queued vertex, its
	 * accumulated real cost, and that cost plus the heuristic, which is the heap key.
	 */
	private int[] pqEdgeIdxs;
	private double[] pqCostsR;
	private double[] pqCostsH;

	/*
	 * wgb is short for wavegroundBelow. Per vertexId: 0 means not reached yet,
	 * a positive value is the vertex' position in the priority queue, a negative
	 * value (sign bit set) marks a settled vertex and holds the index of the edge
	 * below it. wgbs[i] == -1 means the vertex in question has no edge below.
	 */
	private int[] wgbs;

	/**
	 * Edge and real cost of the entry taken by the last pqRemove, read by traverseInternal.
	 */
	private int pqrEdgeIdx;
	private double pqrCostR;

	/*
	 * For Query, not for PQ!
	 */
	private Graph graph;
	private float[] edgeCosts;
	private float[] lats;
	private float[] lons;
	private float targetLat;
	private float targetLon;
	private double heuristicFactor = 0.0D;
	private boolean findShortestPath;
	private boolean ignoreRestrictions;
	private boolean ignoreOneWays;
	private boolean resetOnZero;
	private double maxCost;

	/* If you call reset() all stuff from below must resettable... */
	private boolean dirty;

	private int debugPqMaxSize;

	public DefaultRouter() {
	}

	@Override
	public void reset() {
		// Clearing dirty allows the next traverse, while graph, flags and costs stay until init
		// overwrites them.
		dirty = false;

		/* Reset PQ and Wgb */
		pqEdgeIdxs = null;
		pqCostsR = null;
		pqCostsH = null;
		wgbs = null;
	}

	@Override
	public void setLog(Log log) {
		this.log = log;
	}

	private void initPqAndWgb() {
		// Init PQ ...
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];

		// ... and wgb
		// The first vertexId is 1, slot 0 is unused.
		int nVertices = graph.getEdgeEntries().length;
		// The array is sized from edgeEntries, which is indexed by vertexId, so every vertexId has
		// a slot. A new array is all zeros, meaning no vertex has been reached yet.
		wgbs = new int[nVertices];
		// Marking slot 0 as settled keeps it from ever being queued.
		wgbs[0] = -1;
	}

	@Override
	public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		// The order matters. init sets the graph that initPqAndWgb sizes from, and initAStar must
		// fix the target coordinates before startWithVertex queues edges, because inserting
		// computes the heuristic.
		init(graph, maxCost, params);
		initPqAndWgb();
		initAStar(targetId);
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

	private void init(Graph graph, float maxCost, Properties params) {
		if (dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		dirty = true;

		this.maxCost = maxCost;
		this.graph = graph;

		// Initialize flags
		if (null == params) {
			params = new Properties();
		}
		// Each flag is true only if its property reads "true" in any case. A heuristicFactor that
		// is not a number makes Double.parseDouble throw NumberFormatException.
		findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		resetOnZero = Boolean.valueOf(params.getProperty("resetOnZero", "false"));
		heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));

		// Eventually scaled?
		if (findShortestPath) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			// With time costs the given heuristic factor is divided by 110, so 1.0 becomes about
			// 0.0091. With km costs the factor is used as given.
			edgeCosts = this.graph.getEdgeCostsH();
			// Scale the distance based heuristic to time based costs
			heuristicFactor /= 110.0d;
		}
	}

	private void initAStar(int toTargetId) {
		if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
			heuristicFactor = 0;
			return;
		}
		lats = graph.getLats();
		lons = graph.getLons();
		targetLat = lats[toTargetId];
		targetLon = lons[toTargetId];
	}

	private void startWithVertex(int fromSourceId) {
		final int[] edgeEntries = graph.getEdgeEntries();
		final int[] edgeSourceIds = graph.getEdgeSourceIds();
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int[] edgeIds = graph.getEdgeIds();

		// The source is settled first with -1. makePath reads -1 as the end of the chain, and the
		// mark keeps edges leading back into the source from queueing it.
		wgbs[fromSourceId] = -1;
		// Edges are stored grouped by source vertex, so edgeEntries gives the first edge of a
		// vertex and the loop runs while the source id still matches.
		int edgeIdx = edgeEntries[fromSourceId];

		while (edgeSourceIds[edgeIdx] == fromSourceId) {
			int targetId = edgeTargetIds[edgeIdx];
			if (wgbs[targetId] < 0.0D) {
				edgeIdx++;
				continue;
			}
			// An edge whose id has the sign bit set and bit 0 clear counts as wrong-way. It is
			// skipped unless one-ways are ignored.
			boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
			if (isWrongWay && !ignoreOneWays) {
				edgeIdx++;
				continue;
			}

			double cost = calcEdgeCost(edgeIdx, 0);
			if (cost >= 0 && cost < maxCost) {
				pqInsertOrUpdate(edgeIdx, cost, targetId);
			}
			edgeIdx++;
		}
	}

	private int traverseInternal(int toTargetId) {

		final int[] edgeEntries = graph.getEdgeEntries();
		final int[] edgeSourceIds = graph.getEdgeSourceIds();
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int[] edgeIds = graph.getEdgeIds();
		final byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

		while (pqSize > 0) {
			pqRemove();

			int targetId = edgeTargetIds[pqrEdgeIdx];
			// Settling replaces the heap position with the incoming edge plus the sign bit. Edge
			// 42 is stored as 42 | MIN_VALUE, a negative number from which & MAX_VALUE gives 42
			// back.
			wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE;

			// The check comes after settling so that isVisited and makePath accept the target.
			if (targetId == toTargetId) {
				return targetId;
			}

			final int sourceId = targetId;
			int edgeIdx = edgeEntries[sourceId];
			// Bit k of the arriving edge's no-turn bits forbids the k-th outgoing edge of this
			// vertex, counted from edgeEntries. noTurnBit is shifted on every pass, skipped edges
			// included, so it stays aligned.
			int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			int noTurnBit = 1;

			do {
				targetId = edgeTargetIds[edgeIdx];
				if (wgbs[targetId] < 0) {
					edgeIdx++;
					noTurnBit <<= 1;
					continue;
				}

				// Is turn allowed?
				boolean mayTurn = true;
				if (noTurnBits != 0 && !ignoreRestrictions) {
					mayTurn &= (noTurnBits & noTurnBit) == 0;
				}
				if (!ignoreOneWays) {
					mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;
				}

				if (mayTurn) {
					double cost = calcEdgeCost(edgeIdx, pqrEdgeIdx);
					if (cost >= 0) {
						// With resetOnZero, a zero-cost edge queues its target at cost 0. Arriving
						// with 5 over an edge of cost 0 then gives 0, not 5.
						if (cost > 0.0D || !resetOnZero) {
							cost += pqrCostR;
						}
						if (cost < maxCost) {
							pqInsertOrUpdate(edgeIdx, cost, targetId);
						}
					}
				}

				edgeIdx++;
				noTurnBit <<= 1;
			} while (sourceId == edgeSourceIds[edgeIdx]);

		}
		return -1;
	}

	/**
	 * Creates an array with the edge indexes leading from the source vertex to
	 * toTargetId.
	 *
	 * @param toTargetId Vertex to start from.
	 * @return An array with edge indexes, ordered from the source vertex to
	 *         toTargetId, or null if toTargetId has not been visited.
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
		int targetId = toTargetId;
		for (;;) {
			// expand?
			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}
			// Clearing the sign bit yields the incoming edge index. The source's -1 becomes
			// MAX_VALUE, which ends the walk.
			int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;

			if (edgeIdx == Integer.MAX_VALUE) {
				// reached the source vertex
				break;
			}
			int sourceId = edgeSourceIds[edgeIdx];
			pathIds[n++] = edgeIdx;
			targetId = sourceId;
		}
		pathIds = Arrays.copyOf(pathIds, n); // Reduce

		// Flip!
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int z = pathIds[i];
			pathIds[i] = pathIds[j];
			pathIds[j] = z;
		}

		return pathIds;
	}

	@Override
	public final int[] getVisited() {
		// Collects settled vertices in ascending id order from 1. The source counts, because it is
		// marked -1.
		int len = wgbs.length;
		int[] buffer = new int[len / 2];
		int n = 0;
		for (int vertexId = 1; vertexId < len; vertexId++) { // Skip 0
			int edgeIdx = wgbs[vertexId];
			if (edgeIdx < 0) {
				if (buffer.length < vertexId) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				}
				buffer[n++] = vertexId;
			}
		}
		return Arrays.copyOf(buffer, n);
	}

	@Override
	public final boolean isVisited(int vertexId) {
		if (vertexId < 1 || vertexId > wgbs.length - 1) {
			return false;
		}
		return wgbs[vertexId] < 0;
	}

	/*
	 * Cost of target vertex. Here: A* - Heuristics.
	 */
	protected double calcVertexCost(int targetVertexId) {
		double heuristicCosts = 0.0D;
		if (heuristicFactor != 0) {
			heuristicCosts = GeoUtils.calcDistanceEuklidCoarse(lats[targetVertexId], lons[targetVertexId], targetLat, targetLon);
			heuristicCosts *= heuristicFactor;
		}
		return heuristicCosts;
	}

	protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
		return edgeCosts[edgeIdx];
	}

	/*
	 * PRIORITY QUEUE The priority queue is only for temporarily, internal use. The
	 * wgbs[] array represents a "shortest path tree".
	 */

	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
		// Callers skip settled vertices, so pqPos is either 0 for an unreached vertex or the
		// vertex's current heap position.
		int pqPos = wgbs[targetId]; // targetId is a stable vertexId but pqPos changes
		if (0 == pqPos) {
			// insert
			pqPos = ++pqSize;
			if (debugPqMaxSize < pqPos) {
				debugPqMaxSize = pqPos;
			}
			// Growing once the size reaches capacity keeps index pqSize inside the arrays, since
			// slot 0 is unused.
			if (pqSize >= pqCapacity) {
				pqGrow();
			}
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + calcVertexCost(targetId);
			wgbs[targetId] = pqPos;
		} else {
			// update. test if there is better one
			if (!(pqCostsR[pqPos] > costR)) {
				// Only a strictly lower real cost replaces the entry, so an equal cost keeps the
				// first edge.
				return;
			}

			// Better one found - update!
			double costH = pqCostsH[pqPos] - pqCostsR[pqPos]; // calc from previous round
			// The heuristic part taken just above is reused instead of recomputed. An old real
			// cost of 10 with key 14 leaves 4, so a new real cost of 7 gets key 11.
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + costH;
		}

		// A new or lowered key can only move towards the root, so upheap alone restores the heap
		// order.
		pqUpheap(pqPos);
	}

	private void pqRemove() {
		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrCostR = pqCostsR[1];

		// The last entry moves to the root before the heap shrinks. The removed vertex's wgbs
		// entry briefly holds a stale position until traverseInternal marks it settled.
		pqSwap(1, pqSize);
		pqSize--;

		pqDownheap(1);
	}

	private void pqSwap(int pos1, int pos2) {
		final int[] edgeTargetIds = graph.getEdgeTargetIds();

		int edgeIdx1 = pqEdgeIdxs[pos1];
		double costR1 = pqCostsR[pos1];
		double costH1 = pqCostsH[pos1];
		int edgeIdx2 = pqEdgeIdxs[pos2];
		double costR2 = pqCostsR[pos2];
		double costH2 = pqCostsH[pos2];

		pqEdgeIdxs[pos1] = edgeIdx2;
		pqCostsR[pos1] = costR2;
		pqCostsH[pos1] = costH2;
		pqEdgeIdxs[pos2] = edgeIdx1;
		pqCostsR[pos2] = costR1;
		pqCostsH[pos2] = costH1;

		int targetId1 = edgeTargetIds[edgeIdx1];
		int targetId2 = edgeTargetIds[edgeIdx2];

		// Keeps each queued vertex's wgbs entry equal to its heap position, which pqInsertOrUpdate
		// relies on to find it.
		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}

	private void pqUpheap(int pos) {
		while (pos != 1) {
			int parentPos = pos >> 1;
			if (pqCostsH[parentPos] < pqCostsH[pos]) {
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
				if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
					childPos = childRightPos;
				}
			}
			if (pqCostsH[pos] < pqCostsH[childPos]) {
				break;
			}
			pqSwap(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}

}
