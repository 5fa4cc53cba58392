/*
 * Finds least-cost paths over a graph's flat edge arrays with an A*-style search that can run over
 * reversed edges and can skip low-level edges using levels from a multi-level extension. init
 * loads the arrays for the chosen mode and seeds a 1-based binary heap with the source's edges.
 * Each expandNext call settles the cheapest queued vertex and relaxes its outgoing edges, and
 * traverse repeats this until the target is settled or the heap is empty. One int per vertex in
 * wgbs is shared by every step: zero means unseen, a positive value is the vertex's heap position,
 * and a negative value marks it settled and stores the edge that reached it, which makePath
 * follows back to the source. An instance serves one search at a time, and reset must be called
 * before it is configured or run again.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.postp.MlgExtensionBuilder;

import java.util.Arrays;
import java.util.Properties;

/**
 * Multi Level Graph Router based on A*
 */
public class MlgRevRouter implements GradualRouter {

    /**
     * Heap arrays start with this many slots and grow by the same amount each time; slot 0 is
     * never used because the heap is 1-based.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;

    /**
     * Entries occupy heap positions 1..pqSize.
     */
    private int pqSize;
    private int pqCapacity;
    /**
     * Parallel heap arrays per position: the edge reaching the queued vertex, its real cost, and
     * its real cost plus heuristic estimate, which is the key the heap orders on.
     */
    private int[] pqEdgeIdxs;
    private double[] pqCostsR;
    private double[] pqCostsH;
    /**
     * Indexed by vertex id: 0 unseen, positive heap position, negative settled edge index with the
     * sign bit set; -1 marks the source and the reserved vertex 0.
     */
    private int[] wgbs;
    /**
     * Edge and real cost of the entry last taken from the heap, read by expandNext and
     * getExpansion.
     */
    private int pqrEdgeIdx;
    private double pqrCostR;

    /**
     * In reverse mode the source and target arrays are swapped, so the expansion code walks
     * reversed edges without special cases.
     */
    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    private int[] edgeIds;
    private int[] edgeEntries;
    private int[] edgeIdxsR;
    private int[] edgeEntriesR;
    private byte[] edgeNoTurnBits;
    private float[] edgeCosts;
    private float[] lats;
    private float[] lons;
    private float targetLat;
    private float targetLon;
    /**
     * A factor of 0 switches the heuristic off, so the search orders purely by real cost.
     */
    private double heuristicFactor = 0d;

    /**
     * All zero when the graph lacks the matching extension, which lets every edge pass the level
     * test.
     */
    private byte[] edgeLevels;
    private double sourceLat;
    private double sourceLon;
    private double level1CellSize;
    private double localityFactor = 0d;

    private boolean ignoreOneWays;
    private boolean reverse;
    private boolean findShortestPath;
    private boolean ignoreRestrictions;
    /**
     * Once setReverse has been called, later init calls ignore the "reverse" parameter; reset does
     * not clear this flag.
     */
    private boolean reverseSetBySetter;

