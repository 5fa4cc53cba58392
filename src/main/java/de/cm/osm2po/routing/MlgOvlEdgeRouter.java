/*
 * Finds a least-cost path between two vertices by a heap-ordered best-first search over edges; ids
 * at or past the real graph's counts refer to virtual vertices and edges of an overlay. findPath
 * sets up state in init and seeds the queue from the source. traverseInternal then pops the
 * cheapest edge, stops when its target is the goal, and otherwise queues the allowed outgoing
 * edges while recording each one's predecessor. makePath walks those predecessors back to the
 * start sentinel. Per-edge levels, combined with how far a vertex lies from both source and
 * target, prune which edges may follow. One instance serves one search until reset() is called.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.postp.MlgExtensionBuilder;

import java.util.Arrays;
import java.util.Properties;

/**
 * Unidirectional edge router (A* with an optional heuristic) working on an overlay graph
 * with virtual vertices and edges.
 * <p/>
 * The search is restricted by the edge levels of a {@link MlgExtension} and by the locality
 * of each reached vertex relative to the target coordinate.
 */
@SuppressWarnings("ConstantConditions")
public class MlgOvlEdgeRouter implements SingleTargetRouter, OverlayAware {

    private Log _log = new Log();
    /**
     * Both the starting size of the queue arrays and the step by which pqGrow enlarges them.
     */
    private final static int PQ_INITIAL_CAPACITY = 100000;
    // priority queue fields
    private int _pqSize;
    /**
     * Number of slots in each queue array; slot 0 is never used because the heap is 1-based.
     */
    private int _pqCapacity;
    /**
     * The queue arrays are parallel: the entry at a position holds an edge index, its accumulated
     * real cost and its ordering cost, which is the real cost plus the heuristic.
     */
    private int[] _pqIdxs;
    private double[] _pqCostsR;
    private double[] _pqCostsH;
    /**
     * Predecessor of each edge, indexed by real or virtual edge index; 0 means the edge has not
     * been reached yet, and an edge is marked when it is first queued.
     */
    private int[] _predEdgeIdxs;
    /**
     * Edge index and real cost of the entry most recently taken off the queue by pqRemove.
     */
    private int _pqrEdgeIdx;
    private double _pqrCostsR;
    // graph fields
    private Graph _graph;
    private OverlayGraph _overlayGraph;
    /**
     * Vertex ids from this value up, and edge indexes from the next value up, belong to the
     * overlay rather than the base graph.
     */
    private int _firstVirtualVertexId;
    private int _firstVirtualEdgeIdx;
    private float[] _edgeCosts;
    private float[] _lats;
    private float[] _lons;
    private float _targetLat;
    private float _targetLon;
    private double _heuristicFactor = 0.0;
    /**
     * Level of each real edge, taken from the extension, or all zero when the graph lacks it.
     */
    private byte[] _edgeLevels;
    // awareness of locality fields
    private double _sourceLat;
    private double _sourceLon;
    /**
     * Cell size of the lowest level, as used by localityLevel.
     */
    private double _level1CellSize;
    private double _localityFactor;
    // search parameter fields
    private boolean _findShortestPath;
    private boolean _ignoreRestrictions;
    private boolean _ignoreOneWays;
    private double _maxCost;
    // utility fields
    private boolean _dirty;

    public MlgOvlEdgeRouter() {
    }

    @Override
    public void reset() {
        // Releases the per-search arrays and the overlay; a Graph-based findPath builds a new
        // overlay, while the OverlayGraph-based one supplies its own.
        _dirty = false;
        _pqIdxs = null;
        _pqCostsR = null;
        _pqCostsH = null;
        _predEdgeIdxs = null;
        _overlayGraph = null;
    }

    @Override
    public void setLog(Log log) {
        // A null log is replaced with a fresh Log, so the logging calls below never meet null.
        if (null == log) log = new Log();
        _log = log;
    }

