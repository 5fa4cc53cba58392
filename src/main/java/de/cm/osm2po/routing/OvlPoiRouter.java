/*
 * Runs a one-to-many Dijkstra search over a graph plus its overlay of virtual vertices and edges,
 * stopping once every target is settled or nothing below maxCost is left to queue. Vertex state
 * lives in two arrays sized by the overlay's highest vertex id: wgbs holds the 1-based heap
 * position while a vertex is queued and the sign-marked predecessor edge once it is settled, and
 * bCosts holds the settled cost. The heap is three parallel arrays kept in step by pqSwap. Each
 * traverse needs a reset before the next one, and makePath, getVisited, isVisited and getCost read
 * the last run's result.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Overlay form of the PoiRouter: Dijkstra from one source until all targets,
 * real or virtual vertices, are settled. The source is settled with cost 0.
 */
public class OvlPoiRouter implements MultiTargetRouter, OverlayAware {

    private Log log = new Log();

    /**
     * The heap grows in steps of this size, not by doubling.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    private int pqSize;
    private int pqCapacity;
    private int[] pqEdgeIdxs;
    private int[] pqTargetIds;
    private double[] pqCosts;

    /** vertex id -> priority queue position while open, preceding edge idx with sign bit once settled */
    private int[] wgbs;

    /** vertex id -> settled cost from the source; targets are pre-marked with Float.MIN_VALUE. */
    private float[] bCosts;

    /**
     * Edge, vertex and cost of the entry last taken by pqRemove; traverseInternal reads them right
     * after each removal.
     */
    private int pqrEdgeIdx;
    private int pqrTargetId;
    private double pqrCost;

    private OverlayGraph overlayGraph;

    /**
     * Real edges have indexes below firstVirtualEdgeIdx and real vertices ids below
     * firstVirtualVertexId; anything from these values up belongs to the overlay.
     */
    private int firstVirtualVertexId;
    private int firstVirtualEdgeIdx;
    private float[] edgeCosts;
    private boolean findShortestPath;
    private boolean ignoreOneWays;
    private boolean ignoreRestrictions;

    private double maxCost;
    /**
     * Set by init and cleared only by reset, so a second traverse without reset throws
     * IllegalStateException.
     */
    private boolean dirty;

    /* cost of the most recently reached target */
    private double maxRouteCost;


