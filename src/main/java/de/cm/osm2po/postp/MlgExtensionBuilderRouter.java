package de.cm.osm2po.postp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * A Dijkstra search from one vertex, limited to a single cell and to edges at or above a given
 * level. Heap entries are keyed by target vertex, and each entry holds the edge that reaches it.
 */
public class MlgExtensionBuilderRouter {

	/**
	 * A logger.
	 */
	private Log log = new Log();

	//
	// Hacked Priority Queue
	//

	/**
	 * The initial capacity of the priority queue.
	 */
	private final static int PQ_INITIAL_CAPACITY = 10000;

	/**
	 * The current number of elements in the priority queue.
	 */
	private int pqSize;

	/**
	 * The current capacity of the priority queue array.
	 */
	private int pqCapacity;

	/**
	 * The edgeIndizes of the elements in the priority queue.
	 */
	private int pqEdgeIdxs[];

	/**
	 * The costs of the priority queue.
	 */
	private double pqCosts[];

	//
	// the Way Back Array
	//

	/**
	 * The Way Back Array.
	 * A positive value is the vertex's position in the priority queue,
	 * a value with the sign bit set marks the vertex as visited and
	 * holds the index of the edge it was reached by.
	 */
	private int wgbs[];

	//
	// vars to return cheapest vertex in every cycle
	//

	/**
	 * The edge idx of the current cheapest entry in the priority queue.
	 */
	private int pqrEdgeIdx;

	/**
	 * the price of the current cheapest entry in the priority queue.
	 */
	private double pqrCost;

	//
	// the cost array of the corresponding graph
	//

	/**
	 * The corresponding graph.
	 */
	private Graph graph;

	/**
	 * The cost array of the corresponding graph.
	 */
	private float edgeCosts[];


	/**
	 * Marks this Router as being in use.
	 */
	private boolean dirty;

	private boolean ignoreOneWays;

	private boolean ignoreRestrictions;

	/**
	 * Resets this Router, so it is ready to use for
	 * a new traversal.
	 */
	public void reset() {
		// reset must be called before every traverse, otherwise init throws.
		dirty = false;
		pqEdgeIdxs = null;
		pqCosts = null;
		wgbs = null;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	private void initPqAndWgb() {

		// PriorityQueue
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = new int[pqCapacity];
		pqCosts = new double[pqCapacity];

		// WGB-Array
		int nVertices = graph.getEdgeEntries().length;
		wgbs = new int[nVertices];
		// Vertex 0 counts as visited, so it is never queued.
		wgbs[0] = -1;
	}

	public void traverse(Graph graph, int cellId, int cellIds[], byte level, byte levels[], int sourceId,
			boolean findShortest, boolean ignoreOneWays,
			boolean ignoreRestrictions) {
		this.ignoreOneWays = ignoreOneWays;
		this.ignoreRestrictions = ignoreRestrictions;
		init(graph, findShortest);
		initPqAndWgb();
		startWithVertex(sourceId, cellId, cellIds, level, levels);
		traverseInternal(cellId, cellIds, level, levels);
	}

	/**
	 * Bootstraps the traversal.
	 *
	 * @param graph    a graph
	 * @param shortest shortest or fastest
	 */
	private void init(Graph graph, boolean shortest) {
		this.graph = graph;

		if (dirty) {
			throw new RuntimeException("Router already in use. Call reset() first.");
		}

		dirty = true;

		if (shortest) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			edgeCosts = this.graph.getEdgeCostsH();
		}
	}


