/*
 * Searches over edges rather than vertices. Each queue entry is an edge, keyed by the real cost to
 * its end plus a heuristic to the target. findPath reads the flags, allocates the heap and the
 * per-edge ses array, fixes the target coordinates and queues the source's allowed outgoing edges.
 * It then expands the cheapest edge until one ending at the target is taken, follows ses back to a
 * start edge and reverses the chain. Because state is kept per edge, a vertex can be passed more
 * than once over different arriving edges. One query may run per reset().
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * A single thread router that expands edges. Instances can be reused after
 * reset().
 */
public class EdgeRouter implements SingleTargetRouter {

	@SuppressWarnings("unused")
	private Log log = new Log();

	private static final int PQ_INITIAL_CAPACITY = 100000;

	private int pqSize;
	private int pqCapacity;

	private int[] pqIdxs;
	private double[] pqCostsR;
	private double[] pqCostsH;

	/**
	 * Per edge: 0 means not queued, MAX_VALUE marks a start edge, and any other value is the edge
	 * it was reached from.
	 */
	private int[] ses;

	private int pqrEdgeIdx;
	private double pqrCostsR;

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
	private double maxCost;

	/* If you call reset() all the stuff must be resettable... */
	private boolean dirty;

	/**
	 * Empty constructor.
	 */
	public EdgeRouter() {
	}

	/**
	 * Resets all temporary variables needed for a routing task.
	 */
	@Override
	public void reset() {
		dirty = false;

		/* Reset PQ and shortest edges */
		pqIdxs = null;
		pqCostsR = null;
		pqCostsH = null;

		ses = null;
	}

	/**
	 * Set a log target.
	 *
	 * @param log
	 */
	@Override
	public void setLog(Log log) {
		this.log = log;
	}

	private void initPqAndSes() {
		// Init PQ ...
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];

