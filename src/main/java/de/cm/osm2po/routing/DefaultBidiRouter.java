package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

public class DefaultBidiRouter implements SingleTargetRouter {

	/**
	 * The sign bit marks a vertex as settled and the low 31 bits then hold the edge it was reached
	 * by. In a wgbs array, 0 means unseen, a positive value is a heap position and a negative
	 * value means settled.
	 */
	private static final int FLAG_SETTLED = (int) (1L << 31);

	private static final int PQ_INITIAL_CAPACITY = 10000;

	private Log log;
	{ log = new Log(); }

	// priority queues are binary heaps of size pqCapacity
	//  pqSize current size
	//  pqCapacity maximum size
	//  pqEdgeIdxs edge indexes
	//  pqCost are path-costs of edgeIds

	// forward pq
	private int fwdPqSize;
	private int fwdPqCapacity;
	private int[] fwdPqEdgeIdxs;
	private double[] fwdPqCost;

	// last polled/removed element (of forward pq) branching node
	private int fwdPqrEdgeIdx;
	private double fwdPqrCost;

	// working bucket of forward source
	private int[] fwdWgbs;

	// path-costs of the vertices the forward search has settled
	private double[] fwdCosts;

	// backward pq
	private int revPqSize;
	private int revPqCapacity;
	private int[] revPqEdgeIdxs;
	private double[] revPqCost;

	// last polled/removed element (of backward pq) branching node
	private int revPqrEdgeIdx;
	private double revPqrCost;

	// working bucket of backward source
	private int[] revWgbs;

	// path-costs of the vertices the backward search has settled
	private double[] revCosts;

	// references to graph and its data arrays
	private Graph graph;
	private int[] edgeSourceIds, edgeTargetIds, edgeIds, edgeEntries, edgeIdxsR, edgeEntriesR;
	private byte[] edgeNoTurnBits, edgeNoTurnBitsR;
	private float[] edgeCosts;

	// route options before each finding
	private boolean ignoreOneWays, findShortestPath, ignoreRestrictions;

	// maximum path-costs allowed
	private double maxCost;

	// cheapest meeting of both searches so far: vertex, edges on both sides, path-costs
	private int junctionId, fwdJunctionEdgeIdx, revJunctionEdgeIdx;
	private double junctionCost;

	// remember if pq ist dirty
	private boolean dirty;


	private void checkDirty() {
		if (dirty) throw new IllegalStateException("Router already in use. Call reset() first.");
	}

	@Override
	public void reset() {
		dirty = false;

		// remove working data -> gc now
		fwdPqEdgeIdxs = null;
		fwdPqCost = null;
		fwdWgbs = null;
		fwdCosts = null;
		revPqEdgeIdxs = null;
		revPqCost = null;
		revWgbs = null;
		revCosts = null;
	}

