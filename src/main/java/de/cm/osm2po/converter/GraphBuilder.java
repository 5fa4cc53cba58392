/*
 * Turns the segment and vertex files written earlier into the work directory into one binary
 * routing graph file. init reads the settings and must run before run. run then follows a fixed
 * sequence: ways become directed edges fed into a merge sorter along with name and geometry
 * indexes, and vertices become temporary coordinate and class files plus a sorted bag of turn
 * restrictions. The sorted edges then yield each vertex's first outgoing edge index, and those
 * arrays give one turn-restriction byte per edge. writeGraph appends every section and records its
 * start offset in the header, which was first written as a placeholder and is rewritten in place
 * once the offsets are known; the counters filled by earlier steps size the arrays of later ones,
 * and optional extensions from the configuration are appended last.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.ByteArray;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Index;
import de.cm.osm2po.primitives.IndexOpt;
import de.cm.osm2po.primitives.IndexSeqOpt;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.IntLongBag;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamAdapterBuffered;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarMergeSorter;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

public class GraphBuilder implements Processor {

    public static final int COMPAT_FILE_TYPE = 439041101;
    public static final int COMPAT_VERSION = 21;

    private Config config;
    private Log log;

    private File workDir;

    /**
     * True unless graph.build.excludeWrongWays is "true". When true, one-way segments also get a
     * reverse edge, and the header records the choice.
     */
    private boolean containsWrongWays;
    private GraphBuildInterceptor graphBuildInterceptor;

    /**
     * Holds the counts and section offsets gathered during run. Its size comes from
     * graph.build.headerSize, and it is written twice: first as a placeholder, then over itself.
     */
    private GraphHeader graphHeader;

    /**
     * Running segment count. Before each increment it equals the position the name and geometry
     * indexes must return, so a segment with id s sits at index position s - 1.
     */
    private int nSegmentsTotal;
    /**
     * Counts directed edges including the two sentinels, and sizes every per-edge array.
     */
    private int nEdges;
    private int nVertices;

    /**
     * Static so callers can locate the output without a builder; the name is the configured prefix
     * plus _2po.gph inside the work directory.
     */
    public static File GRAPH_FILE(Config config) {
        return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
    }

    public void init(Config config) {
        try {
            this.config = config;
            log = config.getLog();
            workDir = config.getWorkDir();
            // Boolean.valueOf yields true only for the text true in any letter case, so an absent
            // or different value keeps wrong-way edges.
            containsWrongWays = !Boolean.valueOf(config.getProperty("graph.build.excludeWrongWays"));
            // The interceptor class needs an accessible no-argument constructor. Any failure in
            // this block, including a malformed header size, is rethrown unchecked.
            graphBuildInterceptor = config.getGraphBuildInterceptorClass().newInstance();
            // Integer.decode also accepts hex or octal forms such as 0x400; without the property
            // the size is 1024.
            int graphHeaderSize = Integer.decode(config.getProperty("graph.build.headerSize", "1024"));
            graphHeader = new GraphHeader(graphHeaderSize);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void run() {

        File graphFile = GRAPH_FILE(config);
        OutStreamDisk graphOutStream = new OutStreamDisk(graphFile);

        graphBuildInterceptor.open(config);

        graphHeader.setContainsWrongWays(containsWrongWays);
        // Writing the header first reserves its bytes at the start of the file; the section
        // offsets it carries are still unset and are filled in by writeGraph.
        graphHeader.writeToStream(graphOutStream);
        System.gc();

        // Ways analysieren, Edges schreiben
        log.info("Transforming Ways - " + Utils.MB());
        IndexOpt<LatLons> geomsIndex = new IndexOpt<LatLons>();
        geomsIndex.create(workDir, log);
        IndexSeqOpt<VarString> edgeNameIndex = new IndexSeqOpt<VarString>();
        edgeNameIndex.create(workDir, log);
        VarMergeSorter<Edge> edges = new VarMergeSorter<Edge>(1 << 22, workDir);
        processWays(edges, edgeNameIndex, geomsIndex);
        graphHeader.setNumberOfSegments(nSegmentsTotal);
        graphHeader.setNumberOfEdges(nEdges);

        // Vertices analysieren
        log.info("Transforming Vertices - " + Utils.MB());
        File vertexCoordsFile = Utils.createTmpFile(workDir);
        File vertexClazzesFile = Utils.createTmpFile(workDir);
        // The coordinate and class data go to the two temporary files, which writeGraph copies
        // into the graph and deletes. The returned bag maps from-segments to packed via/to pairs.
        IntLongBag viaToBag = processVerticesAndCacheRestrictions(vertexCoordsFile, vertexClazzesFile);
        graphHeader.setNumberOfVertices(nVertices);

        // Sind durch die Analyse von den Ways gefunden worden
        log.info("Finding SourceVertex EntryPoints - " + Utils.MB());

        // All four arrays are indexed by position in the sorted edge order, except edgeEntries,
        // which is indexed by vertex id minus one.
        int edgeIds[] = new int[nEdges];
        int edgeSourceIds[] = new int[nEdges];
        int edgeTargetIds[] = new int[nEdges];
        int edgeEntries[] = new int[nVertices];
        cacheVertexEntryPointsAndEdges(edges, edgeEntries, edgeIds, edgeSourceIds, edgeTargetIds);

        log.info("Creating NoTurnBits - " + Utils.MB());
        byte[] noTurnBits = resolveNoTurnBits(viaToBag, edgeEntries, edgeIds, edgeSourceIds, edgeTargetIds);

        log.info("Writing GraphFile " + graphFile.getName() + " - " + Utils.MB());

        writeGraph(graphOutStream, edges, edgeEntries, noTurnBits, vertexCoordsFile, vertexClazzesFile, edgeNameIndex, geomsIndex);

        graphOutStream.close();
        RandomAccess ra = new RandomAccessDisk(graphFile, false);
        graphHeader.writeToStream(ra); // rewrite header!
        ra.close();

        edges.clear();
        edges = null;

        viaToBag.clear();
        viaToBag = null;

        edgeEntries = null;

        // The interceptor is closed after the header rewrite, so it sees the finished base graph;
        // extensions are added only afterwards.
        graphBuildInterceptor.close(graphFile);

        // update graph header, add Extensions
        addExtensions(graphFile);
    }

    public void close() {
    }

    private void processWays(
            VarMergeSorter<Edge> edges,
            Index<VarString> edgeNameIndex,
            Index<LatLons> geomsIndex) {

        File waysInFile = new File(workDir, Segmenter.SEGMENTS_FILENAME);
        InStream waysInStream = new InStreamDisk(waysInFile);

        // The stream must start with the type byte of SegmentedWay; anything else stops the build.
        byte varType = waysInStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(SegmentedWay.class))
            throw new RuntimeException("Unexpected VarType " + varType);

        WaySegment[] segments;
        WaySegment segment;
        SegmentedWay way = new SegmentedWay();
        int segmentId, sourceId, targetId, edgeId, segIdGuard = 0;
        Edge edge, reverseEdge;
        VarString name;
        LatLons coords;
        float km, h;
        int kmh;
        int flags;
        int nWaySegments;
        boolean isOneWay;
        int nWays = 0;

        while (!waysInStream.isEof()) {
            nWays++;
            // The single SegmentedWay instance is refilled for each way, and name, segments and
            // the one-way flag are taken from it afresh each time.
            way.readFromStream(waysInStream);
            graphBuildInterceptor.onWay(way);
            name = way.getName();
            segments = way.getSegments();
            nWaySegments = segments.length;
            isOneWay = way.isOneWay();

            for (int i = 0; i < nWaySegments; i++) {
                coords = way.getSegmentGeometry(i);

                // Each segment pushes its way's name and its own geometry. The returned positions
                // must equal the running segment count, keeping both indexes aligned with segment
                // ids.
                if (nSegmentsTotal != edgeNameIndex.push(name))
                    throw new RuntimeException("EdgeName-Index not in sync");

                if (nSegmentsTotal != geomsIndex.push(coords))
                    throw new RuntimeException("Geometry-Index not in sync");

                nSegmentsTotal++;

                segment = segments[i];

                segmentId = segment.getId();
                sourceId = segment.getSourceId();
                targetId = segment.getTargetId();
                km = (float) coords.calcLengthKm();
                // Lengths at or below 1e-6 km are raised to that floor so no edge gets zero length
                // or zero cost.
                if (km <= 1.0E-6f) {
                    km = 1.0E-6f;
                    if (log.isEnabled(Log.LEVEL_BUGFIX)) log.bugfix("Zero length fixed in " + way);
                }
                // Segment ids must arrive as 1, 2, 3 and so on without gaps, because edge ids and
                // index positions are derived from them.
                if (++segIdGuard != segmentId) throw new RuntimeException("SegmentId " + segIdGuard + " not in sequence");
                // Forward edges get odd ids and reverse edges the next even id: segment 5 gives 9
                // and 10, segment 1 gives 1 and 2. One-way segments also set the top bit, which
                // the decoders mask off with 0x7fffffff.
                edgeId = ((segmentId - 1) << 1) + 1;
                if (isOneWay) edgeId |= 0x80000000;
                // Only the low byte of the way class is kept, as an unsigned value, in the edge
                // flags.
                flags = 0xff & way.getClazz();
                kmh = way.getKmh();
                // Speeds below 1 are raised to 1 so the division is never by zero. h is the travel
                // time in hours; for example, 0.5 km at 50 km/h gives 0.01.
                if (kmh < 1) kmh = 1;
                h = km / kmh;

                edge = new Edge(edgeId, sourceId, targetId, km, h, flags);
                graphBuildInterceptor.onEdgeCreate(edge, i, false);
                edges.add(edge);
                nEdges++;

                // The reverse edge swaps source and target. For a one-way segment it exists only
                // when wrong ways are kept, and its id keeps the top bit, because ++ changes only
                // the low bits (0x80000009 becomes 0x8000000A).
                if (!isOneWay || containsWrongWays) {
                    reverseEdge = new Edge(++edgeId, targetId, sourceId, km, h, flags);
                    graphBuildInterceptor.onEdgeCreate(reverseEdge, i, true);
                    edges.add(reverseEdge);
                    nEdges++;
                }
            }

            if (nWays % 100000 == 0) {
                log.progress(Utils.DF(nWays) + " Ways read - " + Utils.MB());
            }
        }

        // Two sentinel edges are added: one with source 0 and one with source Integer.MAX_VALUE.
        // When edges are ordered by source, the latter comes after every real edge, so the
        // outgoing-edge scan in resolveNoTurnBits ends on it. Both count toward nEdges so the
        // arrays have room for them.
        Edge firstSentinelEdge = new Edge(0, 0, 0, 0, 0, 0);
        edges.add(firstSentinelEdge);
        nEdges++;
        Edge lastSentinelEdge = new Edge(0, Integer.MAX_VALUE, 0, 0, 0, 0);
        edges.add(lastSentinelEdge);
        nEdges++;

        log.info(Utils.DF(nWays) + " Ways read, " + Utils.DF(nEdges) + " Edges cached - " + Utils.MB());

        waysInStream.close();
    }

    private IntLongBag processVerticesAndCacheRestrictions(File vertexCoordsFile, File vertexClazzesFile) {

        // The arrays are chained: vertexIds is built over vertexCoords, which is built over
        // vertexClazzes. Each vertex pushes one entry into each array.
        ByteArray vertexClazzes = new ByteArray();
        LongArray vertexCoords = new LongArray(vertexClazzes);
        IntArray vertexIds = new IntArray(vertexCoords);
        IntLongBag viaToBag = new IntLongBag();

        File vInFile = new File(workDir, Segmenter.VERTICES_FILENAME);
        InStream vInStream = new InStreamDisk(vInFile);

        byte varType = vInStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(Vertex.class))
            throw new RuntimeException("Unexpected VarType " + varType);

        nVertices = 0;
        int vertexIdMax = 0;

        Vertex vertex = new Vertex();
        while (!vInStream.isEof()) {
            vertex.readFromStream(vInStream);
            graphBuildInterceptor.onVertex(vertex);
            int vertexId = vertex.getId();
            Restriction[] vnrs = vertex.getRestrictions();

            vertexIds.push(vertexId);
            vertexCoords.push(vertex.getCoord());
            vertexClazzes.push(vertex.getClazz());

            // Each restriction is filed under its from-segment. The value packs the via vertex in
            // the high 32 bits and the to-segment in the low 32. A set low class bit stores the
            // via negated, which resolveNoTurnBits reads as no-turn; a positive via reads as
            // only-turn. Example: via 7, to 12, with the bit set, gives high word -7 and low word
            // 12.
            if (vnrs != null) {
                int nVnrs = vertex.getRestrictions().length;
                for (int i = 0; i < nVnrs; i++) {
                    int from = vnrs[i].getFrom();
                    long via = vertexId;
                    long to = vnrs[i].getTo();
                    byte clazz = vnrs[i].getClazz();
                    // Restrictions with a zero from or to segment are dropped.
                    if (0 != from && 0 != to) {
                        if ((clazz & 1) != 0) via *= -1;
                        long viaTo = (via << 32) | to;
                        viaToBag.add(from, viaTo);
                    }
                }
            }

            if (vertexId > vertexIdMax) vertexIdMax = vertexId;

            nVertices++;

            if (nVertices % 500000 == 0) {
                log.progress(Utils.DF(nVertices) + " Vertices read - " + Utils.MB());
            }
        }
        // Vertex ids are expected to run from 1 up to the count. The check rejects input whose
        // highest id differs from the number read, since edgeEntries is indexed by id minus one.
        if (vertexIdMax != nVertices) throw new RuntimeException("Number of Vertices does not match highest VertexId");

        vInStream.close();

        log.info(Utils.DF(nVertices) + " Vertices read, " + Utils.DF(viaToBag.getSize()) + " Restrictions cached - " + Utils.MB());

        vertexIds.sort();

        OutStream coordsOutStream = new OutStreamDisk(vertexCoordsFile);
        LatLon latLon = new LatLon();
        long coord;
        int i = 0;
        // One LatLon record per vertex goes to the temporary coordinate file, in array order.
        for (i = 0; i < nVertices; i++) {
            coord = vertexCoords.get(i);
            latLon.setCoord(coord);
            latLon.writeToStream(coordsOutStream);
            if (i % 1000000 == 0) log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Coords written");
        }
        log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Coords written");
        coordsOutStream.close();

        OutStream clazzesOutStream = new OutStreamDisk(vertexClazzesFile);
        byte clazz;
        int j = 0;
        // One byte per vertex goes to the temporary class file, in the same array order.
        for (j = 0; j < nVertices; j++) {
            clazz = vertexClazzes.get(j);
            clazzesOutStream.writeByte(clazz);
            if (j % 1000000 == 0) log.progress(Utils.DF(j) + " of " + Utils.DF(nVertices) + " Classes written");
        }
        log.progress(Utils.DF(j) + " of " + Utils.DF(nVertices) + " Classes written");
        clazzesOutStream.close();

        vertexIds.clear();
        vertexCoords.clear();
        vertexClazzes.clear();

        log.progress("Sorting Restrictions");
        // The bag is sorted before it is returned; resolveNoTurnBits then fetches all entries of a
        // from-segment with getAll.
        viaToBag.sort();

        return viaToBag;
    }

    private void cacheVertexEntryPointsAndEdges(
            VarMergeSorter<Edge> edges,
            int[] edgeEntries,
            int[] edgeIds,
            int[] edgeSourceIds,
            int[] edgeTargetIds)
    {
        // Counts vertex ids that never appear as a source, that is, gaps in the ascending source
        // sequence.
        int nTargeOnlyVertex = 0;
        int edgeIdx = 0;
        int vertexId, deltaId, lastVertexId = 0;
        int edgeId;

        // Walks the edges in the sorter's order and copies id, source and target into parallel
        // arrays. Each time the source changes, the current position is stored as that vertex's
        // entry point, so its outgoing edges run from edgeEntries[id - 1] up to the next change.
        // This relies on edges arriving grouped by ascending source.
        for (Edge edge : edges) {
            edgeId = edge.getId();
            edgeIds[edgeIdx] = edgeId;
            graphBuildInterceptor.onEdgePosition(edgeIdx, edge);
            edgeSourceIds[edgeIdx] = edge.getSourceId();
            edgeTargetIds[edgeIdx] = edge.getTargetId();

            vertexId = edge.getSourceId();
            // Skips the trailing sentinel. The leading one has source 0, which equals the starting
            // lastVertexId, so it sets no entry either.
            if (vertexId < Integer.MAX_VALUE) {
                if (vertexId != lastVertexId) {
                    deltaId = vertexId - lastVertexId;
                    // A jump larger than one means the ids in between have no outgoing edge. Going
                    // from 4 to 7 reports the range 5-6 and adds 2; the entries for those ids stay
                    // 0.
                    if (deltaId > 1) {
                        log.bugfix("TargetOnly-Vertex detected in Range " + (lastVertexId + 1) + "-" + (vertexId - 1));
                        nTargeOnlyVertex += deltaId - 1;
                    }
                    edgeEntries[vertexId - 1] = edgeIdx;
                    lastVertexId = vertexId;
                }
            }
            edgeIdx++;
            // Logs once every 2^21 edges, when the low 21 bits of the count are all ones (2097151,
            // 4194303, and so on).
            if ((edgeIdx & 0x1fffff) == 0x1fffff) log.progress(Utils.DF(edgeIdx) + " Edges analyzed");
        }
        log.info(Utils.DF(edgeIdx) + " Edges analyzed");
        if (nTargeOnlyVertex > 0) {
            log.warn(Utils.DF(nTargeOnlyVertex) + " TargetOnly-Vertices detected!");
        }
    }

    private byte[] resolveNoTurnBits(
            IntLongBag viaToBag,
            int[] edgeEntries,
            int[] edgeIds,
            int[] edgeSourceIds,
            int[] edgeTargetIds)
    {
        int nCheckedCrossings = 0;
        int nCheckedEdges = 0;
        // One byte per edge position. Bit i refers to the i-th outgoing edge of the edge's target
        // vertex, counted from its entry point, so at most eight outgoing edges can be described.
        byte[] noTurnBits = new byte[nEdges];
        int fromEdgeIdx, toEdgeIdx;
        int fromEdgeId, toEdgeId;
        int fromSegmentId, toSegmentId;
        int viaVertexId;
        int turnBits, turnBit;
        int turnBitIdx;
        boolean onlyTurnMode;
        int nNoOnlySwap;
        long[] viaTos;
        long viaTo;
        int restrToId, restrViaId;
        boolean isOnlyTurnEdge;

        for (fromEdgeIdx = 0; fromEdgeIdx < nEdges; fromEdgeIdx++) {
            fromEdgeId = edgeIds[fromEdgeIdx];
            // Recovers the segment id from an edge id: mask the one-way bit, add one and shift
            // right, so both 9 and 10 give 5 (the + binds tighter than >>>). The sentinel id 0
            // gives 0, and no restriction is stored under 0.
            fromSegmentId = (fromEdgeId & 0x7fffffff) + 1 >>> 1;
            viaVertexId = edgeTargetIds[fromEdgeIdx];
            // Sentinels have target 0 and are skipped.
            if (viaVertexId > 0) {
                // The scan starts at the first outgoing edge of the vertex this edge leads into.
                toEdgeIdx = edgeEntries[viaVertexId - 1];
                viaTos = viaToBag.getAll(fromSegmentId);
                if (viaTos != null) {
                    nCheckedCrossings++;
                    onlyTurnMode = false;
                    turnBits = 0;
                    turnBitIdx = -1;

                    do {
                        // An outgoing edge beyond the eighth cannot get a bit, so all bits are
                        // dropped and the from-edge stays unrestricted. The note is logged only if
                        // some bit had already been set.
                        if (++turnBitIdx > 7) {
                            if (turnBits != 0) {
                                log.bugfix("Too many TurnRestriction via Vertex  " + viaVertexId);
                            }
                            turnBits = 0;
                            break;
                        }
                        toEdgeId = edgeIds[toEdgeIdx];
                        toSegmentId = (toEdgeId & 0x7fffffff) + 1 >>> 1;

                        turnBit = 1 << turnBitIdx;
                        nNoOnlySwap = 0;

                        // Every restriction of the from-segment whose to-segment matches this
                        // outgoing edge, and whose via equals this vertex, sets this edge's bit.
                        for (int i = 0; i < viaTos.length; i++) {
                            viaTo = viaTos[i];
                            restrToId = (int) viaTo;
                            restrViaId = (int) (viaTo >> 32);
                            isOnlyTurnEdge = restrViaId > 0;
                            if (!isOnlyTurnEdge) restrViaId *= -1;

                            if (restrToId == toSegmentId) {
                                // A matching to-segment with another via vertex belongs to a
                                // different crossing and is ignored.
                                if (restrViaId != viaVertexId) {
                                    if (log.isEnabled(Log.LEVEL_DATA))
                                        log.data("Vertices not equal viaId:" + restrViaId + " vertexId:" + viaVertexId);
                                    continue;
                                }
                                // Switching between only-turn and no-turn clears the bits gathered
                                // so far, so the last kind seen wins. The mode carries over across
                                // outgoing edges, while nNoOnlySwap counts switches within one
                                // outgoing edge only.
                                if (isOnlyTurnEdge) {
                                    if (!onlyTurnMode) {
                                        nNoOnlySwap++;
                                        onlyTurnMode = true;
                                        turnBits = 0;
                                    }
                                }
                                else {
                                    if (onlyTurnMode) {
                                        nNoOnlySwap++;
                                        onlyTurnMode = false;
                                        turnBits = 0;
                                    }
                                }
                                turnBits |= turnBit;
                            }
                        }
                        // More than one switch while scanning one outgoing edge means its
                        // restrictions mix both kinds.
                        if (nNoOnlySwap > 1) {
                            log.warn("Mixed NoTurn-OnlyTurn via Vertex " + viaVertexId);
                        }
                        toEdgeIdx++;
                        // The run ends when the next edge has another source: either the next
                        // vertex's first edge or the trailing sentinel.
                        if (edgeSourceIds[toEdgeIdx] != viaVertexId) break; // end of outgoing edges
                    }
                    while (true);

                    if (turnBits != 0) {
                        // In only-turn mode the allowed bits are inverted into a block mask.
                        // Example with three outgoing edges and an only-turn to the second: 0b010
                        // becomes 0xFD as a byte, blocking the first and third. A no-turn to the
                        // third would instead store 0x04.
                        if (onlyTurnMode) turnBits ^= 0xffffffff;
                        noTurnBits[fromEdgeIdx] = (byte) turnBits;
                    }
                }
            }

            nCheckedEdges++;
            if (nCheckedEdges % 1000000 == 0) log.progress(Utils.DF(nCheckedEdges) + " Edges analyzed");
        }

        log.info(Utils.DF(nCheckedEdges) + " Edges analyzed, " + Utils.DF(nCheckedCrossings) + " Crossings checked");

        return noTurnBits;
    }

    private void writeGraph(
            OutStreamDisk outStreamDisk,
            VarMergeSorter<Edge> edges,
            int[] edgeEntries,
            byte[] noTurnBits,
            File vertexCoordsFile,
            File vertexClazzesFile,
            IndexSeqOpt<VarString> edgeNameIndex,
            IndexOpt<LatLons> geomsIndex)
    {
        // A random value taken through Math.abs of nextInt tags this graph in its header.
        int graphId = Math.abs(new Random().nextInt());
        log.debug("GraphId is " + graphId);
        graphHeader.setId(graphId);

        // Sections are appended in a fixed order, and each start offset is stored in the header
        // just before that section is written. The order is: entry points (one int per vertex),
        // edges, vertex classes, vertex coordinates, geometry index, name index.
        graphHeader.setFptrEdgeEntries(outStreamDisk.getWriteIndex());
        for (int i = 0; i < nVertices; i++) {
            outStreamDisk.writeInt(edgeEntries[i]);
            if (i % 1000000 == 0) log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " vertices written");
        }
        log.info(Utils.DF(nVertices) + " vertices written");

        graphHeader.setFptrEdges(outStreamDisk.getWriteIndex());
        int edgeIdx = 0;
        // The sorter is iterated a second time. noTurnBits is indexed by position from the first
        // pass, so both passes must yield the same order.
        for (Edge edge : edges) {
            edge.setNoTurnBits(noTurnBits[edgeIdx]);
            edge.writeToStream(outStreamDisk);
            edgeIdx++;
            if (edgeIdx % 1000000 == 0) log.progress(Utils.DF(edgeIdx) + " of " + Utils.DF(nEdges) + " edges written");
        }
        log.info(Utils.DF(nEdges) + " edges written");

        graphHeader.setFptrVertexClazzes(outStreamDisk.getWriteIndex());
        log.progress("Concatenating Vertex Classes");
        // The temporary class and coordinate files are copied into the graph and then deleted.
        outStreamDisk.concatFile(vertexClazzesFile, 0);
        vertexClazzesFile.delete();

        graphHeader.setFptrVertexCoords(outStreamDisk.getWriteIndex());
        log.progress("Concatenating Vertex Coords");
        outStreamDisk.concatFile(vertexCoordsFile, 0);
        vertexCoordsFile.delete();

        graphHeader.setFptrGeomIndex(outStreamDisk.getWriteIndex());
        log.progress("Concatenating Geometries");
        geomsIndex.build(outStreamDisk);

        graphHeader.setFptrEdgeNameIndex(outStreamDisk.getWriteIndex());
        log.progress("Concatenating EdgeNames");
        edgeNameIndex.build(outStreamDisk);

        // The base end marks where the built graph stops. Eof starts equal to it and moves forward
        // as extensions are appended.
        graphHeader.setFptrBaseEof(outStreamDisk.getWriteIndex());
        graphHeader.setFptrEof(graphHeader.getFptrBaseEof());
    }

    /**
     * Appends one serialized Var as an extension. The header is read from the file and a duplicate
     * id/class pair is refused. The data goes after the current end, and the header records its
     * type, offset and byte count, moves Eof to offset + size, and is written back in place.
     */
    public static void addExtension(File graphFile, byte id, byte clazz, Var<?> var) throws Exception {

        OutStream os = null;
        try {
            GraphHeader gh = new GraphHeader(graphFile);
            if (gh.isExtensionExist(id, clazz))
                throw new IllegalStateException("Extension #" + id + "/" + clazz + " already exists");

            // The current file length becomes the extension's offset, since the stream below opens
            // in append mode.
            long offset = graphFile.length();

            OutputStream outputStream = new FileOutputStream(graphFile, true);
            os = new OutStreamAdapterBuffered(outputStream);

            byte varType = VarTypeDesk.typeIdOf(var);
            var.writeToStream(os);
            // The number of bytes the stream has written gives the extension size.
            long size = os.getWriteIndex();
            os.close();

            gh.addExtension(varType, id, clazz, offset, size);

            RandomAccess ra = new RandomAccessDisk(graphFile, false);
            gh.setFptrEof(offset + size);
            gh.writeToStream(ra);
            ra.close();
        }
        finally {
            // Closes the stream when an earlier step threw before the explicit close.
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Same as the Var variant, but copies exactly size raw bytes from inStream under a
     * caller-given type. Afterwards it checks that the file grew by that amount.
     */
    public static void addExtension(
            File graphFile,
            byte varType,
            byte id,
            byte clazz,
            long size,
            InStream inStream) throws Exception
    {
        OutStream os = null;
        try {
            GraphHeader gh = new GraphHeader(graphFile);
            if (gh.isExtensionExist(id, clazz)) throw new IllegalStateException("Extension #" + id + "/" + clazz + " already exists");

            long offset = graphFile.length();

            OutputStream outputStream = new FileOutputStream(graphFile, true);
            os = new OutStreamAdapterBuffered(outputStream);

            int nRead;
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks and shrinks the buffer for the tail, so no bytes beyond
            // size are requested: 10000 bytes go as 4096, 4096 and 1808. nRead may be smaller than
            // the buffer; only the bytes actually read are written and subtracted.
            for (long nLeft = size; nLeft > 0; nLeft -= nRead) {
                if (nLeft < buffer.length) buffer = new byte[(int) nLeft];
                nRead = inStream.readBytes(buffer);
                os.writeBytes(buffer, nRead);
            }
            os.close();

            gh.addExtension(varType, id, clazz, offset, size);
            RandomAccess ra = new RandomAccessDisk(graphFile, false);
            gh.setFptrEof(offset + size);
            gh.writeToStream(ra); // rewrite header!
            ra.close();

            // Compares the file's growth since offset with the requested size.
            long bytesWritten = graphFile.length() - offset;
            if (size != bytesWritten) throw new RuntimeException("Extension size does not match");
        }
        finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Reads up to 256 optional properties, graph.build.addex.0 to graph.build.addex.255. Each
     * value is a comma list of source, id, class and an optional type byte. Values with fewer than
     * three parts, including empty ones, are skipped.
     */
    private void addExtensions(File graphFile) {
        for (int i = 0; i < 256; i++) {
            String key = "graph.build.addex." + i;
            String[] vals = config.getProperty(key, "").split(",");
            if (vals.length >= 3) {
                for (int v = 0; v < vals.length; v++) vals[v] = vals[v].trim();
                String bean = vals[0];
                // The numbers are parsed before the try below, so its log-and-continue handling
                // does not cover them.
                byte id = Byte.valueOf(vals[1]);
                byte clazz = Byte.valueOf(vals[2]);
                byte varType = vals.length > 3 ? Byte.valueOf(vals[3]).byteValue() : (byte) 0;

                // The source first names a configured bean. If there is none, it is taken as a
                // file path, and a file that does not exist is skipped without a message.
                VarBean varBean = config.getBean(bean);
                try {
                    if (varBean != null) {
                        Var<?> var = varBean.get();
                        log.info("Writing Extension " + var.getClass().getSimpleName() + " #" + id + "(" + clazz + ")" + " from '" + bean + "'" + " to " + graphFile.getName());
                        addExtension(graphFile, id, clazz, var);
                    }
                    else {
                        File file = new File(bean);
                        if (file.exists()) {
                            long size = file.length();
                            InStream inStream = new InStreamDisk(file);
                            // A type of 0, or no type at all, means the file carries its type in
                            // the first byte; that byte is read and left out of the size.
                            if (0 == varType) {
                                varType = inStream.readByte();
                                size--;
                            }
                            log.info("Writing Extension " + varType + " #" + id + "(" + clazz + ")" + " from '" + bean + "'" + " to " + graphFile.getName());
                            try {
                                addExtension(graphFile, varType, id, clazz, size, inStream);
                            } finally {
                                inStream.close();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

}
