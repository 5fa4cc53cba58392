package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * The <code>OvlEdgeRouter</code> implements the overlaid A* algorithm.
 * In this implementation, it works with edge-expanded graphs only.
 */
public class OvlEdgeRouter implements SingleTargetRouter, OverlayAware {

	private Log log = new Log();

	private static final int PQ_INITIAL_CAPACITY = 100000;
	private int pqSize;
	private int pqCapacity;
	private int[] pqIdxs;
	private double[] pqCostsR; // road costs from the start to the edge
	private double[] pqCostsH; // estimated costs from the start over the edge to the target
	private int[] ses; // search edges: edge index to predecessor edge index
	private int pqrEdgeIdx; // results after pqRemove()
	private double pqrCostsR; // ..

	private Graph graph;
	private OverlayGraph overlayGraph;

	private int firstVirtualVertexId;
	private int firstVirtualEdgeIdx;

	private float[] edgeCosts; // just a shortcut
	private float[] lats;  // lat of each node, for heuristic
	private float[] lons;
	private float targetLat; // y value
	private float targetLon; // x value
	private double heuristicFactor = 0.0;

	private boolean findShortestPath;
	private boolean ignoreRestrictions;
	private boolean ignoreOneWays;
	private double maxCost;
	private boolean dirty; // to prevent multiple usage without reset

	/**
	 * Reset this algorithm for re-use.
	 */
	public void reset() {
		dirty = false;
		pqIdxs = null;
		pqCostsR = null;
		pqCostsH = null;
		ses = null;
		overlayGraph = null;
	}

	/**
	 * @param log a log writer to notice some failures and other things. If null, a default one is created.
	 */
	public void setLog(Log log) {
		if (null == log) {
			log = new Log();
		}
		this.log = log;
	}