	private void init(final Graph graph, int sourceId, int targetId, final float maxCost, final Properties options) {

		// init throws if a previous search was not followed by reset(). dirty is set before any
		// arrays are allocated.
		checkDirty();

		this.dirty = true;
		this.maxCost = maxCost;
		this.graph = graph;
		junctionId = fwdJunctionEdgeIdx = revJunctionEdgeIdx = 0;
		// Starting the best meeting at maxCost also caps the search: the loop stops once the two
		// polled costs together reach it.
		junctionCost = maxCost;

		// A null options argument leaves all three flags false.
		final Properties opt = null == options ? new Properties() : options;
		findShortestPath   = Boolean.valueOf(opt.getProperty("findShortestPath",   "false"));
		ignoreRestrictions = Boolean.valueOf(opt.getProperty("ignoreRestrictions", "false"));
		ignoreOneWays      = Boolean.valueOf(opt.getProperty("ignoreOneWays",      "false"));

		if (findShortestPath) edgeCosts = graph.getEdgeCostsKm();
		else                  edgeCosts = graph.getEdgeCostsH();

		edgeIds         = graph.getEdgeIds();
		edgeEntries     = graph.getEdgeEntries();
		edgeSourceIds   = graph.getEdgeSourceIds();
		edgeTargetIds   = graph.getEdgeTargetIds();
		edgeNoTurnBits  = graph.getEdgeNoTurnBits();

		edgeEntriesR    = graph.getEdgeEntriesR();
		edgeIdxsR       = graph.getEdgeIdxsR();
		edgeNoTurnBitsR = graph.getEdgeNoTurnBitsR();

		// There is one vertex id per entry of edgeEntries, including sentinel 0.
		final int nVertices = edgeEntries.length;

		// reset (forward) priority queue
		fwdPqSize = 0;
		fwdPqCapacity = PQ_INITIAL_CAPACITY;
		fwdPqEdgeIdxs = new int[fwdPqCapacity];
		fwdPqCost = new double[fwdPqCapacity];
		fwdPqrEdgeIdx = 0;
		fwdPqrCost = 0.0;

		// prepare working data for (forward) source
		// in this algorithm each vID has exactly one passed node
		// so we can use one array, not nVertices * levels data
		fwdWgbs = new int[nVertices];
		fwdCosts = new double[nVertices];

		// vID 0 is a sentinel and always counts as settled
		fwdWgbs[0] = FLAG_SETTLED;

		// reset (backward) priority queue
		revPqSize = 0;
		revPqCapacity = PQ_INITIAL_CAPACITY;
		revPqEdgeIdxs = new int[revPqCapacity];
		revPqCost = new double[revPqCapacity];
		revPqrEdgeIdx = 0;
		revPqrCost = 0.0;

		// prepare working data for (backward) source
		// in this algorithm each vID has exactly one passed node
		// so we can use one array, not nVertices * levels data
		revWgbs = new int[nVertices];
		revCosts = new double[nVertices];

		// vID 0 is a sentinel and always counts as settled
		revWgbs[0] = FLAG_SETTLED;
	}