	/**
	 * Starts the traversal on every outgoing edge of the
	 * specified source.<br>
	 *
	 * @param source a source vertex to start from
	 */
	private void startWithVertex(int source, int cellId, int cellIds[], byte level, byte levels[]) {
		int edgeEntries[] = graph.getEdgeEntries();
		int edgeSourceIds[] = graph.getEdgeSourceIds();
		int edgeTargetIds[] = graph.getEdgeTargetIds();
		int edgeIds[] = graph.getEdgeIds();

		// -1 marks the source as visited. Masked with Integer.MAX_VALUE it becomes the start
		// marker that ends makePath.
		wgbs[source] = -1;

		//for all outgoing edges
		int edgeIdx = edgeEntries[source];

		// Outgoing edges of a vertex are contiguous, starting at edgeEntries[source]. The loop
		// ends at the first edge with a different source.
		while (edgeSourceIds[edgeIdx] == source) {

			int targetId = edgeTargetIds[edgeIdx];
			// Only neighbours inside the cell are seeded.
			if (cellId == cellIds[targetId]) {
				int toLevel = levels[edgeIdx];
				if (toLevel >= level) {

					if (wgbs[targetId] >= 0) {

						// An edge id with the sign bit set and bit 0 clear is treated as running
						// against its one-way direction.
						boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == 0x80000000;
						if (!isWrongWay || ignoreOneWays) {


							double cost = edgeCosts[edgeIdx];
							pqInsertOrUpdate(edgeIdx, cost, targetId);
						}
					}
				}
			}
			edgeIdx++;
		}
	}

	/**
	 * Traverses the graph to every direction.
	 */
	private void traverseInternal(int cellId, int cellIds[], byte level, byte levels[]) {

		int edgeEntries[] = graph.getEdgeEntries();
		int edgeSourceIds[] = graph.getEdgeSourceIds();
		int edgeTargetIds[] = graph.getEdgeTargetIds();
		int edgeIds[] = graph.getEdgeIds();
		byte edgeNoTurnBits[] = graph.getEdgeNoTurnBits();

		//begin algorithm
		while (pqSize > 0) {

			// get next
			pqRemove();

			int targetId = edgeTargetIds[pqrEdgeIdx];

			// Setting the sign bit marks the vertex visited and keeps the reaching edge in the
			// lower 31 bits.
			wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE;

			// Vertices outside the cell, which include the exits, are reached but never expanded.
			if (cellId == cellIds[targetId]) {

				int sourceId = targetId;

				//find all outgoing from this vertex
				int edgeIdx = edgeEntries[sourceId];
				// Bit k of the incoming edge's no-turn byte refers to the k-th outgoing edge of
				// this vertex. That is why noTurnBit shifts for every edge, including those
				// skipped by level.
				int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
				int noTurnBit = 1;

				do {

					int toLevel = levels[edgeIdx];
					if (toLevel >= level) {

						targetId = edgeTargetIds[edgeIdx];
						// only targets not yet visited; turn restrictions
						// apply unless ignoreRestrictions is set
						if (wgbs[targetId] >= 0) {

							boolean mayTurn = true;
							if (noTurnBits != 0) {
								if (!ignoreRestrictions) {
									mayTurn &= ((noTurnBits & noTurnBit) == 0);
								}
							}

							if (!ignoreOneWays) {
								mayTurn &= ((edgeIds[edgeIdx] & 0x80000001) != 0x80000000);
							}

							if (mayTurn) {
								double cost = pqrCost + edgeCosts[edgeIdx];
								pqInsertOrUpdate(edgeIdx, cost, targetId);
							}
						}
					}
					noTurnBit <<= 1;
					edgeIdx++;

				} while (sourceId == edgeSourceIds[edgeIdx]);
			}
		}
	}

