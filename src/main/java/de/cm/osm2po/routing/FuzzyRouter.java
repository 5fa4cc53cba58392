/*
 * Runs a multi-source, cost-bounded Dijkstra-style search over a Graph's adjacency arrays and
 * stops once a requested number of target vertices has been settled. A single int per vertex in
 * wgbs holds the vertex state. It is 0 when the vertex is untouched, its positive heap position
 * while it waits in the queue, and a negative value holding the predecessor edge index with the
 * sign bit set once it is settled. pqSwap keeps the binary min-heap in pqEdgeIdxs/pqCosts and wgbs
 * in step, so each vertex sits in the queue at most once and can have its cost lowered in place. A
 * run begins with init, which refuses to start again until reset() clears the dirty flag;
 * makePath, getVisited and isVisited read the wgbs left by the last run.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.VarBooleanArray;

import java.util.Arrays;
import java.util.Properties;

public class FuzzyRouter implements MultiPathRouter {

    /**
     * Starts as a new Log, and setLog swaps in Log.empty() when given null, so the field is not
     * left null by either path.
     */
    private Log log = new Log();

    /**
     * Heap slots are added in steps of this size, first by initPqAndWgb and then by pqGrow.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    /**
     * Number of heap entries, which live at positions 1..pqSize. Position 0 stays unused so the
     * parent of position p is p >> 1 and its children are 2p and 2p+1.
     */
    private int pqSize;
    private int pqCapacity;
    /**
     * Parallel heap arrays: slot p holds the edge that reaches a vertex and the total cost of
     * reaching it through that edge. The vertex itself is edgeTargetIds[pqEdgeIdxs[p]].
     */
    private int[] pqEdgeIdxs;
    private double[] pqCosts;

    /**
     * WGB Array
     */
    private int[] wgbs;
    /**
     * Edge and total cost of the entry last taken off the heap by pqRemove; traverseInternal reads
     * them right after each removal.
     */
    private int pqrEdgeIdx;
    private double pqrCost;
    private Graph graph;
    private float[] edgeCosts;
    /**
     * Exclusive upper bound: an edge whose summed cost is not below it is never queued.
     */
    private double maxCost;
    /**
     * Set by init and cleared only by reset, so a second run without reset throws.
     */
    private boolean dirty;

    @Override
    public void reset() {
        // Dropping the arrays means getVisited, isVisited and makePath need a new run before they
        // can be used again.
        dirty = false;
        pqEdgeIdxs = null;
        pqCosts = null;
        wgbs = null;
    }

    @Override
    public void setLog(final Log log) {
        this.log = log == null ? Log.empty() : log;
    }

    private void initPqAndWgb() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCosts = new double[pqCapacity];
        // One wgbs slot per entry of edgeEntries, which is indexed by vertex id.
        final int nVertices = graph.getEdgeEntries().length;
        wgbs = new int[nVertices];
        // Vertex 0 is marked settled so neither search loop queues it. Because -1 carries no
        // predecessor edge, makePath treats it as a path start.
        wgbs[0] = -1; // don't traverse vertexIdx = 0
    }

    @Override
    public void traverse(final Graph graph, final int sourceId, final int targetId, final float maxCost, final Properties params) {

        // get all (disconnected) bulls-eyes around sourceid
        float lat = graph.getLats()[sourceId];
        float lon = graph.getLons()[sourceId];
        // Asks findClosestVertexIdsSphere for the vertices around the source's coordinates,
        // passing 1f and 8; all results become start candidates.
        final int[] sourceIds = graph.findClosestVertexIdsSphere(lat, lon, 1f, 8);

        // get all (disconnected) bulls-eyes around targetid
        lat = graph.getLats()[targetId];
        lon = graph.getLons()[targetId];
        final int[] targetIds = graph.findClosestVertexIdsSphere(lat, lon, 1f, 8);

        // nTargetIds is the full length of targetIds, so the search ends early only once every
        // nearby target has been settled; otherwise it runs until the queue is empty.
        traverse(graph, sourceIds, targetIds, targetIds.length, maxCost, params);
    }

    @Override
    public void traverse(final OverlayGraph overlayGraph, final int sourceId, final int targetId, final float maxCost, final Properties params) {
        traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
    }

    /**
     * This method traverses the Graph from the given sourceIds
     * to reach nTargetIds different targetIds out of the targetIds array.
     * A sourceId that is also in the targetIds array is not used as a start.
     * A sourceId that has already been visited is skipped.
     *
     * @param graph      the Graph to traverse
     * @param sourceIds  the startPoints
     * @param targetIds  given targets
     * @param nTargetIds how many targets to reach
     * @param maxCost    maxCost or maxDistance to stop traverseing
     * @param params     properties fom the config such as "findShortestPath"
     * @return found vertexIds
     */
    public int[] traverse(final Graph graph, final int[] sourceIds, final int[] targetIds, final int nTargetIds, final float maxCost, final Properties params) {

        // init must come before initPqAndWgb, because the latter reads the graph field that init
        // sets.
        init(graph, maxCost, params);
        initPqAndWgb();
        final int nVertices = graph.getEdgeEntries().length;

        final VarBooleanArray targetIdSet = new VarBooleanArray(nVertices);
        for (int i = 0; i < targetIds.length; i++) {
            targetIdSet.set(targetIds[i], true);
        }

        for (int i = 0; i < sourceIds.length; i++) {
            final int sourceId = sourceIds[i];
            // Skip if target and source is the same OR path already traversed
            if (!targetIdSet.get(sourceId) && wgbs[sourceId] == 0) {
                startWithVertex(sourceId);
            }
        }
        // Targets come back in the order they were settled, which is the order of non-decreasing
        // cost because negative edge costs are never used.
        return traverseInternal(targetIdSet, nTargetIds);
    }

    @Override
    public int[] findPath(final Graph graph, final int sourceId, final int targetId, final float maxCost, final Properties params) {
        traverse(graph, sourceId, targetId, maxCost, params);
        // Null when the run ended without settling targetId, for example because it lay at or
        // beyond maxCost.
        if (!isVisited(targetId)) {
            return null;
        }
        return makePath(targetId);
    }

    @Override
    public int[] findPath(final OverlayGraph overlayGraph, final int sourceId, final int targetId, final float maxCost, final Properties params) {
        return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
    }

    /**
     * Real initialisation for every traverseInternal-Run
     *
     * @param graph   the graph
     * @param maxCost maximum costs
     * @param params  properties from the config
     */
    private void init(final Graph graph, final float maxCost, Properties params) {
        // The check runs before any field is touched, so a refused call leaves the previous run's
        // results intact.
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
        dirty = true;

        this.maxCost = maxCost;
        this.graph = graph;

        if (null == params) {
            params = new Properties();
        }

        // Boolean.valueOf treats only "true", in any letter case, as true; any other value or a
        // missing key selects the hour-based costs.
        final boolean shortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));

        if (shortestPath) {
            // km-based
            edgeCosts = this.graph.getEdgeCostsKm();
        } else {
            // h-based
            edgeCosts = this.graph.getEdgeCostsH();
        }
    }

    /**
     * Protected hook letting subclasses change an edge's cost; a negative result makes both search
     * loops skip the edge.
     */
    protected double calcEdgeCost(final int edgeIdx) {
        return edgeCosts[edgeIdx];
    }

    private void startWithVertex(final int fromSourceId) {
        final int[] edgeEntries = graph.getEdgeEntries();

        final int[] edgeSourceIds = graph.getEdgeSourceIds();
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        final int[] edgeIds = graph.getEdgeIds();

        // Marking the start before the loop also keeps edges that lead back to it from queueing
        // it.
        wgbs[fromSourceId] = -1; // traversed

        // Edges are grouped by source vertex: edgeEntries gives the first index of the group, and
        // the loop ends at the first edge with another source. A vertex whose entry edge belongs
        // to a different vertex therefore seeds nothing.
        for (int edgeIdx = edgeEntries[fromSourceId]; edgeSourceIds[edgeIdx] == fromSourceId; edgeIdx++) {
            final int targetId = edgeTargetIds[edgeIdx];
            if (wgbs[targetId] == 0) {
                // An edge counts as wrong-way when its id has the sign bit set and the lowest bit
                // clear; for example, 0x80000002 is skipped, while 0x80000003 and 0x00000002 are
                // not.
                final boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
                if (!isWrongWay) {
                    final double cost = calcEdgeCost(edgeIdx);
                    // Seed costs are the single edge cost, so every start vertex stands at cost 0.
                    if (cost >= 0 && cost < maxCost) {
                        pqInsertOrUpdate(edgeIdx, cost, targetId);
                    }
                }
            }
        }
    }

    private int[] traverseInternal(final VarBooleanArray targetIdSet, final int nTargetIds) {
        final int[] edgeEntries = graph.getEdgeEntries();
        final int[] edgeSourceIds = graph.getEdgeSourceIds();
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        final int[] edgeIds = graph.getEdgeIds();

        final int[] foundTargetIds = new int[nTargetIds];
        int nActuallyFoundTargets = 0;

        while (pqSize > 0) {
            pqRemove();

            int targetId = edgeTargetIds[pqrEdgeIdx];
            // This must follow pqRemove, whose final swap set wgbs of the removed vertex to the
            // old last heap position; that value is overwritten here with the predecessor edge.
            // For example, edge 42 gives 42 | 0x80000000, a negative value from which makePath
            // recovers 42.
            wgbs[targetId] = pqrEdgeIdx | 0x80000000; // traversed

            // A target is counted only when settled, not when first queued, so its cost is final.
            if (targetIdSet.get(targetId)) {
                foundTargetIds[nActuallyFoundTargets++] = targetId;
                if (nActuallyFoundTargets == nTargetIds) {
                    break;
                }
            }

            final int sourceId = targetId;
            int edgeIdx = edgeEntries[sourceId];

            do {
                targetId = edgeTargetIds[edgeIdx];
                if (wgbs[targetId] >= 0) {
                    // If wgbs[idx] is negative it is already traversed.
                    final boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
                    if (!isWrongWay) {
                        double cost = calcEdgeCost(edgeIdx);
                        if (cost >= 0) {
                            cost += pqrCost;
                            // Costs are summed along the path and must stay strictly below
                            // maxCost; equal or higher sums are dropped.
                            if (cost < maxCost) {
                                pqInsertOrUpdate(edgeIdx, cost, targetId);
                            }
                        }
                    }
                }
                edgeIdx++;
            } while (sourceId == edgeSourceIds[edgeIdx]);

        }
        // Trimmed to the targets actually reached, so the result is shorter than nTargetIds when
        // the queue ran dry.
        return Arrays.copyOf(foundTargetIds, nActuallyFoundTargets);
    }

    @Override
    public final int[] makePath(final int toTargetId) {
        // Only settled vertices qualify; a vertex still in the queue has a positive wgbs and
        // yields null.
        if (!isVisited(toTargetId)) {
            return null;
        }

        final int[] edgeSourceIds = graph.getEdgeSourceIds();

        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];

        int n = 0;
        int targetId = toTargetId;

        while (true) {
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            // Masking off the sign bit yields the predecessor edge. A start vertex holds -1, which
            // masks to Integer.MAX_VALUE and ends the walk.
            final int edgeIdx = wgbs[targetId] & 0x7fffffff;
            if (edgeIdx == Integer.MAX_VALUE) {
                // Edges were collected from the target back to the start, so the trimmed array is
                // reversed in place to run from start to target.
                pathIds = Arrays.copyOf(pathIds, n); // adjust size!
                int j = n - 1;
                for (int i = 0; i < j; i++, j--) {
                    final int z = pathIds[i];
                    pathIds[i] = pathIds[j];
                    pathIds[j] = z;
                }
                return pathIds;
            }
            // Each step moves to the edge's source vertex, which was settled earlier and so also
            // holds a negative wgbs.
            final int sourceId = edgeSourceIds[edgeIdx];
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
    }

    @Override
    public final int[] getVisited() {
        final int len = wgbs.length;
        // Starts at half the vertex count. n never exceeds vertexId - 1, so growing whenever the
        // buffer is shorter than vertexId keeps room for the next write.
        int[] buffer = new int[len / 2];
        int n = 0;
        // Vertex 0 is skipped; start vertices and settled vertices are both returned, in ascending
        // id order.
        for (int vertexId = 1; vertexId < len; vertexId++) {
            final int edgeIdx = wgbs[vertexId];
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
    public final boolean isVisited(final int vertexId) {
        // Ids outside 1..length-1 count as not visited, which also hides the -1 that marks vertex
        // 0.
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return false;
        }
        return wgbs[vertexId] < 0;
    }

    private void pqGrow() {
        // Both heap arrays grow by the same step so their slots stay aligned.
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    private void pqInsertOrUpdate(final int edgeIdx, final double cost, final int targetId) {
        // Holds 0 for a vertex not yet queued or its heap position if queued; both callers only
        // pass vertices with a non-negative wgbs.
        int pqPos = wgbs[targetId];
        if (0 == pqPos) {
            pqPos = ++pqSize;
            // Heap index pqSize must stay below the array length, hence >= rather than >.
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
            wgbs[targetId] = pqPos;
        } else if (pqCosts[pqPos] > cost) {
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
        } else {
            return; // heapEntry has not changed
        }
        // Only upward moves are needed, since the entry is either new or just got cheaper.
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        // the entry with the lowest costs is always the first entry in pqEdgeIdx and pqCosts
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCost = pqCosts[1];

        // move the last entry to the first position
        pqSwap(1, pqSize);
        pqSize--;

        // heap correction (downheap)
        pqDownheap(1);
    }

    private void pqSwap(final int pos1, final int pos2) {

        // Each swap also rewrites wgbs of both target vertices, so every queued vertex keeps
        // pointing at its own heap slot.
        final int[] edgeTargetIds = graph.getEdgeTargetIds();

        // pos1
        final int edgeIdx1 = pqEdgeIdxs[pos1];
        final double cost1 = pqCosts[pos1];

        // pos2
        final int edgeIdx2 = pqEdgeIdxs[pos2];
        final double cost2 = pqCosts[pos2];

        // swap for pos1/2
        pqEdgeIdxs[pos1] = edgeIdx2;
        pqCosts[pos1] = cost2;

        // swap for pos2/1
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqCosts[pos2] = cost1;

        // correct wgb
        final int targetId1 = edgeTargetIds[edgeIdx1];
        final int targetId2 = edgeTargetIds[edgeIdx2];

        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;

    }

    private void pqUpheap(int pos) {
        // Equal costs do not stop the climb; the loop breaks only when the parent is strictly
        // cheaper.
        while (pos != 1) {
            final int parentPos = pos >> 1;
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
            // find the child with the lowest costs
            final int childRightPos = childPos + 1;
            // Takes the right child only when it exists and is strictly cheaper than the left.
            if (childRightPos <= pqSize && pqCosts[childRightPos] < pqCosts[childPos]) {
                childPos = childRightPos;
            }
            // Stops when the entry is strictly cheaper than its smaller child; on a tie it keeps
            // sinking.
            if (pqCosts[pos] < pqCosts[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }

}