	/**
	 * Set a log implementation. Might be useful for debugging purpose
	 * @param log null sets Log.empty() as null-implementation
	 * @throws IllegalStateException when router is already in use
	 */
	@Override
	public void setLog(final Log log) {
		checkDirty();
		this.log = null == log ? Log.empty() : log;
	}

	
	/**
	 * 
	 * @return null when no path found
	 */
	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties options) {

		// traverse leaves the router dirty, so reset() is needed before the next search.
		final int junctionId = traverse(graph, sourceId, targetId, maxCost, options);
		// 0 is the sentinel vertex, so it can only mean no meeting was found.
		if (junctionId == 0) return null;

		// extract edge paths on both sides of the junction
		final int[] fwdPath = makePath(junctionId, false);
		final int[] revPath = makePath(junctionId, true);

		// combine paths
		final int[] path = new int[fwdPath.length + revPath.length];
		System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
		System.arraycopy(revPath, 0, path, fwdPath.length, revPath.length);

		return path;
	}


	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties options) {
		// This searches the overlay's plain graph.
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, options);
	}


	/**
	 * 
	 * @return the vertex where both searches meet, 0 when no path found
	 */
	private int traverse(final Graph graph, final int sourceId, final int targetId, final float maxCost, final Properties options) {

		init(graph, sourceId, targetId, maxCost, options);

		// mark source and target as settled so they are never re-queued
		fwdWgbs[sourceId] = FLAG_SETTLED;
		revWgbs[targetId] = FLAG_SETTLED;
		// When source and target are equal, both paths come back empty.
		if (sourceId == targetId) return sourceId; // empty path

		// fwdPqrEdgeIdx and fwdPqrCost are still 0 here, so the source is expanded as if reached
		// by edge 0 at cost 0.
		expandFwd(sourceId);
		expandRev(targetId);

		// the target may be queued by the forward search already
		final int fwdWgbTarget = fwdWgbs[targetId];
		// The backward side has nothing queued yet, so a direct forward edge to the target is
		// offered as a meeting with reverse edge 0.
		if (fwdWgbTarget > 0) meet(targetId, fwdPqEdgeIdxs[fwdWgbTarget], 0, fwdPqCost[fwdWgbTarget]);

		for(;;) {

			// Each side polls in cost order, so once the best meeting is no dearer than both last
			// polled costs added together, no cheaper meeting can follow.
			if (junctionCost <= fwdPqrCost + revPqrCost) break; // no cheaper meeting left

			if (fwdPqrCost <= revPqrCost) {

				if (0 == fwdPqSize) break;
				pqRemoveFwd();

				final int settledTargetId = edgeTargetIds[fwdPqrEdgeIdx];
				// This overwrites the stale heap position that pqSwapFwd left for this vertex
				// while removing it, so it must follow pqRemoveFwd.
				fwdWgbs[settledTargetId] = fwdPqrEdgeIdx | FLAG_SETTLED;
				fwdCosts[settledTargetId] = fwdPqrCost;

				// the backward search may have settled (< 0) or queued (> 0) it
				final int revWgb = revWgbs[settledTargetId];
				// Masking off the flag yields the edge that settled the vertex. It is 0 for the
				// target itself, so the turn check then uses edge 0.
				if (revWgb < 0) meet(settledTargetId, fwdPqrEdgeIdx, revWgb & 0x7fffffff, fwdPqrCost + revCosts[settledTargetId]);
				if (revWgb > 0) meet(settledTargetId, fwdPqrEdgeIdx, revPqEdgeIdxs[revWgb], fwdPqrCost + revPqCost[revWgb]);
				expandFwd(settledTargetId);
			}
			else {

				if (0 == revPqSize) break;
				pqRemoveRev();

				final int settledSourceId = edgeSourceIds[revPqrEdgeIdx];
				// This overwrites the stale heap position that pqSwapRev left for this vertex
				// while removing it.
				revWgbs[settledSourceId] = revPqrEdgeIdx | FLAG_SETTLED;
				revCosts[settledSourceId] = revPqrCost;

				// the forward search may have settled (< 0) or queued (> 0) it
				final int fwdWgb = fwdWgbs[settledSourceId];
				if (fwdWgb < 0) meet(settledSourceId, fwdWgb & 0x7fffffff, revPqrEdgeIdx, revPqrCost + fwdCosts[settledSourceId]);
				if (fwdWgb > 0) meet(settledSourceId, fwdPqEdgeIdxs[fwdWgb], revPqrEdgeIdx, revPqrCost + fwdPqCost[fwdWgb]);
				expandRev(settledSourceId);
			}
		}

		// join both searches at the junction
		fwdWgbs[junctionId] = fwdJunctionEdgeIdx | FLAG_SETTLED;
		revWgbs[junctionId] = revJunctionEdgeIdx | FLAG_SETTLED;
		return junctionId;
	}


	/**
	 * keep the meeting at vertexId, arrived by fwdEdgeIdx and left by revEdgeIdx,
	 * if it is the cheapest so far and the turn there is allowed
	 */
	private void meet(final int vertexId, final int fwdEdgeIdx, final int revEdgeIdx, final double cost) {
		// Only a strictly cheaper meeting replaces the current one. Because junctionCost starts at
		// maxCost, meetings costing maxCost or more are never kept.
		if (cost >= junctionCost) return;
		// The turn checked is from the edge arriving by the forward search onto the edge leaving
		// toward the backward search. A nonzero result rejects the meeting.
		if (!ignoreRestrictions && graph.isTurnRestricted(fwdEdgeIdx, revEdgeIdx) != 0) return;

		junctionId = vertexId;
		fwdJunctionEdgeIdx = fwdEdgeIdx;
		revJunctionEdgeIdx = revEdgeIdx;
		junctionCost = cost;
	}


	/**
	 * expand the edges of a vertex: put adjacent nodes on pq
	 * fwdPqrEdgeIdx must hold the edge leading to sourceId
	 */
	private int expandFwd(final int sourceId) {

		final int fromEdgeIdx = fwdPqrEdgeIdx;
		final int noTurnBits = edgeNoTurnBits[fromEdgeIdx];
		int noTurnBit = 1;

		// The first edge is taken unchecked, so edgeEntries[sourceId] must point at an edge
		// leaving sourceId. The loop stops at the first edge with a different source, which needs
		// one entry after the vertex's last edge.
		int edgeIdx = edgeEntries[sourceId];
		do {
			final int targetId = edgeTargetIds[edgeIdx];

			if (0 == (FLAG_SETTLED & fwdWgbs[targetId])) {
			   // targetId has not been settled yet

			   boolean mayTurn = true;
			   // Bit i of the arriving edge's no-turn bits forbids the i-th edge in this vertex's
			   // list. For example, bits 0b101 block the first and third edges.
			   if (noTurnBits != 0 && !ignoreRestrictions) mayTurn &= (noTurnBits & noTurnBit) == 0;
			   // An edge is skipped when its id has the sign bit set and the lowest bit clear.
			   if (!ignoreOneWays)                         mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;

			   if (mayTurn) {
			      final double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, fwdPqrCost, false /* forward */);
			      // A negative cost from calcEdgeCost drops the edge.
			      if (cost >= 0.0) pqInsertOrUpdateFwd(edgeIdx, fwdPqrCost + cost, targetId);
			   }
			}

			edgeIdx++;
			noTurnBit <<= 1;
		}
		while(sourceId == edgeSourceIds[edgeIdx]);

		return 0;
	}


	/**
	 * expand the incoming edges of a vertex: put adjacent nodes on pq
	 * revPqrEdgeIdx must hold the edge leaving targetId
	 */
	private int expandRev(final int targetId) {

		final int fromEdgeIdx = revPqrEdgeIdx;
		final int noTurnBits = edgeNoTurnBitsR[fromEdgeIdx];
		int noTurnBit = 1;

		// Incoming edges are reached through edgeIdxsR. edgeEntriesR gives the first slot for
		// targetId, and the following slots list further incoming edges.
		int edgeIdxIdx = edgeEntriesR[targetId];
		int edgeIdx = edgeIdxsR[edgeIdxIdx];

		do {
			final int sourceId = edgeSourceIds[edgeIdx];

			if (0 == (FLAG_SETTLED & revWgbs[sourceId])) {
				// sourceId has not been settled yet

				boolean mayTurn = true;
				if (noTurnBits != 0 && !ignoreRestrictions) mayTurn &= (noTurnBits & noTurnBit) == 0;
				if (!ignoreOneWays) mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;

				if (mayTurn) {
					final double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, revPqrCost, true /* reverse */);
					if (cost >= 0.0) pqInsertOrUpdateRev(edgeIdx, revPqrCost + cost, sourceId);
				}
			}

			edgeIdx = edgeIdxsR[++edgeIdxIdx];
			noTurnBit <<= 1;
		}
		while(targetId == edgeTargetIds[edgeIdx]);

		return 0;
	}


	/**
	 * make path of edges, stored by "working[GoodBuckets]"
	 * @return edge indexes in travel order, possibly empty
	 */
	private final int[] makePath(final int junctionId, final boolean reverse) {

		// The forward walk steps to an edge's source and the reverse walk to its target. Only the
		// forward list comes out backwards.
		final int[] edgeVertexIds = reverse ? edgeTargetIds : edgeSourceIds;
		final int[] wgbs = reverse ? revWgbs : fwdWgbs;

		int INITIAL_CAPACITY = 1000;

		// buffer of edge indexes, walked back from the junction
		int[] pathIds = new int[INITIAL_CAPACITY];
		int n = 0;
		int vertexId = junctionId;

		for(;;) {
			// The buffer grows before writing, by 1000 entries each time.
			if (pathIds.length == n) pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			// Edge index 0 marks the start of either search, which ends the walk back.
			final int edgeIdx = wgbs[vertexId] & 0x7fffffff;
			if (edgeIdx == 0) break;
			vertexId = edgeVertexIds[edgeIdx];
			pathIds[n++] = edgeIdx;
		}

		pathIds = Arrays.copyOf(pathIds, n);

		// invert order of edge indexes for forward path
		if (!reverse)
			for (int i=0, j = n-1; i < j; i++, j--) {
				final int z = pathIds[i];
				pathIds[i] = pathIds[j];
				pathIds[j] = z;
			}

		return pathIds;
	}


	@Override
	public final int[] getVisited() {
		// A vertex settled by both searches is listed twice. This must be called before reset(),
		// which nulls the arrays.
		final int[] fwdVisited = getVisited(false /*forward*/);
		final int[] revVisited = getVisited(true /*reverse*/);

		final int[]  visited = new int[fwdVisited.length + revVisited.length];
		System.arraycopy(fwdVisited, 0, visited, 0                 , fwdVisited.length);
		System.arraycopy(revVisited, 0, visited, fwdVisited.length , revVisited.length);

		return visited;
	}


	private final int[] getVisited(final boolean reverse) {

		final int[] wgbs = reverse ? revWgbs : fwdWgbs;
		final int len = wgbs.length;
		// Half the array length is an initial guess. For example, 10 vertex ids give a buffer of
		// 5.
		int[] buffer = new int[len / 2];

		int n = 0;
		int vID;
		for (vID = 1; vID < len; vID++) {

			final int edgeIdxes = wgbs[vID];
			if (edgeIdxes < 0) {
				// n always stays below vID, so growing whenever the length is below vID keeps
				// buffer[n] in range.
				if (buffer.length < vID) buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				buffer[n++] = vID;
			}
		}

		return Arrays.copyOf(buffer, n);
	}


	/**
	 * @param reverse true for the reverse search direction
	 */
	protected double calcEdgeCost(final int edgeIdx, final int fromEdgeIdx, final double costToHere, final boolean reverse) {
		return edgeCosts[edgeIdx];
	}


	private void pqGrowFwd() {
		fwdPqCapacity += PQ_INITIAL_CAPACITY;
		fwdPqEdgeIdxs = Arrays.copyOf(fwdPqEdgeIdxs, fwdPqCapacity);
		fwdPqCost = Arrays.copyOf(fwdPqCost, fwdPqCapacity);

		log.debug("Forward priority queue capacity increased to " + fwdPqCapacity);
	}

	private void pqInsertOrUpdateFwd(final int edgeIdx, final double cost, final int targetId) {
		
		int pqPos = fwdWgbs[targetId];

		if (0 == pqPos) {

			// increase pq-size, enlarge if necessary
			pqPos = ++fwdPqSize;
			// Heap slot 0 is never used because positions start at 1. For example, with capacity
			// 10000 the entry at position 10000 would not fit, so the queue grows by 10000 once
			// size reaches capacity.
			if (fwdPqSize >= fwdPqCapacity) pqGrowFwd();

			// enqueue the new virtual prio-queue-node
			fwdPqEdgeIdxs[pqPos] = edgeIdx;
			fwdPqCost[pqPos] = cost;

			// put this vID as the active vID
			// pointing to it's pq-node
			fwdWgbs[targetId] = pqPos;
		}

		// pqNode already exist
		// but may be new path has lower cost
		else {

			// Only a strictly lower cost replaces the entry. Costs only fall, so an up-heap alone
			// restores order.
			if (fwdPqCost[pqPos] > cost) {
				// update pq-node
				fwdPqEdgeIdxs[pqPos] = edgeIdx;
				fwdPqCost[pqPos] = cost;
			}
			else return;
		}

		// restore heap order
		pqUpheapFwd(pqPos);
	}

	/**
	 * The result of pqRemove-call is the fwdPqr*-vars
	 */
	private void pqRemoveFwd() {

		// result entered here
		fwdPqrEdgeIdx = fwdPqEdgeIdxs[1];
		fwdPqrCost = fwdPqCost[1];

		// Swapping the root with the last entry lets the shrink drop it. A single entry swaps with
		// itself.
		pqSwapFwd(1 /* from tip */, fwdPqSize /* to to-be-removed last element */);

		// reduc size and remove last element
		fwdPqSize--;

		// no effort - only acts if size > 1
		pqDownheapFwd(1);
	}

	private void pqSwapFwd(final int pos1, final int pos2) {

		final int edgeIdx1 = fwdPqEdgeIdxs[pos1];
		final int edgeIdx2 = fwdPqEdgeIdxs[pos2];

		final double cost1 = fwdPqCost[pos1];
		final double cost2 = fwdPqCost[pos2];

		fwdPqEdgeIdxs[pos1] = edgeIdx2;
		fwdPqCost[pos1] = cost2;

		fwdPqEdgeIdxs[pos2] = edgeIdx1;
		fwdPqCost[pos2] = cost1;

		// keep wbgs pointers consistent
		final int targetId1 = edgeTargetIds[edgeIdx1];
		final int targetId2 = edgeTargetIds[edgeIdx2];

		fwdWgbs[targetId1] = pos2;
		fwdWgbs[targetId2] = pos1;
	}

	private void pqUpheapFwd(int pos) {
		while(pos != 1) {
			final int parentPos = pos >> 1;
			if (fwdPqCost[parentPos] < fwdPqCost[pos]) break;
			pqSwapFwd(pos, parentPos);
			pos = parentPos;
		}
	}

	private void pqDownheapFwd(int pos) {

		int childPos = pos << 1;
		while (childPos <= fwdPqSize) {
			final int childRightPos = childPos + 1;
			// Descending into the cheaper child keeps the parent no dearer than either child.
			if (childRightPos <= fwdPqSize && fwdPqCost[childRightPos] < fwdPqCost[childPos]) childPos = childRightPos;
			if (fwdPqCost[pos] < fwdPqCost[childPos]) break;
			pqSwapFwd(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}

	private void pqGrowRev() {
		revPqCapacity += PQ_INITIAL_CAPACITY;
		revPqEdgeIdxs = Arrays.copyOf(revPqEdgeIdxs, revPqCapacity);
		revPqCost = Arrays.copyOf(revPqCost, revPqCapacity);
		log.debug("Reverse priority queue capacity increased to " + revPqCapacity);
	}

	private void pqInsertOrUpdateRev(final int edgeIdx, final double cost, final int sourceId) {
		
		int pqPos = revWgbs[sourceId];

		if (0 == pqPos) {

			// increase pq-size, enlarge if necessary
			pqPos = ++revPqSize;
			if (revPqSize >= revPqCapacity) pqGrowRev();

			// enqueue the new virtual prio-queue-node
			revPqEdgeIdxs[pqPos] = edgeIdx;
			revPqCost[pqPos] = cost;

			// put this vID as the active vID
			// pointing to it's pq-node
			revWgbs[sourceId] = pqPos;
		}

		// pqNode already exist
		// but may be new path has lower cost
		else {

			if (revPqCost[pqPos] > cost) {
				// update pq-node
				revPqEdgeIdxs[pqPos] = edgeIdx;
				revPqCost[pqPos] = cost;
			}
			else return;
		}

		// restore heap order
		pqUpheapRev(pqPos);
	}

	/**
	 * The result of pqRemove-call is the revPqr*-vars
	 */
	private void pqRemoveRev() {

		// result entered here
		revPqrEdgeIdx = revPqEdgeIdxs[1];
		revPqrCost = revPqCost[1];

		pqSwapRev(1 /* from tip */, revPqSize /* to to-be-removed last element */);

		// reduc size and remove last element
		revPqSize--;

		// no effort - only acts if size > 1
		pqDownheapRev(1);
	}

	private void pqSwapRev(final int pos1, final int pos2) {

		final int edgeIdx1 = revPqEdgeIdxs[pos1];
		final int edgeIdx2 = revPqEdgeIdxs[pos2];

		final double cost1 = revPqCost[pos1];
		final double cost2 = revPqCost[pos2];

		revPqEdgeIdxs[pos1] = edgeIdx2;
		revPqCost[pos1] = cost2;

		revPqEdgeIdxs[pos2] = edgeIdx1;
		revPqCost[pos2] = cost1;

		// keep wbgs pointers consistent
		final int sourceId1 = edgeSourceIds[edgeIdx1];
		final int sourceId2 = edgeSourceIds[edgeIdx2];

		revWgbs[sourceId1] = pos2;
		revWgbs[sourceId2] = pos1;
	}

	private void pqUpheapRev(int pos) {
		while(pos != 1) {
			final int parentPos = pos >> 1;
			if (revPqCost[parentPos] < revPqCost[pos]) break;
			pqSwapRev(pos, parentPos);
			pos = parentPos;
		}
	}

	private void pqDownheapRev(int pos) {

		int childPos = pos << 1;
		while (childPos <= revPqSize) {
			final int childRightPos = childPos + 1;
			if (childRightPos <= revPqSize && revPqCost[childRightPos] < revPqCost[childPos]) childPos = childRightPos;
			if (revPqCost[pos] < revPqCost[childPos]) break;
			pqSwapRev(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}
}
