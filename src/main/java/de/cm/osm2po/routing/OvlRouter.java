/*
 * Finds least-cost routes over a graph extended by an overlay of extra vertices and edges. It runs
 * a Dijkstra search that acts as A* when a heuristic factor is set and coordinates exist. init
 * prepares costs and options, traverseInternal pops vertices from a binary heap and relaxes their
 * base, ramp, virtual or overlay edges, and makePath walks back through the recorded edges. One
 * per-vertex array, wgbs, is shared by search and heap: zero means unseen, a positive value is the
 * vertex's heap slot, and a negative value marks it settled while keeping the edge it was reached
 * by. A router serves one search at a time, so reset must come before the next traverse or
 * findPath.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

public class OvlRouter implements MultiPathRouter, OverlayAware {

    private Log log = new Log();

    /**
     * Heap arrays start with this many slots and grow by the same amount each time.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    /**
     * The heap is 1-based, so slot 0 is never used and entries fill slots 1 to pqSize.
     */
    private int pqSize;
    private int pqCapacity;
    private int[] pqEdgeIdxs;
    private int[] pqTargetIds;
    /**
     * Parallel heap arrays: pqCostsR holds the real cost so far, and pqCostsH holds that cost plus
     * the heuristic, which orders the heap.
     */
    private double[] pqCostsR;
    private double[] pqCostsH;
    private int[] wgbs;

    /**
     * Filled by pqRemove with the root entry just taken off the heap, then read by
     * traverseInternal.
     */
    private int pqrEdgeIdx;
    private int pqrTargetId;
    private double pqrCostR;

    private OverlayGraph overlayGraph;

    /**
     * Vertex ids and edge indexes at or above these limits belong to the overlay; both are set
     * from base array lengths in init.
     */
    private int firstVirtualVertexId;
    private int firstVirtualEdgeIdx;
    private float[] edgeCosts;
    private boolean findShortestPath;
    private boolean ignoreOneWays;
    private boolean ignoreRestrictions;

    private float[] lats;
    private float[] lons;
    private float targetLat;
    private float targetLon;
    /**
     * Scales coordinate distance into a cost estimate; 0 turns the heuristic off.
     */
    private double heuristicFactor = 0.E0;

    private double maxCost;
    private boolean dirty;


    /**
     * Clears the in-use flag so init accepts a new search, and drops the search arrays and overlay
     * graph.
     */
    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqTargetIds = null;
        pqCostsR = null;
        pqCostsH = null;
        wgbs = null;
        overlayGraph = null;
    }


    public void setLog(Log log) {
        this.log = log;
        // A null log falls back to a fresh default Log.
        if (null == this.log) this.log = new Log();
    }


    /**
     * Results stay in wgbs for makePath, isVisited and getVisited until reset.
     */
    public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        init(overlayGraph, targetId, maxCost, params);
        traverseInternal(sourceId, targetId);
    }


    public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(new OverlayGraph(graph), sourceId, targetId, maxCost, params);
    }


    /**
     * Returns null when the target was not settled within maxCost.
     */
    public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(overlayGraph, sourceId, targetId, maxCost, params);
        return makePath(targetId);
    }


    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        init(new OverlayGraph(graph), targetId, maxCost, params);
        traverseInternal(sourceId, targetId);
        return makePath(targetId);
    }


    private void init(OverlayGraph overlayGraph, int targetId, float maxCost, Properties params) {
        // A second search without reset throws instead of mixing state from two runs.
        if (dirty)
            throw new IllegalStateException("Router already in use. Call reset() first.");
        dirty = true;
        this.overlayGraph = overlayGraph;
        Graph graph = overlayGraph.getGraph();
        firstVirtualEdgeIdx = graph.getEdgeIds().length;
        firstVirtualVertexId = graph.getEdgeEntries().length;
        this.maxCost = maxCost;

        // Null params count as empty, so every option takes its default of false or 0.
        if (null == params) params = new Properties();
        findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));

        // Shortest path uses km costs; otherwise hour costs are used and the heuristic factor is
        // scaled down.
        if (findShortestPath) {
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
            heuristicFactor /= 110;
        }

        // Without coordinates the heuristic is forced to 0, making the search plain Dijkstra.
        if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
            heuristicFactor = 0;
        } else {
            lats = graph.getLats();
            lons = graph.getLons();

            // Target coordinates come from the base arrays, or from the overlay node for overlay
            // targets.
            if (targetId < firstVirtualVertexId) {
                targetLat = lats[targetId];
                targetLon = lons[targetId];
            } else {
                OverlayNode node = this.overlayGraph.getOverlayNode(targetId);
                targetLat = node.getLat();
                targetLon = node.getLon();
            }
        }

        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqTargetIds = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];

        // A fresh zero-filled array marks every vertex as unseen.
        wgbs = new int[this.overlayGraph.getMaxVertexId() + 1];
    }


    private void traverseInternal(int fromSourceId, int toTargetId) {
        Graph graph = overlayGraph.getGraph();
        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        // Marks vertex 0 as settled so it is never queued or expanded.
        wgbs[0] = -1;

        // The source starts at cost 0 with the marker edge firstVirtualEdgeIdx - 1; makePath stops
        // when it reaches this edge.
        pqInsertOrUpdate(firstVirtualEdgeIdx - 1, 0, fromSourceId);

        while (pqSize > 0) {

            pqRemove();

            // Check if any outgoing edge has to be extended        

            int targetId = pqrTargetId;
            // Must follow pqRemove, because pqSwap there writes a heap slot for this vertex. The
            // sign bit marks it settled while the low bits keep its edge, and breaking here leaves
            // the target settled for makePath.
            wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE; // mark as visited 
            if (targetId == toTargetId) break;

            int sourceId = targetId;

            if (sourceId >= firstVirtualVertexId) { // overlay vertices are expanded separately
                expandOverlayGraphVertex(sourceId, pqrCostR);
                continue;
            }

            int edgeIdx = edgeEntries[sourceId];
            int noTurnBit = 1;

            int noTurnBits = 0;

            // Turn bits come from the edge used to arrive; for an overlay edge, the bits of its
            // underlying base edge are used.
            if (pqrEdgeIdx < firstVirtualEdgeIdx)
                noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            else {
                OverlayEdge overlayEdge = overlayGraph.getOverlayEdge(pqrEdgeIdx);
                noTurnBits = edgeNoTurnBits[overlayEdge.getEdgeIdx()];
            }


            // Edges are grouped by source, so the loop starts at edgeEntries[sourceId] and runs
            // until edgeSourceIds changes. Bit i of the arriving edge's turn bits forbids the i-th
            // outgoing edge; for example, bits 0b010 block only the second edge.
            do { // L(sourceId) loop of all edges exiting sourceId

                int pqIdx = edgeIdx;
                double costs = calcEdgeCost(edgeIdx);
                // When a ramp exists, the search jumps to the ramp's overlay target with the
                // ramp's own cost, and records the ramp index as the edge.
                OverlayEdge ramp = overlayGraph.getEdgeRamp(edgeIdx);
                if (ramp != null) {
                    targetId = ramp.getTargetId();
                    costs = findShortestPath ? ramp.getKm() : ramp.getH();
                    pqIdx = ramp.getIdx();
                } else {
                    targetId = edgeTargetIds[edgeIdx];
                }

                // Settled vertices hold negative values and are skipped; unseen (0) or queued
                // (positive) ones may improve.
                if (wgbs[targetId] >= 0) { // Not visited? Not optimal? Expand!

                    boolean mayTurn = true;
                    if ((noTurnBits != 0) && !ignoreRestrictions)
                        mayTurn &= (((noTurnBits & noTurnBit) == 0));

                    // An edge is refused when its id has the sign bit set and the lowest bit
                    // clear; MIN_VALUE|2 is refused, MIN_VALUE|3 passes.
                    if (!ignoreOneWays)
                        mayTurn &= (((edgeIds[edgeIdx] & (1 | Integer.MIN_VALUE)) != Integer.MIN_VALUE));

                    if (mayTurn) {
                            costs += pqrCostR;
                        // Costs at or above maxCost are never queued, so vertices beyond that
                        // budget stay unsettled.
                        if (costs < maxCost) {
                            pqInsertOrUpdate(pqIdx, costs, targetId);
                        }
                    }

                }

                edgeIdx++;
                noTurnBit <<= 1;

            } while (sourceId == edgeSourceIds[edgeIdx]); // end of L(sourceId)

            // expand virtual edges

            OverlayEdge[] virtualEdges = overlayGraph.getOutgoingVirtualEdges(sourceId);
            // Virtual edges leaving a base vertex are relaxed without turn or one-way checks.
            if (virtualEdges != null) {
                for (OverlayEdge oe : virtualEdges) {
                    if (wgbs[oe.getTargetId()] < 0) continue; // visited
                    double costs = pqrCostR + (findShortestPath ? oe.getKm() : oe.getH());
                    if (costs < maxCost) pqInsertOrUpdate(oe.getIdx(), costs, oe.getTargetId());
                }
            }

        } // end while pqSize > 0
    }


    /**
     * Overlay vertices skip turn restrictions and apply only the one-way test on each edge's
     * underlying base edge; a vertex without outgoing overlay edges adds nothing.
     */
    private void expandOverlayGraphVertex(int sourceId, double fromCost) {

        OverlayEdge[] outgoingOverlayEdges = overlayGraph.getOutgoingOverlayEdges(sourceId);
        if (null == outgoingOverlayEdges)
            return;
        Graph graph = overlayGraph.getGraph();

        for (int i = 0; i < outgoingOverlayEdges.length; i++) {
            OverlayEdge edge = outgoingOverlayEdges[i];
            int targetId = edge.getTargetId();
            if (wgbs[targetId] >= 0) { // Not visited? Not optimal? Expand!
                boolean mayTurn = true;

                if (!ignoreOneWays)
                    mayTurn = (((graph.getEdgeIds()[edge.getEdgeIdx()] & (1 | Integer.MIN_VALUE)) != Integer.MIN_VALUE));

                if (mayTurn) {
                    double cost = fromCost + (findShortestPath ? edge.getKm() : edge.getH());
                    if (cost < maxCost) pqInsertOrUpdate(edge.getIdx(), cost, edge.getTargetId());
                }
            }
        }
    }


    /**
     * Build path from target vertex using recorded shortest paths
     */
    public int[] makePath(int toTargetId) {
        // Returns null when the target was never settled; when the target is the source, the loop
        // ends at once and yields an empty array.
        if (!isVisited(toTargetId)) return null;
        int[] edgeSourceIds = overlayGraph.getGraph().getEdgeSourceIds();
        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0;
        int targetId = toTargetId;
        while (true) {
            if (pathIds.length == n) pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            // Masking off the sign bit recovers the edge index stored when the vertex was settled.
            int edgeIdx = wgbs[targetId] & (Integer.MAX_VALUE);
            if (edgeIdx == firstVirtualEdgeIdx - 1) break;
            int sourceId = 0;
            // The previous vertex comes from the base edge arrays, or from the overlay edge for
            // indexes at or above firstVirtualEdgeIdx.
            if (edgeIdx < firstVirtualEdgeIdx)
                sourceId = edgeSourceIds[edgeIdx];
            else
                sourceId = overlayGraph.getOverlayEdge(edgeIdx).getSourceId();
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
        // Edges were collected target-first. Path s-e1-a-e2-t gathers [e2, e1], and reversing
        // gives [e1, e2].
        pathIds = Arrays.copyOf(pathIds, n);
        // reverse path
        int j = n - 1;
        for (int i = 0; i < j; i++, j--) {
            int z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }
        return pathIds;
    }


    /**
     * Lists settled base vertices in ascending id order, from 1 upward, skipping overlay vertices.
     */
    public final int[] getVisited() {
        int len = wgbs.length;
        int[] buffer = new int[len / 2];
        int n = 0;
        for (int vertexId = 1; vertexId < len; vertexId++) {
            int edgeIdx = wgbs[vertexId];
            boolean visited = edgeIdx < 0; // Negative edge idx means visited
            boolean nonvirtual = vertexId < firstVirtualVertexId; // Virtual vertices are excluded
            if (visited && nonvirtual) {
                // Grows to 1.5 times plus one, so even an empty starting buffer gets room.
                if (buffer.length == n) buffer = Arrays.copyOf(buffer, (int) (n * 1.5) + 1);
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }


    /**
     * Ids outside 1 to wgbs.length - 1 count as not visited.
     */
    public final boolean isVisited(int vertexId) {
        if (vertexId < 1 || vertexId > wgbs.length - 1)
            return false;
        return wgbs[vertexId] < 0; // Negative edge idx means visited
    }


    /**
     * Heuristic estimate: the coarse distance from the vertex to the target times heuristicFactor,
     * or 0 when the factor is 0.
     */
    private double calcVertexCost(int vertexId) {
        double h = 0;
        if (heuristicFactor != 0) {
            float lat, lon;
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


    /**
     * Used only for base edges; ramp, virtual and overlay edges supply their own km or hour
     * values.
     */
    protected double calcEdgeCost(int edgeIdx) {
        return edgeCosts[edgeIdx];
    }


    /**
     * All four arrays grow together so heap slots stay aligned; wgbs slot numbers remain valid.
     */
    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
        pqTargetIds = Arrays.copyOf(pqTargetIds, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }


    /**
     * A new vertex is appended at slot ++pqSize and records its slot in wgbs. A queued vertex
     * changes only if the new cost is strictly lower, and keeps its heuristic part.
     */
    private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
        int pqPos = wgbs[targetId]; // queue position of the vertex, 0 if not queued yet
        if (0 == pqPos) {  // not in the pq yet
            pqPos = ++pqSize;
            // Slot pqSize must exist, so growth happens once pqSize reaches capacity; at 10000
            // entries, capacity rises to 20000.
            if (pqSize >= pqCapacity) pqGrow();
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + calcVertexCost(targetId);
            pqTargetIds[pqPos] = targetId;
            wgbs[targetId] = pqPos;
        } else {
            if (!(pqCostsR[pqPos] > costR)) return;
            double costH = pqCostsH[pqPos] - pqCostsR[pqPos];
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + costH;
        }
        // Costs only enter or drop here, so moving up is enough to restore heap order.
        pqUpheap(pqPos);
    }


    /**
     * Swaps the root with the last entry and sifts down; with one entry, the swap is with itself.
     */
    private void pqRemove() {
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrTargetId = pqTargetIds[1];
        pqrCostR = pqCostsR[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }


    /**
     * Updates wgbs for both vertices so each vertex's stored slot stays in step with the heap.
     */
    private void pqSwap(int pos1, int pos2) {
        int edgeIdx1 = pqEdgeIdxs[pos1];
        int targetId1 = pqTargetIds[pos1];
        double costR1 = pqCostsR[pos1];
        double costH1 = pqCostsH[pos1];

        int edgeIdx2 = pqEdgeIdxs[pos2];
        int targetId2 = pqTargetIds[pos2];
        double costR2 = pqCostsR[pos2];
        double costH2 = pqCostsH[pos2];

        pqEdgeIdxs[pos1] = edgeIdx2;
        pqTargetIds[pos1] = targetId2;
        pqCostsR[pos1] = costR2;
        pqCostsH[pos1] = costH2;

        pqEdgeIdxs[pos2] = edgeIdx1;
        pqTargetIds[pos2] = targetId1;
        pqCostsR[pos2] = costR1;
        pqCostsH[pos2] = costH1;

        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;
    }


    /**
     * Stops only when the parent is strictly cheaper, so equal costs move up.
     */
    private void pqUpheap(int pos) {
        int parentPos;
        while (pos != 1) {
            parentPos = pos >> 1;
            if (pqCostsH[parentPos] < pqCostsH[pos])
                break;
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }


    /**
     * Compares with the cheaper child and stops once the entry is strictly cheaper than it.
     */
    private void pqDownheap(int pos) {
        int childPos;
        childPos = pos << 1;
        while (childPos <= pqSize) {
            int childRightPos = childPos + 1;
            if ((childRightPos <= pqSize) && (pqCostsH[childRightPos] < pqCostsH[childPos])) {
                childPos = childRightPos;
            }
            if (pqCostsH[pos] < pqCostsH[childPos])
                break;
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }


}