    /**
     * Only costs strictly below this bound are queued.
     */
    private double maxCost;
    /**
     * Set by traverse; setLog, setReverse and traverse throw while it is set.
     */
    private boolean dirty;
    private Log log = new Log();

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Only the flag and the per-search arrays are cleared; settings such as a reverse value
        // from setReverse carry over into the next search.
        dirty = false;
        pqEdgeIdxs = null;
        pqCostsR = null;
        pqCostsH = null;
        wgbs = null;
        edgeLevels = null;
    }

    private void checkDirty() {
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLog(Log log) {
        checkDirty();
        this.log = log;
    }

    /**
     * Illegal state if called while the router is in use - call reset() first
     * Will override any value extracted from params
     */
    public MlgRevRouter setReverse(boolean reverse) {
        checkDirty();
        this.reverse = reverse;
        reverseSetBySetter = true;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        // traverse stops as soon as the target is settled, so its wgbs entry already holds the
        // final edge; an unreached target yields null.
        traverse(graph, sourceId, targetId, maxCost, params);
        if (!isVisited(targetId))
            return null;
        return makePath(targetId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        // Checking and then setting the flag makes a second traverse without reset throw.
        checkDirty();
        dirty = true;
        init(graph, sourceId, targetId, maxCost, params);
        // expandNext returns 0 once the heap is empty, which is why vertex 0 is reserved.
        for (int nextId = expandNext(); nextId != 0; nextId = expandNext()) {
            if (targetId == nextId) {
                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        this.maxCost = maxCost;

        // Without params every default applies: cheapest path by time cost, turn restrictions and
        // one-ways honoured, and no heuristic or locality scaling.
        if (null == params) {
            params = new Properties();
        }
        findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
        localityFactor = Double.parseDouble(params.getProperty("localityFactor", "0"));

        if (!reverseSetBySetter) {
            reverse = Boolean.valueOf(params.getProperty("reverse", "false"));
        }

        // If the graph cannot route in reverse, the search logs an error and falls back to forward
        // routing.
        if (reverse) {
            if (!graph.isSupported(Graph.SUPPORT_REVERSE)) {
                log.error("Graph does not support reverse routing!");
                reverse = false;
            } else {
                if (!reverseSetBySetter) log.info("Routing reverse");
                reverse = true;
            }
        }

        if (findShortestPath) {
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
            heuristicFactor /= 110d;  // 110 km = 1 degree lat
        }

        // Order matters: initAStarAndLevels needs the flags parsed above, initPqAndWgb sizes wgbs
        // from the entry table loaded by initEdges, and expandFirst needs every array in place.
        initAStarAndLevels(graph, sourceId, targetId);
        initEdges(graph);
        initPqAndWgb();
        expandFirst(sourceId);
    }

    private void initAStarAndLevels(Graph graph, int sourceId, int targetId) {
        if (!graph.isSupported(Graph.SUPPORT_LATLON))
            throw new IllegalArgumentException("Graph must support LatLon");

        // The extension id is a bit mask of the three routing flags, so each combination of modes
        // loads its own precomputed levels.
        byte extensionId = 0;
        if (findShortestPath) extensionId |= MlgExtensionBuilder.ID_MASK_FIND_SHORTEST;
        if (ignoreOneWays) extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_ONEWAYS;
        if (ignoreRestrictions) extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_RESTRICTIONS;

        String idc = "#" + extensionId + "(" + MlgExtensionBuilder.EXTENSION_CLAZZ + ")";

        MlgExtension mlx = (MlgExtension) graph.getExtension(extensionId, MlgExtensionBuilder.EXTENSION_CLAZZ);
        if (null == mlx) {
            log.warn("Graph does not support Extension " + idc);
            edgeLevels = new byte[graph.getEdgeIds().length];
        } else {
            edgeLevels = mlx.getBytes();
            // Smallest cell size, halved once per level below the top; e.g. a max cell size of 0.8
            // with 4 levels gives 0.8 / 2^3 = 0.1.
            level1CellSize = mlx.getMaxCellSize() / Math.pow(2d, mlx.getNumberOfLevels() - 1);
            log.info("MultiLevelExtension " + idc + " loaded");
            log.debug(mlx.toString());
        }

        lats = graph.getLats();
        lons = graph.getLons();
        // Source coordinates feed the locality levels and target coordinates feed the heuristic.
        sourceLat = lats[sourceId];
        sourceLon = lons[sourceId];
        targetLat = lats[targetId];
        targetLon = lons[targetId];
    }

    // VertexId is gateway target
    private int localityLevel(int vertexId) {
        // manhattan distance
        double deltaLat = sourceLat - lats[vertexId];
        double deltaLon = sourceLon - lons[vertexId];
        // Absolute values of both deltas, summed below into a Manhattan distance in coordinate
        // units.
        deltaLat = deltaLat <= 0d ? 0d - deltaLat : deltaLat;
        deltaLon = deltaLon <= 0d ? 0d - deltaLon : deltaLon;
        double distance = deltaLat + deltaLon;
        // A factor above 1 makes vertices appear farther from the source, which can raise their
        // locality level and prune more low-level edges.
        if (localityFactor != 0d) {
            distance *= localityFactor;
        }
        // level 1 => [  2 * level1CellSize)
        // level 2 => [  4 * level1CellSize)
        // level 3 => [  8 * level1CellSize)
        // level 4 => [ 16 * level1CellSize)
        // floor(log2(x)) taken from the unbiased exponent bits of the double
        long rawBits = Double.doubleToRawLongBits(distance / level1CellSize);
        // The exponent field minus the 1023 bias is floor(log2) of the ratio, so the result is 1 +
        // floor(log2(distance / level1CellSize)); ratio 3 gives level 2 and ratio 0.5 gives level
        // 0. At the source itself the ratio is 0 and the level is -1022, so every edge there
        // passes; with a cell size of 0 the ratio is infinite or NaN and the result is 1025.
        return 1 + (int) (((rawBits & 0x7ff0000000000000L) >> 52) - 1023L);
    }

    private void initEdges(Graph graph) {
        // The forward entry table is loaded in both modes because its length also sizes wgbs.
        edgeIds = graph.getEdgeIds();
        edgeEntries = graph.getEdgeEntries();
        edgeEntriesR = graph.getEdgeEntriesR();
        edgeIdxsR = graph.getEdgeIdxsR();
        // Reverse mode finds a vertex's edges through edgeEntriesR and the index list edgeIdxsR
        // instead of the contiguous forward block.
        if (reverse) {
            edgeSourceIds = graph.getEdgeTargetIds();
            edgeTargetIds = graph.getEdgeSourceIds();
            edgeNoTurnBits = graph.getEdgeNoTurnBitsR();
        } else {
            edgeSourceIds = graph.getEdgeSourceIds();
            edgeTargetIds = graph.getEdgeTargetIds();
            edgeNoTurnBits = graph.getEdgeNoTurnBits();
        }
    }

    private void initPqAndWgb() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];

        int nVertices = edgeEntries.length;
        wgbs = new int[nVertices];
        // Marking vertex 0 as settled keeps it out of the heap, leaving 0 free as expandNext's
        // "empty" signal.
        wgbs[0] = -1;
    }

    // First expansion ignores levels and turn restrictions
    private void expandFirst(int fromSourceId) {
        // -1 marks the source as settled with no incoming edge; makePath ends its walk at this
        // value.
        wgbs[fromSourceId] = -1;

        // initial edge index
        int edgeIdxIdx = 0;
        int edgeIdx;
        if (reverse) {
            edgeIdxIdx = edgeEntriesR[fromSourceId];
            edgeIdx = edgeIdxsR[edgeIdxIdx];
        } else {
            edgeIdx = edgeEntries[fromSourceId];
        }

        // Forward edges of a vertex lie in one contiguous block starting at its entry, so the loop
        // ends at the first edge with another source; reverse mode walks the index list the same
        // way.
        while (edgeSourceIds[edgeIdx] == fromSourceId) {
            int targetId = edgeTargetIds[edgeIdx];
            if (wgbs[targetId] >= 0) {
                // True when the sign bit is set and the lowest bit is clear; such edges are
                // skipped unless one-ways are ignored.
                boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
                if (!isWrongWay || ignoreOneWays) {
                    // The source costs 0, so each first edge is queued at its own weight; levels
                    // and turn bits are not checked here.
                    double cost = edgeCosts[edgeIdx];
                    if (cost < maxCost) {
                        pqInsertOrUpdate(edgeIdx, cost, targetId);
                    }
                }
            }
            if (reverse) {
                edgeIdx = edgeIdxsR[++edgeIdxIdx];
            } else {
                edgeIdx++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getExpansion() {
        // Real cost, without the heuristic part, of the vertex settled last.
        return pqrCostR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getWgb() {
        return wgbs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int expandNext() {
        if (pqSize == 0) {
            return 0;
        }

        pqRemove();

        int settledTargetId = edgeTargetIds[pqrEdgeIdx];
        // This write must follow pqRemove, because pqSwap there has just stored a heap position in
        // this vertex's entry.
        wgbs[settledTargetId] = pqrEdgeIdx | 0x80000000;

        // initial level to expand from is source edge locality level or gateway target locality level if lower
        int fromLevel = edgeLevels[pqrEdgeIdx];
        // Locality can only lower the starting level; e.g. arriving edge level 3 and locality
        // level 2 leave only edges of level 2 and above.
        int maxLevel = localityLevel(settledTargetId);
        if (maxLevel < fromLevel) {
            fromLevel = maxLevel;
        }

        // Bit i of the arriving edge's mask forbids the turn into the i-th edge leaving the
        // settled vertex, counted in the order the loop below visits them.
        int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];

        int noTurnBit = 1;
        // initial edge index
        int sourceId = settledTargetId;
        int edgeIdx = 0;
        int edgeIdxIdx = 0;
        if (reverse) {
            edgeIdxIdx = edgeEntriesR[sourceId];
            edgeIdx = edgeIdxsR[edgeIdxIdx];
        } else {
            edgeIdx = edgeEntries[sourceId];
        }

        do {
            // skip if target edge level is below initial level
            int toLevel = edgeLevels[edgeIdx];
            if (toLevel >= fromLevel) {
                int targetId = edgeTargetIds[edgeIdx];
                // Settled vertices are negative and skipped, while queued ones can still receive a
                // cheaper entry.
                if (wgbs[targetId] >= 0) {
                    boolean mayTurn = true;
                    if (noTurnBits != 0 && !ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                    }
                    if (!ignoreOneWays) {
                        // Same one-way test as in expandFirst.
                        mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;
                    }
                    if (mayTurn) {
                        // Builds on the settled vertex's real cost, not its heuristic key.
                        double cost = pqrCostR + edgeCosts[edgeIdx];
                        if (cost < maxCost) {
                            pqInsertOrUpdate(edgeIdx, cost, targetId);
                        }
                    }
                }
            }
            if (reverse) {
                edgeIdx = edgeIdxsR[++edgeIdxIdx];
            } else {
                edgeIdx++;
            }
            // Advances in step with every edge visited, including those skipped by the level or
            // settled tests, so bit positions stay aligned with edge order.
            noTurnBit <<= 1;
        } while (sourceId == edgeSourceIds[edgeIdx]);

        return settledTargetId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getQueuedCost(int vertexId) {
        // Meaningful only while the vertex is queued, when its wgbs entry is a heap position.
        return pqCostsR[wgbs[vertexId]];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueuedEdgeIdx(int vertexId) {
        return pqEdgeIdxs[wgbs[vertexId]];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int[] makePath(int toTargetId) {
        if (!isVisited(toTargetId)) {
            return null;
        }

        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];

        int n = 0;
        int targetId = toTargetId;
        while (true) {
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            // Clearing the sign bit recovers the edge index; the source's -1 becomes
            // Integer.MAX_VALUE, which ends the walk.
            int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;
            if (edgeIdx == Integer.MAX_VALUE) {
                pathIds = Arrays.copyOf(pathIds, n);  // trim
                // Edges are collected from the target back to the source; forward results are
                // flipped into travel order, while in reverse mode this order already follows the
                // stored edge direction.
                if (!reverse) {
                    for (int i = 0, j = n - 1; i < j; i++, j--) {
                        int z = pathIds[i];
                        pathIds[i] = pathIds[j];
                        pathIds[j] = z;
                    }
                }
                return pathIds;
            }
            // Each edge's source, which is the original target in reverse mode, is the previous
            // vertex on the path.
            int sourceId = edgeSourceIds[edgeIdx];
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int[] getVisited() {
        int len = wgbs.length;
        // Starts at half the vertex count; because n stays below vertexId, growing whenever the
        // length is under vertexId always leaves room for the write.
        int[] buffer = new int[len / 2];
        int n = 0;
        // Starting at 1 skips the reserved vertex 0.
        for (int vertexId = 1; vertexId < len; vertexId++) {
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

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isVisited(int vertexId) {
        // Out-of-range ids, including 0, count as not visited rather than throwing.
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return false;
        }
        return wgbs[vertexId] < 0;
    }

    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
        // A 0 entry means the vertex is new and a positive one means it is already queued; callers
        // pass only vertices that are not settled.
        int pqPos = wgbs[targetId];
        if (0 == pqPos) {
            double h = 0d;
            // The heuristic is computed only when a vertex is first queued.
            if (heuristicFactor != 0d) {
                h = GeoUtils.calcDistanceEuklidCoarse(lats[targetId], lons[targetId], targetLat, targetLon);
                h *= heuristicFactor;
            }
            pqPos = ++pqSize;
            // Because positions start at 1, the new position must stay below capacity, so the
            // arrays grow once pqSize reaches it.
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + h;
            wgbs[targetId] = pqPos;
        } else {
            if (pqCostsR[pqPos] > costR) {
                // An improvement keeps the stored heuristic part instead of recomputing it; e.g.
                // real 10 and key 14 improved to real 8 gives key 12.
                double costH = pqCostsH[pqPos] - pqCostsR[pqPos];
                pqEdgeIdxs[pqPos] = edgeIdx;
                pqCostsR[pqPos] = costR;
                pqCostsH[pqPos] = costR + costH;
            } else {
                return;
            }
        }
        // Keys only ever decrease here, so sifting upward restores heap order.
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        // The root is saved, the last entry is moved into its place and sinks; the removed
        // vertex's wgbs entry is left holding the old last position until expandNext overwrites
        // it.
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCostR = pqCostsR[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) {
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

        // Each queued entry belongs to its edge's target vertex, so both vertices' wgbs entries
        // are rewritten to keep pointing at their heap slots.
        int targetId1 = edgeTargetIds[edgeIdx1];
        int targetId2 = edgeTargetIds[edgeIdx2];

        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;
    }

    private void pqUpheap(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            // Only a strictly cheaper parent stops the climb, so entries with equal keys keep
            // moving up.
            if (pqCostsH[parentPos] < pqCostsH[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        for (int childPos = pos << 1; childPos <= pqSize; childPos = pos << 1) {
            int childRightPos = childPos + 1;
            if (childRightPos <= pqSize) {
                // The cheaper child is chosen, and on a tie the left child is kept.
                if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
                    childPos = childRightPos;
                }
            }
            // Only a strictly cheaper parent stops the sinking, so entries with equal keys keep
            // moving down.
            if (pqCostsH[pos] < pqCostsH[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
        }
    }
}