	/**
	 * @param graph The graph to work with.
	 * @param sourceId The id of the start vertex.
	 * @param targetId The destination vertex id.
	 * @param maxCost Just a safe guard to stop the algorithm after this cost.
	 * @param params Additional params, for now use: findShortestPath = true (default is false).
	 */
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		if (graph != null) {
			overlayGraph = new OverlayGraph(graph);
			this.graph = graph;
		}
		init(maxCost, params, targetId);
		// Vertex ids at or above firstVirtualVertexId belong to overlay nodes and have no entry in
		// the base graph's edge tables.
		if (sourceId < firstVirtualVertexId) {
			// firstVirtualEdgeIdx - 1 is the predecessor stored for the first edges, and makePath
			// stops when it reaches this value.
			expandStartVertex(sourceId, firstVirtualEdgeIdx - 1);
		} else {
			expandVirtualVertex(sourceId, firstVirtualEdgeIdx - 1, 0);
		}
		int edgeIdx = traverseInternal(targetId);
		if (edgeIdx == -1) {
			return null;
		}
		return makePath(edgeIdx);
	}

	/**
	 * @param overlayGraph The graph to work with.
	 * @param sourceId The id of the start vertex.
	 * @param targetId The destination vertex id.
	 * @param maxCost Just a safe guard to stop the algorithm after this cost.
	 * @param params Additional params, for now use: findShortestPath = true (default is false).
	 */
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		this.overlayGraph = overlayGraph;
		graph = overlayGraph.getGraph();
		// Passing null keeps the overlay graph and graph just set, instead of building a new
		// OverlayGraph.
		return findPath((Graph) null, sourceId, targetId, maxCost, params);
	}

	private void init(float maxCost, Properties params, int targetId) {
		// All search state lives in fields, so a second call without reset() would mix two
		// searches.
		if (dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		dirty = true;
		this.maxCost = maxCost;
		firstVirtualEdgeIdx = graph.getEdgeIds().length;
		firstVirtualVertexId = graph.getEdgeEntries().length;
		if (null == params) {
			params = new Properties();
		}
		findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
		if (findShortestPath) {
			edgeCosts = graph.getEdgeCostsKm();
		} else {
			edgeCosts = graph.getEdgeCostsH();
			// Only the travel-time mode rescales the factor; in shortest-path mode it is used as
			// given.
			heuristicFactor /= 110.0; // 110km ~= degree
		}
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];
		// Sized to the highest overlay edge index, so ses can be indexed by both base and overlay
		// edge indexes.
		ses = new int[overlayGraph.getMaxEdgeIdx() + 1];
		if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
			// Without coordinates the heuristic is always 0, and the search orders only by road
			// cost.
			heuristicFactor = 0;
		} else {
			lats = graph.getLats();
			lons = graph.getLons();
			if (targetId < firstVirtualVertexId) {
				targetLat = lats[targetId];
				targetLon = lons[targetId];
			} else {
				OverlayNode node = overlayGraph.getOverlayNode(targetId);
				targetLat = node.getLat();
				targetLon = node.getLon();
			}
		}
	}

	private void expandStartVertex(int vertexId, int fromEdgeIdx) {
		int[] edgeIds = graph.getEdgeIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeIdxs = graph.findOutgoingEdges(vertexId);
		for (int i = 0; i < edgeIdxs.length; ++i) {
			int edgeIdx = edgeIdxs[i];
			int pqIdx = edgeIdx; // for the edges the pq idx is the same as the edge idx
			int targetId = edgeTargetIds[edgeIdx];
			double costR = edgeCosts[edgeIdx];
			// An edge with a ramp is replaced by its overlay edge, which brings its own index,
			// target and cost.
			OverlayEdge ramp = overlayGraph.getEdgeRamp(edgeIdx);
			if (ramp != null) {
				pqIdx = ramp.getIdx();
				targetId = ramp.getTargetId();
				costR = findShortestPath ? ramp.getKm() : ramp.getH();
			}
			boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);
			if (!isWrongWay || ignoreOneWays) {
				double costH = costR + calcVertexCost(targetId);
				// Edges whose cost reaches maxCost are never queued, so the search ends once the
				// queue runs dry.
				if (costR < maxCost) {
					pqInsert(pqIdx, costR, costH);
					ses[pqIdx] = fromEdgeIdx;
				}
			}
			++edgeIdx;
		}
	}

	private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx, double fromCost) {
		// Skip edges leading back to the source of the incoming overlay edge.
		// Wrong-way edges are skipped unless ignoreOneWays is set.
		OverlayEdge fromOverlayEdge = overlayGraph.getOverlayEdge(fromEdgeIdx);
		// With no incoming overlay edge, as at a virtual start vertex, 0 is used as the u-turn
		// vertex.
		int uturnId = fromOverlayEdge != null ? fromOverlayEdge.getSourceId() : 0;
		OverlayEdge[] outgoingOverlayEdges = overlayGraph.getOutgoingOverlayEdges(virtualVertexId);
		for (int i = 0; i < outgoingOverlayEdges.length; i++) {
			OverlayEdge overlayEdge = outgoingOverlayEdges[i];
			if (ses[overlayEdge.getIdx()] == 0) {
				if (overlayEdge.getTargetId() != uturnId) {
					boolean mayTurn = true;
					if (!ignoreOneWays) {
						// This is the same bit test that traverseInternal uses to block an edge
						// unless ignoreOneWays is set.
						mayTurn = (graph.getEdgeIds()[overlayEdge.getEdgeIdx()] & 0x80000001) != 0x80000000;
					}
					if (mayTurn) {
						double costR = fromCost + (findShortestPath ? overlayEdge.getKm() : overlayEdge.getH());
						double costH = costR + calcVertexCost(overlayEdge.getTargetId());
						if (costR < maxCost) {
							pqInsert(overlayEdge.getIdx(), costR, costH);
							ses[overlayEdge.getIdx()] = fromEdgeIdx;
						}
					}
				}
			}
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
			int fromEdgeIdx = pqrEdgeIdx;
			int targetId = 0;
			int uturnId = 0;
			if (fromEdgeIdx < firstVirtualEdgeIdx) {
				targetId = edgeTargetIds[fromEdgeIdx];
				uturnId = edgeSourceIds[fromEdgeIdx];
			} else {
				OverlayEdge fromOverlayEdge = overlayGraph.getOverlayEdge(fromEdgeIdx);
				targetId = fromOverlayEdge.getTargetId();
				uturnId = fromOverlayEdge.getSourceId();
			}
			// The target is checked when an edge leaves the queue, not when it is inserted, so the
			// cheapest queued arrival wins.
			if (toTargetId == targetId) {
				return fromEdgeIdx;
			}
			int sourceId = targetId;
			if (sourceId >= firstVirtualVertexId) {
				expandVirtualVertex(sourceId, fromEdgeIdx, pqrCostsR);
				continue;
			}
			// A vertex's outgoing edges are stored side by side, starting at
			// edgeEntries[sourceId], and the do-while runs while the next edge still has the same
			// source.
			int toEdgeIdx = edgeEntries[sourceId];
			int noTurnBits = 0;
			// Bit i of the incoming edge's noTurnBits blocks the i-th outgoing edge of this
			// vertex. The bits come from a byte, so from the ninth outgoing edge on the shifted
			// bit never matches.
			int noTurnBit = 1;
			if (fromEdgeIdx < firstVirtualEdgeIdx) {
				noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			} else {
				OverlayEdge noTurnOverlayEdge = overlayGraph.getOverlayEdge(pqrEdgeIdx);
				noTurnBits = edgeNoTurnBits[noTurnOverlayEdge.getEdgeIdx()];
			}
			do {
				if (ses[toEdgeIdx] == 0) { // not yet visited
					int pqIdx = toEdgeIdx;
					double costR = edgeCosts[toEdgeIdx];
					OverlayEdge ramp = overlayGraph.getEdgeRamp(pqIdx);
					if (ramp != null) {
						targetId = ramp.getTargetId();
						costR = findShortestPath ? ramp.getKm() : ramp.getH();
						pqIdx = ramp.getIdx();
					} else {
						targetId = edgeTargetIds[toEdgeIdx];
					}
					// A ramp can map onto an overlay edge that is already visited, so ses is
					// checked again under the ramp's index.
					if (uturnId != targetId && ses[pqIdx] == 0) { // avoid to walk back
						boolean mayTurn = true;
						if (noTurnBits != 0 && !ignoreRestrictions) {
							mayTurn &= (noTurnBits & noTurnBit) == 0;
						}
						if ((edgeIds[toEdgeIdx] & 0x80000001) == 0x80000000) { 
							mayTurn &= ignoreOneWays;
						}
						if (mayTurn) {
							// edgeCosts and ramp costs hold one edge only; the cost of the path so
							// far is added here.
							costR += pqrCostsR;
							double costH = costR + calcVertexCost(targetId);
							if (costR < maxCost) {
								pqInsert(pqIdx, costR, costH);
								ses[pqIdx] = fromEdgeIdx;
							}
						}
					}
				}
				++toEdgeIdx;
				noTurnBit <<= 1;
			} while (sourceId == edgeSourceIds[toEdgeIdx]);
		}
		return -1; // target not found
	}

	private int[] makePath(int edgeIdx) {
		int INITIAL_CAPACITY = 1000;
		int[] pathIdxs = new int[INITIAL_CAPACITY];
		int n = 0;
		// Walks the predecessor links in ses from the target edge back to the start sentinel. The
		// buffer grows in steps of 1000.
		while (edgeIdx != firstVirtualEdgeIdx - 1) {
			if (pathIdxs.length == n) {
				pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
			}
			pathIdxs[n++] = edgeIdx;
			edgeIdx = ses[edgeIdx];
		}
		pathIdxs = Arrays.copyOf(pathIdxs, n); // order is from target to source
		// swap order - it's better to get the path in direction start to target.
		for (int i = 0, j = n - 1; i < j; ++i, --j) { // swap order
			int swap = pathIdxs[i];
			pathIdxs[i] = pathIdxs[j];
			pathIdxs[j] = swap;
		}
		return pathIdxs;
	}

	/**
	 * @see SingleTargetRouter#getVisited()
	 */
	public final int[] getVisited() {
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int len = edgeTargetIds.length - 1;
		// With fewer than two entries this buffer starts empty; the growth below still gives 0 ->
		// 1, and 4 -> 7 on later steps.
		int[] buffer = new int[len / 2]; // a fine starting capacity
		int n = 0;
		for (int edgeIdx = 0; edgeIdx < len; ++edgeIdx) {
			// Only edges with a positive predecessor index are reported.
			if (ses[edgeIdx] > 0) {
				if (buffer.length == n) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				}
				buffer[n++] = edgeTargetIds[edgeIdx];
			}
		}
		return Arrays.copyOf(buffer, n);
	}

	private double calcVertexCost(int vertexId) {
		double h = 0.0;
		if (heuristicFactor != 0) {
			float lat;
			float lon;
			if (vertexId < firstVirtualVertexId) {
				lat = lats[vertexId];
				lon = lons[vertexId];
			} else {
				OverlayNode node = overlayGraph.getOverlayNode(vertexId);
				lat = node.getLat();
				lon = node.getLon();
			}
			h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, targetLat, targetLon);
			h *= heuristicFactor;
		}
		return h;
	}

	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	/**
	 * The heap is 1-based: position 0 is never used, and the children of position p are 2p and
	 * 2p+1.
	 */
	private void pqInsert(int edgeIdx, double costsR, double costsH) {
		int pqPos = ++pqSize;
		// Growing when pqSize reaches the capacity keeps pqPos, which equals pqSize, below the
		// array length.
		if (pqSize >= pqCapacity) {
			pqGrow();
		}
		pqIdxs[pqPos] = edgeIdx;
		pqCostsR[pqPos] = costsR;
		pqCostsH[pqPos] = costsH;
		pqUpheap(pqPos);
	}

	/**
	 * Callers must check pqSize > 0 first. The result is passed back through pqrEdgeIdx and
	 * pqrCostsR.
	 */
	private void pqRemove() {
		pqrEdgeIdx = pqIdxs[1];
		pqrCostsR = pqCostsR[1];
		pqSwap(1, pqSize);
		--pqSize;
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
			// The heap is ordered by costsH, the road cost plus the heuristic. A parent with equal
			// cost is still swapped.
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