	/**
	 * Creates a path from the specified target
	 * back to the source of a traversal.
	 * Reverses the array of edgeIdx implicitly.
	 *
	 * @param toTargetId the targetId of the edge the path should end with
	 * @return an array of edgeIdx or null, if no route exists
	 */
	public final int[] makePath(int toTargetId) {

		if (!isVisited(toTargetId)) {
			return null;
		}

		int edgeSourceIds[] = graph.getEdgeSourceIds();

		final int INITIAL_CAPACITY = 1000;
		int[] pathIds = new int[INITIAL_CAPACITY];
		int n = 0;

		// take the last target vertex
		int targetId = toTargetId;

		while (true) {

			if (pathIds.length == n) {
				// grow array
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}

			// remove flag bit
			int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;

			// Only the start vertex holds -1, which masks to Integer.MAX_VALUE.
			if (edgeIdx == Integer.MAX_VALUE) {

				// we have reached the startVertex
				// so, we are done
				break;
			}

			// take the source id of edge
			int sourceId = edgeSourceIds[edgeIdx];

			// add edge to array
			pathIds[n++] = edgeIdx;

			// take this vertex as next target vertex
			targetId = sourceId;
		}

		pathIds = Arrays.copyOf(pathIds, n);

		// reverse
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int z = pathIds[i];
			pathIds[i] = pathIds[j];
			pathIds[j] = z;
		}
		return pathIds;
	}

	/**
	 * Returns all visited vertexIds.
	 *
	 * @return all visited vertexIds
	 */
	public final int[] getVisited() {
		int len = wgbs.length;
		int buffer[] = new int[len / 2];
		int n = 0;

		for (int vertexId = 1; vertexId < len; vertexId++) {
			int edgeIdx = wgbs[vertexId];

			// if marked as visited
			if (edgeIdx < 0) {
				if (buffer.length < vertexId) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				}
				buffer[n++] = vertexId;
			}
		}
		return Arrays.copyOf(buffer, n);
	}

	/**
	 * Reports whether this vertex is marked as visited.
	 *
	 * @param vertexId the vertex to check
	 * @return true, if vertex was visited
	 */
	public final boolean isVisited(int vertexId) {
		// Out-of-range ids and vertex 0 report false, even though wgbs[0] is -1.
		if (vertexId >= 1 && vertexId <= wgbs.length - 1) {
			return wgbs[vertexId] < 0;
		}
		return false;
	}

	/**
	 * Grows the heap.
	 */
	private void pqGrow() {
		// Capacity grows linearly, by 10000 slots each time.
		pqCapacity += PQ_INITIAL_CAPACITY;

		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	/**
	 * Add or update an element to the priority queue.
	 *
	 * @param edgeIdx the edgeIdx of the element
	 * @param cost    the cost of the element
	 */
	private void pqInsertOrUpdate(int edgeIdx, final double cost, int targetId) {

		// already in backing array
		int pqPos = wgbs[targetId];

		// never seen before
		if (0 == pqPos) {

			// The heap is 1-based, so position 0 stays free to mean "not queued".
			pqPos = ++pqSize;

			if (pqSize >= pqCapacity) {
				pqGrow();
			}

			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCosts[pqPos] = cost;
			wgbs[targetId] = pqPos;
		}
		// seen before and entry is cheaper
		else if (pqCosts[pqPos] > cost) {
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCosts[pqPos] = cost;
		} else {
			// seen, old is cheaper, we are ready
			return;
		}
		pqUpheap(pqPos);
	}

	/**
	 * Removes the cheapest element from the priority queue.
	 */
	private void pqRemove() {

		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrCost = pqCosts[1];

		// The removed entry's vertex is left holding a stale position until traverseInternal marks
		// it visited right after.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
	}

	/**
	 * Keeps each queued vertex's wgbs entry pointing at its heap position.
	 */
	private void pqSwap(int pos1, int pos2) {

		int edgeTargetIds[] = graph.getEdgeTargetIds();

		int edgeId1 = pqEdgeIdxs[pos1];
		double cost1 = pqCosts[pos1];

		int edgeId2 = pqEdgeIdxs[pos2];
		double cost2 = pqCosts[pos2];

		pqEdgeIdxs[pos1] = edgeId2;
		pqCosts[pos1] = cost2;

		pqEdgeIdxs[pos2] = edgeId1;
		pqCosts[pos2] = cost1;

		int targetId1 = edgeTargetIds[edgeId1];
		int targetId2 = edgeTargetIds[edgeId2];

		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}

	private void pqUpheap(int pos) {
		int parentPos;
		while (pos != 1) {
			// In a 1-based heap the parent of pos is pos / 2, for example 5 -> 2.
			parentPos = pos >> 1;

			// Equal costs still swap upward; only a strictly cheaper parent stops the loop.
			if (pqCosts[parentPos] < pqCosts[pos]) {
				return;
			}
			pqSwap(pos, parentPos);

			pos = parentPos;
		}
	}

	private void pqDownheap(int pos) {

		int childLeftPos = pos << 1;

		while (childLeftPos <= pqSize) {

			int childRightPos = childLeftPos + 1;
			if (childRightPos <= pqSize) {
				if (pqCosts[childRightPos] < pqCosts[childLeftPos]) {
					childLeftPos = childRightPos;
				}
			}
			if (pqCosts[pos] < pqCosts[childLeftPos]) {
				return;
			}

			pqSwap(pos, childLeftPos);

			pos = childLeftPos;
			childLeftPos = pos << 1;
		}
	}
}