    /**
     * Nulls the state arrays and clears dirty so traverse may run again; the last run's results
     * can no longer be read afterwards.
     */
    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqTargetIds = null;
        pqCosts = null;
        wgbs = null;
        bCosts = null;
        overlayGraph = null;
        maxRouteCost = 0d;
    }


    public void setLog(Log log) {
        this.log = log;
        // A null argument is replaced by a new Log, so log is not left null.
        if (null == this.log) this.log = new Log();
    }


    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        return findPath(new OverlayGraph(graph), sourceId, targetId, maxCost, params);
    }


    public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(overlayGraph, sourceId, targetId, maxCost, params);
        // Returns null when the target was not settled, for example when it is unreachable or lies
        // at or beyond maxCost.
        return makePath(targetId);
    }


    public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(new OverlayGraph(graph), sourceId, new int[] {targetId}, maxCost, params);
    }


    public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(overlayGraph, sourceId, new int[] {targetId}, maxCost, params);
    }


    public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties params) {
        traverse(new OverlayGraph(graph), sourceId, targetIds, maxCost, params);
    }


    public void traverse(OverlayGraph overlayGraph, int sourceId, int[] targetIds, float maxCost, Properties params) {
        init(overlayGraph, maxCost, params);
        traverseInternal(sourceId, targetIds);
    }


    private void init(OverlayGraph overlayGraph, float maxCost, Properties params) {
        if (dirty)
            throw new IllegalStateException("Router already in use. Call reset() first.");
        dirty = true;
        this.overlayGraph = overlayGraph;
        Graph graph = overlayGraph.getGraph();
        // The count of real edges is the first virtual edge index, and the length of edgeEntries
        // is the first virtual vertex id.
        firstVirtualEdgeIdx = graph.getEdgeIds().length;
        firstVirtualVertexId = graph.getEdgeEntries().length;
        this.maxCost = maxCost;

        if (null == params) params = new Properties();
        // Anything but a case-insensitive "true" counts as false, and findShortestPath switches
        // edge costs from the H array to the Km array; ramps and overlay edges follow the same
        // choice.
        findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        edgeCosts = findShortestPath ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();

        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqTargetIds = new int[pqCapacity];
        pqCosts = new double[pqCapacity];

        // Fresh zeroed arrays mean every vertex starts unqueued (wgbs 0) with cost 0.
        int nVertices = this.overlayGraph.getMaxVertexId() + 1;
        wgbs = new int[nVertices];
        bCosts = new float[nVertices];
    }


    private void traverseInternal(int fromSourceId, int[] targetIds) {
        Graph graph = overlayGraph.getGraph();
        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        int nOpen = targetIds.length;
        // Targets are marked in bCosts so a removal can tell them apart, and the mark is
        // overwritten by the real cost once a target is settled. A target id listed twice counts
        // twice in nOpen but is settled once, so the search then runs until the queue empties, as
        // it does when a target is unreachable.
        for (int i = 0; i < nOpen; i++) bCosts[targetIds[i]] = Float.MIN_VALUE;

        // Vertex 0 is marked as settled so it is never relaxed; isVisited, getCost and getVisited
        // start at id 1.
        wgbs[0] = -1;

        // the source is settled first with cost 0 by the edge before the virtual ones
        pqInsertOrUpdate(firstVirtualEdgeIdx - 1, 0, fromSourceId);

        // Each round settles the cheapest queued vertex. A vertex is removed at most once, because
        // relaxation skips settled ids and pqInsertOrUpdate only lowers entries still queued.
        while (pqSize > 0) {

            pqRemove();

            int targetId = pqrTargetId;
            // A still-marked cost means a target reached for the first time. Costs come out in
            // ascending order, so maxRouteCost ends as the highest target cost.
            if (bCosts[targetId] == Float.MIN_VALUE) {
                nOpen--;
                maxRouteCost = pqrCost;
            }
            // Replacing the stale heap position with the predecessor edge plus the sign bit makes
            // wgbs negative; makePath strips the bit to walk back.
            wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE; // mark as visited
            bCosts[targetId] = (float) pqrCost;
            if (nOpen == 0) return;

            int sourceId = targetId;

            // Virtual ids lie past the end of edgeEntries, so only their outgoing overlay edges
            // are relaxed.
            if (sourceId >= firstVirtualVertexId) { // overlay vertices are expanded separately
                expandOverlayGraphVertex(sourceId, pqrCost);
                continue;
            }

            // Real edges are stored grouped by source: edgeEntries gives the first edge of the
            // group, and the loop goes on while edgeSourceIds still names sourceId. noTurnBit
            // selects bit k for the k-th edge of the group.
            int edgeIdx = edgeEntries[sourceId];
            int noTurnBit = 1;

            int noTurnBits;
            // Turn bans come from the edge the vertex was reached by; for a virtual edge they come
            // from the real edge behind it.
            if (pqrEdgeIdx < firstVirtualEdgeIdx)
                noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            else
                noTurnBits = edgeNoTurnBits[overlayGraph.getOverlayEdge(pqrEdgeIdx).getEdgeIdx()];

            do { // all edges leaving sourceId, a snapped edge is entered by its ramp

                int pqIdx = edgeIdx;
                double costs = edgeCosts[edgeIdx];
                // An edge with a ramp is entered through the overlay instead, and the target, the
                // cost and the recorded predecessor index all come from the ramp.
                OverlayEdge ramp = overlayGraph.getEdgeRamp(edgeIdx);
                if (ramp != null) {
                    targetId = ramp.getTargetId();
                    costs = findShortestPath ? ramp.getKm() : ramp.getH();
                    pqIdx = ramp.getIdx();
                } else {
                    targetId = edgeTargetIds[edgeIdx];
                }

                // A non-negative wgbs means not yet settled: either unqueued (0) or at a heap
                // position.
                if (wgbs[targetId] >= 0) {

                    boolean mayTurn = true;
                    // A set bit for this outgoing edge bans the turn unless ignoreRestrictions is
                    // set; for example, noTurnBits 0b101 bans the first and third edges of the
                    // group.
                    if ((noTurnBits != 0) && !ignoreRestrictions)
                        mayTurn &= ((noTurnBits & noTurnBit) == 0);

                    if (!ignoreOneWays)
                        mayTurn &= ((edgeIds[edgeIdx] & (1 | Integer.MIN_VALUE)) != Integer.MIN_VALUE);

                    if (mayTurn) {
                        costs += pqrCost;
                        // Only costs strictly below maxCost are queued, so a vertex at exactly
                        // maxCost is never settled.
                        if (costs < maxCost) pqInsertOrUpdate(pqIdx, costs, targetId);
                    }
                }

                edgeIdx++;
                noTurnBit <<= 1;

            } while (sourceId == edgeSourceIds[edgeIdx]);

            // After its real edges, a real vertex also relaxes the virtual edges the overlay
            // attaches to it.
            OverlayEdge[] virtualEdges = overlayGraph.getOutgoingVirtualEdges(sourceId);
            if (virtualEdges != null) expandOverlayEdges(virtualEdges, pqrCost);
        }
    }


    private void expandOverlayGraphVertex(int sourceId, double fromCost) {
        OverlayEdge[] outgoingOverlayEdges = overlayGraph.getOutgoingOverlayEdges(sourceId);
        if (outgoingOverlayEdges != null) expandOverlayEdges(outgoingOverlayEdges, fromCost);
    }


    private void expandOverlayEdges(OverlayEdge[] overlayEdges, double fromCost) {
        int[] edgeIds = overlayGraph.getGraph().getEdgeIds();
        for (OverlayEdge edge : overlayEdges) {
            int targetId = edge.getTargetId();
            // Settled targets are skipped, and the one-way test uses the id of the real edge the
            // overlay edge lies on.
            if (wgbs[targetId] < 0) continue;
            if (!ignoreOneWays && (edgeIds[edge.getEdgeIdx()] & (1 | Integer.MIN_VALUE)) == Integer.MIN_VALUE) continue;
            double cost = fromCost + (findShortestPath ? edge.getKm() : edge.getH());
            if (cost < maxCost) pqInsertOrUpdate(edge.getIdx(), cost, targetId);
        }
    }


    /**
     * Builds the path to a settled vertex, virtual edges included; empty for the source.
     */
    public int[] makePath(int toTargetId) {
        // Returns null for unsettled ids and an empty array for the source, whose predecessor is
        // the marker index it was queued with.
        if (!isVisited(toTargetId)) return null;
        int[] edgeSourceIds = overlayGraph.getGraph().getEdgeSourceIds();
        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0;
        int targetId = toTargetId;
        while (true) {
            if (pathIds.length == n) pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            // Walks back from the target: a real edge leads to its source vertex and a virtual one
            // to the overlay edge's source, until the marker edge index is met. The edges are
            // collected target first in a buffer that grows by 1000, then reversed.
            int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;
            if (edgeIdx == firstVirtualEdgeIdx - 1) break;
            if (edgeIdx < firstVirtualEdgeIdx)
                targetId = edgeSourceIds[edgeIdx];
            else
                targetId = overlayGraph.getOverlayEdge(edgeIdx).getSourceId();
            pathIds[n++] = edgeIdx;
        }
        pathIds = Arrays.copyOf(pathIds, n);
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            int z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }
        return pathIds;
    }


    public int[] getVisited() {
        int len = wgbs.length;
        // Starts at about half the vertex count and grows by half when full; only settled real
        // vertices from id 1 up are listed, in ascending id order.
        int[] buffer = new int[len / 2 + 1];
        int n = 0;
        for (int vertexId = 1; vertexId < firstVirtualVertexId && vertexId < len; vertexId++) {
            if (wgbs[vertexId] < 0) { // virtual vertices are excluded
                if (buffer.length == n) buffer = Arrays.copyOf(buffer, (int) (n * 1.5) + 1);
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }


    public boolean isVisited(int vertexId) {
        // Needs a traverse since the last reset, because wgbs is null otherwise.
        return vertexId >= 1 && vertexId <= wgbs.length - 1 && wgbs[vertexId] < 0;
    }


    public float getCost(int vertexId) {
        // Out-of-range ids give 0; a target never settled still shows Float.MIN_VALUE, and other
        // unreached vertices show 0.
        return vertexId >= 1 && vertexId <= wgbs.length - 1 ? bCosts[vertexId] : 0f;
    }


    public float getMaxCost() {
        // 0 after reset; otherwise the cost of the last target settled, which is the largest once
        // all targets are reached.
        return (float) maxRouteCost;
    }


    private void pqGrow() {
        // Grows all three arrays together by 10,000 entries so they stay parallel.
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqTargetIds = Arrays.copyOf(pqTargetIds, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }


    private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {
        // Heap positions start at 1, so 0 in wgbs means not queued. An existing entry is replaced
        // only by a strictly lower cost, so ties keep the first edge found.
        int pqPos = wgbs[targetId]; // queue position of the vertex, 0 if not queued yet
        if (0 == pqPos) {
            pqPos = ++pqSize;
            // Position pqSize must be a valid index, so the arrays grow once pqSize reaches
            // capacity: at capacity 10,000, the 10,000th entry grows them to 20,000 first.
            if (pqSize >= pqCapacity) pqGrow();
            pqTargetIds[pqPos] = targetId;
            wgbs[targetId] = pqPos;
        } else if (!(pqCosts[pqPos] > cost)) {
            return;
        }
        pqEdgeIdxs[pqPos] = edgeIdx;
        pqCosts[pqPos] = cost;
        pqUpheap(pqPos);
    }


    private void pqRemove() {
        // Takes the root, moves the last entry to position 1 and sifts it down. The removed
        // vertex's wgbs keeps its old position until traverseInternal overwrites it.
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrTargetId = pqTargetIds[1];
        pqrCost = pqCosts[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }


    private void pqSwap(int pos1, int pos2) {
        int edgeIdx1 = pqEdgeIdxs[pos1];
        int targetId1 = pqTargetIds[pos1];
        double cost1 = pqCosts[pos1];
        pqEdgeIdxs[pos1] = pqEdgeIdxs[pos2];
        pqTargetIds[pos1] = pqTargetIds[pos2];
        pqCosts[pos1] = pqCosts[pos2];
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqTargetIds[pos2] = targetId1;
        pqCosts[pos2] = cost1;
        // Both moved vertices get their new positions in wgbs, which pqInsertOrUpdate relies on to
        // find queued vertices.
        wgbs[pqTargetIds[pos1]] = pos1;
        wgbs[targetId1] = pos2;
    }


    private void pqUpheap(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            // Stops only when the parent is strictly cheaper, so an equal-cost entry moves above
            // its parent.
            if (pqCosts[parentPos] < pqCosts[pos]) break;
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }


    private void pqDownheap(int pos) {
        for (int childPos = pos << 1; childPos <= pqSize; childPos = pos << 1) {
            int childRightPos = childPos + 1;
            // Takes the right child only when it is strictly cheaper than the left, and stops once
            // the entry is strictly cheaper than that child.
            if (childRightPos <= pqSize && pqCosts[childRightPos] < pqCosts[childPos]) childPos = childRightPos;
            if (pqCosts[pos] < pqCosts[childPos]) break;
            pqSwap(pos, childPos);
            pos = childPos;
        }
    }
}