    /**
     * Computes the path from sourceId to targetId as a list of edge indexes, or null
     * if no path exists.
     */
    @Override
    public int[] findPath(Graph bgraph, int sourceId, int targetId, float maxCost, Properties params) {
        // A null graph means the caller has already set _graph and _overlayGraph, which is how the
        // OverlayGraph overload reuses this method.
        if (bgraph != null) {
            _overlayGraph = new OverlayGraph(bgraph);
            _graph = bgraph;
        }
        init(maxCost, params, sourceId, targetId);
        // A real source seeds its outgoing edges; a virtual source seeds its overlay edges with a
        // starting cost of 0. In both cases the predecessor is the sentinel _firstVirtualEdgeIdx -
        // 1, which makePath stops at.
        if (sourceId < _firstVirtualVertexId) {
            expandStartVertex(sourceId, _firstVirtualEdgeIdx - 1);
        } else {
            expandVirtualVertex(sourceId, _firstVirtualEdgeIdx - 1, 0);
        }
        int edgeIdx = traverseInternal(targetId);
        if (edgeIdx == -1) {
            return null;
        }
        return makePath(edgeIdx);
    }

    @Override
    public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        // Takes the given overlay and its base graph, then passes a null graph so that the other
        // overload keeps this overlay instead of building a new one.
        _overlayGraph = overlayGraph;
        _graph = overlayGraph.getGraph();
        return findPath((Graph) null, sourceId, targetId, maxCost, params);
    }

    private void init(float maxCost, Properties params, int sourceId, int targetId) {

        if (_dirty) throw new IllegalStateException("Router already in use. Call reset() first.");
        _dirty = true;
        _maxCost = maxCost;

        // The real edge count and vertex count mark where virtual ids start, so they must be read
        // before any comparison against them.
        _firstVirtualEdgeIdx = _graph.getEdgeIds().length;
        _firstVirtualVertexId = _graph.getEdgeEntries().length;

        if (null == params) params = new Properties();
        // Missing parameters default to a fastest-path search that respects restrictions and
        // one-ways, uses no heuristic and applies a locality factor of 1.
        _findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        _ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        _ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        _heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
        _localityFactor = Double.parseDouble(params.getProperty("localityFactor", "1"));

        if (_findShortestPath) {
            _edgeCosts = _graph.getEdgeCostsKm();
        } else {
            _edgeCosts = _graph.getEdgeCostsH();
            // In time mode the heuristic weight is divided by 110, so a factor of 1.0 becomes
            // about 0.00909 per unit of coordinate distance.
            _heuristicFactor /= 110.0;
        }

        // reset queue
        _pqSize = 0;
        _pqCapacity = PQ_INITIAL_CAPACITY;
        _pqIdxs = new int[_pqCapacity];
        _pqCostsR = new double[_pqCapacity];
        _pqCostsH = new double[_pqCapacity];
        // Sized to cover every real and virtual edge index, because it is indexed by queue entries
        // of both kinds.
        _predEdgeIdxs = new int[_overlayGraph.getMaxEdgeIdx() + 1];

        if (!_graph.isSupported(Graph.SUPPORT_LATLON)) {
            // Without coordinates the heuristic is switched off and the source and target
            // positions stay unset; localityLevel checks for the same condition itself.
            _heuristicFactor = 0.0;
        } else {
            _lats = _graph.getLats();
            _lons = _graph.getLons();
            if (targetId < _firstVirtualVertexId) {
                _targetLat = _lats[targetId];
                _targetLon = _lons[targetId];
            } else {
                OverlayNode node = _overlayGraph.getOverlayNode(targetId);
                _targetLat = node.getLat();
                _targetLon = node.getLon();
            }
            if (sourceId < _firstVirtualVertexId) {
                _sourceLat = _lats[sourceId];
                _sourceLon = _lons[sourceId];
            } else {
                OverlayNode node = _overlayGraph.getOverlayNode(sourceId);
                _sourceLat = node.getLat();
                _sourceLon = node.getLon();
            }
        }

        // The three search flags are combined into a bit mask that selects the matching
        // precomputed level set from the graph.
        byte extensionId = 0;
        if (_findShortestPath) {
            extensionId |= MlgExtensionBuilder.ID_MASK_FIND_SHORTEST;
        }

        if (_ignoreOneWays) {
            extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_ONEWAYS;
        }

        if (_ignoreRestrictions) {
            extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_RESTRICTIONS; // 100, a third bit
        }

        String extensionLabel = "#" + extensionId + "(" + MlgExtensionBuilder.EXTENSION_CLAZZ + ")";
        MlgExtension extension = (MlgExtension) _graph.getExtension(extensionId, MlgExtensionBuilder.EXTENSION_CLAZZ);
        if (null == extension) {
            _log.warn("Graph does not support Extension " + extensionLabel);
            // Falls back to all-zero levels; then toLevel >= fromLevel holds for every edge in
            // traverseInternal, so no edge is pruned by level.
            _edgeLevels = new byte[_graph.getEdgeIds().length];
        } else {
            _edgeLevels = extension.getBytes();
            // The top level spans the maximum cell size and each level below halves it; for
            // example, a maximum of 1.6 with 5 levels gives 1.6 / 16 = 0.1.
            _level1CellSize = extension.getMaxCellSize() / Math.pow(2, extension.getNumberOfLevels() - 1);
            _log.info("MultiLevelExtension " + extensionLabel + " loaded");
            _log.debug(extension.toString());
        }
    }

    private void expandStartVertex(final int vertexId, final int fromEdgeIdx) {

        final int[] edgeIds = _graph.getEdgeIds();
        final int[] edgeTargetIds = _graph.getEdgeTargetIds();

        // Only the source's own outgoing edges are seeded; turn restrictions are not checked here
        // because there is no incoming edge yet.
        int[] edgeIdxs = _graph.findOutgoingEdges(vertexId);
        for (int i = 0; i < edgeIdxs.length; i++) {
            int edgeIdx = edgeIdxs[i];
            int pqIdx = edgeIdx;
            int targetId = edgeTargetIds[edgeIdx];
            double costR = _edgeCosts[edgeIdx];

            // Check if this edge is a ramp which leads to a virtual edge.
            OverlayEdge ramp = _overlayGraph.getEdgeRamp(edgeIdx);
            // A real edge that has a ramp is queued as its overlay edge instead, with the
            // overlay's index, target and cost.
            if (ramp != null) {
                pqIdx = ramp.getIdx();
                targetId = ramp.getTargetId();
                costR = _findShortestPath ? ramp.getKm() : ramp.getH();
            }

            boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);
            if (!isWrongWay || _ignoreOneWays) {
                double costH = costR + calcVertexCost(targetId);
                if (costR < _maxCost) {
                    pqInsert(pqIdx, costR, costH);
                    _predEdgeIdxs[pqIdx] = fromEdgeIdx;
                }
            }
            edgeIdx++;
        }
    }

    private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx, double fromCost) {

        // Finds the overlay edge the search arrived on, so that its source can be excluded as a
        // target.
        OverlayEdge fromOverlayEdge = _overlayGraph.getOverlayEdge(fromEdgeIdx);
        // when comming from an overlay edge, ensure not to make a uturn back to its source
        int uturnId = fromOverlayEdge != null ? fromOverlayEdge.getSourceId() : 0;

        OverlayEdge[] outgoingOverlayEdges = _overlayGraph.getOutgoingOverlayEdges(virtualVertexId);
        for (int i = 0; i < outgoingOverlayEdges.length; i++) {
            OverlayEdge overlayEdge = outgoingOverlayEdges[i];

            // nothing to do when this edge was visited before
            if (_predEdgeIdxs[overlayEdge.getIdx()] != 0) continue;

            // do not walk back against the initial direction of travel
            if (overlayEdge.getTargetId() == uturnId) continue;

            // check the one-way direction of the underlying edge
            boolean mayTurn = true;
            if (!_ignoreOneWays) {
                // Treated as a one-way when the underlying edge id has its sign bit set and its
                // lowest bit clear; such an edge is skipped unless one-ways are ignored.
                mayTurn = (_graph.getEdgeIds()[overlayEdge.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
            }
            if (mayTurn) {
                // Costs build up from the cost of the edge just popped, and the limit is checked
                // against real cost only; the heuristic affects only the order of the queue.
                double costR = fromCost + (_findShortestPath ? overlayEdge.getKm() : overlayEdge.getH());
                double costH = costR + calcVertexCost(overlayEdge.getTargetId());
                if (costR < _maxCost) {
                    pqInsert(overlayEdge.getIdx(), costR, costH);
                    _predEdgeIdxs[overlayEdge.getIdx()] = fromEdgeIdx;
                }
            }
        }
    }

    private int traverseInternal(final int toTargetId) {

        final int[] edgeEntries = _graph.getEdgeEntries();
        final int[] edgeSourceIds = _graph.getEdgeSourceIds();
        final int[] edgeTargetIds = _graph.getEdgeTargetIds();
        final int[] edgeIds = _graph.getEdgeIds();
        final byte[] edgeNoTurnBits = _graph.getEdgeNoTurnBits();

        // The goal test happens when an edge is popped, not when it is queued. The search
        // therefore ends at the first goal-reaching edge in ordering-cost order, and it returns -1
        // once the queue is empty.
        while (_pqSize > 0) {

            // pop the edge with lowest costs off the PriorityQueue
            pqRemove();
            int fromEdgeIdx = _pqrEdgeIdx;
            int targetId = 0;
            int uturnId = 0;
            int fromLevel = 0;

            if (fromEdgeIdx < _firstVirtualEdgeIdx) {
                // expand orignal edge
                targetId = edgeTargetIds[fromEdgeIdx];
                uturnId = edgeSourceIds[fromEdgeIdx];

                // Caps the level of the popped edge by the locality level of the vertex it
                // reaches. Far from both ends the cap is high, so only edges of at least the
                // edge's own level may follow; near either end the cap drops and lower-level edges
                // open up again.
                fromLevel = _edgeLevels[_pqrEdgeIdx];
                int maxLevel = localityLevel(targetId);
                if (maxLevel < fromLevel) {
                    fromLevel = maxLevel;
                }
            } else {
                // expand virtual edge
                OverlayEdge overlayEdge = _overlayGraph.getOverlayEdge(fromEdgeIdx);
                // Popped virtual edges carry no level of their own, so fromLevel stays 0.
                targetId = overlayEdge.getTargetId();
                uturnId = overlayEdge.getSourceId();
            }

            // expand all adjacent edges if current edge does not target the searched one
            if (toTargetId == targetId) {
                return fromEdgeIdx;
            }

            int sourceId = targetId;
            if (sourceId >= _firstVirtualVertexId) {
                // Virtual vertices expand through their overlay edges only and skip the real-edge
                // loop below.
                expandVirtualVertex(sourceId, fromEdgeIdx, _pqrCostsR);
                continue;
            }

            // we have an real edge, so use the cursor
            int toEdgeIdx = edgeEntries[sourceId];

            // Bit k of the incoming edge's no-turn bits refers to the k-th outgoing edge of this
            // vertex; noTurnBit moves one place left with each step of the loop.
            int noTurnBits = 0;
            int noTurnBit = 1;
            if (fromEdgeIdx < _firstVirtualEdgeIdx) {
                noTurnBits = edgeNoTurnBits[_pqrEdgeIdx];
            } else {
                // this is a virtual edge, so we have to get the real edge to access the turn restrictions
                OverlayEdge overlayEdge = _overlayGraph.getOverlayEdge(_pqrEdgeIdx);
                noTurnBits = edgeNoTurnBits[overlayEdge.getEdgeIdx()];
            }

            do {

                int toLevel = _edgeLevels[toEdgeIdx];

                // This is where the magic happens. Use only edges within localized boundaries
                if (toLevel >= fromLevel && _predEdgeIdxs[toEdgeIdx] == 0) { // predIdx 0 means not visited yet

                    int pqIdx = toEdgeIdx;
                    double costR = _edgeCosts[toEdgeIdx];

                    // Check if this edge is a ramp which leads to a virtual edge.
                    OverlayEdge ramp = _overlayGraph.getEdgeRamp(pqIdx);
                    if (ramp != null) {
                        targetId = ramp.getTargetId();
                        costR = _findShortestPath ? ramp.getKm() : ramp.getH();
                        pqIdx = ramp.getIdx();
                    } else {
                        // fetch targetId only if toEdge is no ramp
                        targetId = edgeTargetIds[toEdgeIdx];
                    }

                    // do not walk back against the initial direction of travel
                    if (uturnId != targetId && _predEdgeIdxs[pqIdx] == 0) {
                        boolean mayTurn = true;
                        if (noTurnBits != 0 && !_ignoreRestrictions) {
                            mayTurn &= ((noTurnBits & noTurnBit) == 0); // is turn allowed for vehicle class?
                        }
                        if ((edgeIds[toEdgeIdx] & 0x80000001) // is this a one way?
                                == Integer.MIN_VALUE) {
                            mayTurn &= _ignoreOneWays; // if so, ignore now?
                        }
                        if (mayTurn) {
                            // Example: a popped real cost of 3.0 plus a next edge of 0.5 gives
                            // 3.5; with a maxCost of 3.2 the edge is dropped.
                            costR += _pqrCostsR;
                            double costH = costR + calcVertexCost(targetId);
                            if (costR < _maxCost) {
                                pqInsert(pqIdx, costR, costH);
                                _predEdgeIdxs[pqIdx] = fromEdgeIdx;
                            }
                        }
                    }
                }
                toEdgeIdx++;
                noTurnBit <<= 1;

                // edges are sorted by source, so continue while the source matches
            } while (sourceId == edgeSourceIds[toEdgeIdx]);
        }
        return -1;
    }

    private int[] makePath(int edgeIdx) {

        final int INITIAL_CAPACITY = 1000;
        int[] pathIdxs = new int[INITIAL_CAPACITY];
        int n = 0;
        // Follows predecessors from the goal edge back to the start sentinel, collecting the path
        // goal-first and growing by 1000 slots whenever full.
        while (edgeIdx != _firstVirtualEdgeIdx - 1) {
            if (pathIdxs.length == n) {
                pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
            }
            pathIdxs[n++] = edgeIdx;
            edgeIdx = _predEdgeIdxs[edgeIdx];
        }

        // Trims the array, then reverses it in place so the path runs from source to goal; for
        // example, 7, 4, 2 becomes 2, 4, 7.
        pathIdxs = Arrays.copyOf(pathIdxs, n);
        int j = n - 1;
        for (int i = 0; i < j; i++, j--) {
            int tmp = pathIdxs[i];
            pathIdxs[i] = pathIdxs[j];
            pathIdxs[j] = tmp;
        }

        return pathIdxs;
    }

    @Override
    public final int[] getVisited() {
        int[] edgeTargetIds = _graph.getEdgeTargetIds();
        // Scans edges that have a predecessor above 0 and returns the target vertex of each. A
        // vertex reached by several edges appears once per edge.
        int len = edgeTargetIds.length - 1;
        // Starts at half the edge count and grows by about 50% as needed.
        int[] buffer = new int[len / 2];

        int n = 0;
        for (int edgeIdx = 0; edgeIdx < len; edgeIdx++) {
            // iterate all edges, search for edges which contain an predecessor Id
            if (_predEdgeIdxs[edgeIdx] > 0) {
                if (buffer.length <= n) {
                    buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1); // grow + 50%
                }
                buffer[n++] = edgeTargetIds[edgeIdx];
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * Returns the coarse coordinate distance from the vertex to the target multiplied by the
     * heuristic factor, or 0 when the factor is 0. The result is added only to the ordering cost.
     */
    private double calcVertexCost(int targetId) {
        double h = 0.0;
        if (_heuristicFactor != 0.0) {
            float lat;
            float lon;
            if (targetId < _firstVirtualVertexId) {
                lat = _lats[targetId];
                lon = _lons[targetId];
            } else {
                OverlayNode node = _overlayGraph.getOverlayNode(targetId);
                lat = node.getLat();
                lon = node.getLon();
            }
            if (_heuristicFactor != 0.0) {
                h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, _targetLat, _targetLon);
                h *= _heuristicFactor;
            }
        }
        return h;
    }

    /**
     * Takes the Manhattan distance in degrees from the vertex to the nearer of source and target
     * and scales it by the locality factor. It then divides by the level-1 cell size and converts
     * the result to a level.
     */
    private int localityLevel(int vertexId) {
        if (!_graph.isSupported(Graph.SUPPORT_LATLON)) return 0; // no coordinates, no locality: all levels
        double lat = _lats[vertexId];
        double lon = _lons[vertexId];
        double deltaLatSource = _sourceLat - lat;
        double deltaLonSource = _sourceLon - lon;
        double deltaLatTarget = _targetLat - lat;
        double deltaLonTarget = _targetLon - lon;
        double deltaLatSourceAbs = deltaLatSource <= 0.0 ? 0.0 - deltaLatSource : deltaLatSource;
        double deltaLonSourceAbs = deltaLonSource <= 0.0 ? 0.0 - deltaLonSource : deltaLonSource;
        double deltaLatTargetAbs = deltaLatTarget <= 0.0 ? 0.0 - deltaLatTarget : deltaLatTarget;
        double deltaLonTargetAbs = deltaLonTarget <= 0.0 ? 0.0 - deltaLonTarget : deltaLonTarget;
        double distSource = deltaLatSourceAbs + deltaLonSourceAbs;
        double distTarget = deltaLatTargetAbs + deltaLonTargetAbs;
        double dist = distSource < distTarget ? distSource : distTarget;
        if (_localityFactor != 0.0) {
            dist *= _localityFactor;
        }

        // 1 + floor(log2(dist / level1CellSize)), read from the exponent bits of the double
        final long EXP_BIT_MASK = 0x7FF0000000000000L;
        final int EXP_BIAS = 1023;
        final int SIGNIFICAND_WIDTH_MINUS_ONE = 52;
        long rawBits = Double.doubleToRawLongBits(dist / _level1CellSize);
        // Unbiasing the exponent field of a positive ratio gives floor(log2). For example, 3.5 has
        // exponent 1 and so gives level 2, while 0.5 has exponent -1 and so gives level 0.
        int level = 1 + (int) (((rawBits & EXP_BIT_MASK) >> SIGNIFICAND_WIDTH_MINUS_ONE) - EXP_BIAS);
        return level;
    }

    private void pqGrow() {
        _pqCapacity += PQ_INITIAL_CAPACITY;
        _pqIdxs = Arrays.copyOf(_pqIdxs, _pqCapacity);
        _pqCostsR = Arrays.copyOf(_pqCostsR, _pqCapacity);
        _pqCostsH = Arrays.copyOf(_pqCostsH, _pqCapacity);
        _log.debug("Priority queue capacity increased to " + _pqCapacity);
    }

    private void pqInsert(int edgeIdx, double costsR, double costsH) {
        int pqPos = ++_pqSize;
        // The check runs after the size is incremented, so the slot about to be written always
        // lies inside the arrays; at capacity 100000, inserting entry 100000 first grows the
        // arrays to 200000.
        if (_pqSize >= _pqCapacity) pqGrow();
        _pqIdxs[pqPos] = edgeIdx;
        _pqCostsR[pqPos] = costsR;
        _pqCostsH[pqPos] = costsH;
        pqUpheap(pqPos);
    }

    /**
     * Moves the last entry to the root and sifts it down; with a single entry it swaps the root
     * with itself and leaves the queue empty. The caller must ensure the queue is not empty.
     */
    private void pqRemove() {
        _pqrEdgeIdx = _pqIdxs[1];
        _pqrCostsR = _pqCostsR[1];
        pqSwap(1, _pqSize);
        _pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) {

        int idx1 = _pqIdxs[pos1];
        double costsR1 = _pqCostsR[pos1];
        double costsH1 = _pqCostsH[pos1];

        int idx2 = _pqIdxs[pos2];
        double costsR2 = _pqCostsR[pos2];
        double costsH2 = _pqCostsH[pos2];

        _pqIdxs[pos1] = idx2;
        _pqCostsR[pos1] = costsR2;
        _pqCostsH[pos1] = costsH2;

        _pqIdxs[pos2] = idx1;
        _pqCostsR[pos2] = costsR1;
        _pqCostsH[pos2] = costsH1;
    }

    /**
     * Moves an entry toward the root while its parent has an equal or higher ordering cost; the
     * position of a parent is pos / 2.
     */
    private void pqUpheap(int pos) {
        while (pos != 1) { // not root
            int parentPos = pos >> 1;
            if (_pqCostsH[parentPos] < _pqCostsH[pos]) break;
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    /**
     * Moves an entry down toward its cheaper child until it costs less than that child; the
     * children of pos are at 2·pos and 2·pos + 1.
     */
    private void pqDownheap(int pos) {

        int childPos = pos << 1;
        while (childPos <= _pqSize) {
            int childRightPos = childPos + 1;
            if (childRightPos <= _pqSize) // there is a right child
                if (_pqCostsH[childRightPos] < _pqCostsH[childPos]) childPos = childRightPos;
            if (_pqCostsH[pos] < _pqCostsH[childPos]) break;
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
}