		// ... and shortest edges
		int nEdges = graph.getEdgeIds().length;
		// A fresh array is all zeros, so no edge counts as queued.
		ses = new int[nEdges];
	}

	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		init(graph, maxCost, params);
		initPqAndSes();
		initAStar(targetId);
		initSource(sourceId);
		int edgeIdx = traverseInternal(targetId);

		if (edgeIdx == -1) {
			return null;
		}

		final int INITIAL_CAPACITY = 1000;
		int[] pathIdxs = new int[INITIAL_CAPACITY];
		int n = 0;

		// Each step moves to the predecessor edge until a start edge, whose ses is MAX_VALUE, ends
		// the chain. For example, 9 -> 5 -> 3 -> MAX_VALUE collects [9, 5, 3], which is then
		// reversed to [3, 5, 9].
		while (edgeIdx != Integer.MAX_VALUE) { // iter edge path backwards
			if (pathIdxs.length == n) {
				pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
			}
			pathIdxs[n++] = edgeIdx;
			edgeIdx = ses[edgeIdx];
		}
		pathIdxs = Arrays.copyOf(pathIdxs, n); // Reduce

		// Flip!
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int z = pathIdxs[i];
			pathIdxs[i] = pathIdxs[j];
			pathIdxs[j] = z;
		}

		// The string is only built when the data level is enabled.
		if (log != null && log.isEnabled(Log.LEVEL_DATA)) {
			log.data("Segments: " + pathIdxs.length + "\n" + Arrays.toString(pathIdxs));
		}

		return pathIdxs;
	}

	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}

	private void init(Graph graph, float maxCost, Properties params) {
		this.maxCost = maxCost;

		this.graph = graph;

		if (dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		dirty = true;

		// Initialize flags
		if (null == params) {
			params = new Properties();
		}
		// Each flag is true only if its property reads "true" in any case.
		findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));

		// Make edge costs eventually scaled
		if (findShortestPath) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			// With time costs the heuristic factor is divided by 110, so 1.0 becomes about 0.0091.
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

	private void initSource(int fromSourceId) {
		int[] edgeIds = graph.getEdgeIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeIdxs = graph.findOutgoingEdges(fromSourceId);

		for (int i = 0; i < edgeIdxs.length; i++) {
			int edgeIdx = edgeIdxs[i];
			boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);

			if (isWrongWay && !ignoreOneWays) {
				edgeIdx++;
				continue;
			}

			double costR = calcEdgeCost(edgeIdx);
			double costH = costR + calcVertexCost(edgeTargetIds[edgeIdx]);
			// A start edge is queued, and its ses set to MAX_VALUE, only when its cost is below
			// maxCost.
			if (costR < maxCost) {
				pqInsert(edgeIdx, costR, costH);
				ses[edgeIdx] = Integer.MAX_VALUE;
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
			// Source of the arriving edge, used below to refuse edges that lead straight back
			// there.
			int uturnId = edgeSourceIds[pqrEdgeIdx];

			// The first edge taken from the queue that ends at the target wins, and its index
			// starts the path walk in findPath.
			if (toTargetId == targetId) {
				return pqrEdgeIdx;
			}

			final int sourceId = targetId;
			int toEdgeIdx = edgeEntries[sourceId];
			int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			int noTurnBit = 1;

			do {
				// check 'visited'
				int se = ses[toEdgeIdx];
				if (se != 0) {
					toEdgeIdx++;
					noTurnBit <<= 1;
					continue;
				}

				// check for uTurn
				targetId = edgeTargetIds[toEdgeIdx];
				if (uturnId == targetId) {
					toEdgeIdx++;
					noTurnBit <<= 1;
					continue;
				}

				// Is turn allowed?
				boolean mayTurn = true;
				// Bit k of the arriving edge's no-turn bits forbids the k-th outgoing edge of this
				// vertex. noTurnBit shifts on every pass, skips included, so it stays aligned.
				if (noTurnBits != 0 && !ignoreRestrictions) {
					mayTurn &= (noTurnBits & noTurnBit) == 0;
				}
				// An id with the sign bit set and bit 0 clear marks a wrong-way edge, which is
				// allowed only when one-ways are ignored.
				if ((edgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE) {
					mayTurn &= ignoreOneWays;
				}

				if (mayTurn) {
					int fromEdgeIdx = pqrEdgeIdx;
					// Real costs accumulate along the edge chain, while the heuristic goes into
					// the key only.
					double costR = pqrCostsR + calcEdgeCost(toEdgeIdx);
					double costH = costR + calcVertexCost(targetId);
					if (costR < maxCost) {
						pqInsert(toEdgeIdx, costR, costH);
						// Recording the predecessor at insertion also marks the edge as queued for
						// the visited check above.
						ses[toEdgeIdx] = fromEdgeIdx;
					}
				}

				toEdgeIdx++;
				noTurnBit <<= 1;
			} while (sourceId == edgeSourceIds[toEdgeIdx]);
		}
		return -1;
	}

	/**
	 * Returns the target vertexIds of all edges reached during the last
	 * route-query.
	 *
	 * @return An array of vertexIds, internally visited during last query.
	 */
	@Override
	public final int[] getVisited() {
		// Lists the target of every edge with a positive ses entry, start edges included, in edge
		// order. A vertex reached over several edges appears several times.
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		int len = ses.length;
		int[] buffer = new int[len / 2];
		int n = 0;
		for (int i = 0; i < len; i++) {
			int edgeIdx = ses[i];
			if (edgeIdx > 0) {
				if (buffer.length < i) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5));
				}
				buffer[n++] = edgeTargetIds[i];
			}
		}
		return Arrays.copyOf(buffer, n);
	}

	/*
	 * Cost for rolling over a given edge. Subclasses may override this method.
	 */
	protected double calcEdgeCost(int edgeIdx) {
		return edgeCosts[edgeIdx];
	}

	/*
	 * Cost of target vertex. Here: A* - Heuristics.
	 */
	protected double calcVertexCost(int targetVertexId) {
		double h = 0.0;
		// The coarse straight-line distance to the target is scaled by heuristicFactor, and the
		// result is 0 whenever the factor is 0.
		if (heuristicFactor != 0) {
			h = GeoUtils.calcDistanceEuklidCoarse(lats[targetVertexId], lons[targetVertexId], targetLat, targetLon);
			h *= heuristicFactor;
		}
		return h;
	}

	/*
	 * PRIORITY QUEUE The priority queue is only for temporarily, internal use.
	 */
	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	private void pqInsert(int edgeIdx, double costsR, double costsH) {
		// Every call adds a new entry, and nothing tracks heap positions, so pqSwap needs no
		// back-references.
		int pqPos = ++pqSize;
		// Growing when the size reaches capacity keeps index pqSize inside the arrays, since slot
		// 0 is unused.
		if (pqSize >= pqCapacity) {
			pqGrow();
		}
		pqIdxs[pqPos] = edgeIdx;
		pqCostsR[pqPos] = costsR;
		pqCostsH[pqPos] = costsH;
		pqUpheap(pqPos);
	}

	private void pqRemove() {
		pqrEdgeIdx = pqIdxs[1];
		pqrCostsR = pqCostsR[1];
		// The last entry moves to the root and sinks down to restore the heap order.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
	}

	private void pqSwap(int pos1, int pos2) {
		int idx1 = pqIdxs[pos1];
		double costsR1 = pqCostsR[pos1];
		double costsH1 = pqCostsH[pos1];
		int idx2 = pqIdxs[pos2];
		double costsR2 = pqCostsR[pos2];
		double costsH2 = pqCostsH[pos2];
		pqIdxs[pos1] = idx2;
		pqCostsR[pos1] = costsR2;
		pqCostsH[pos1] = costsH2;
		pqIdxs[pos2] = idx1;
		pqCostsR[pos2] = costsR1;
		pqCostsH[pos2] = costsH1;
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
				// Follows the cheaper child. A parent whose key equals that child's key is still
				// swapped down.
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
