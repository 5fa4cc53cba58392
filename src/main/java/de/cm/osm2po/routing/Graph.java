/*
 * Loads a routable road graph from a file or stream into parallel primitive arrays and answers
 * routing lookups against them. Construction reads a header, then checks each section it reads
 * (vertex entry points, edges, vertex classes, coordinates, segment data, extensions) against the
 * file pointers the header records, measured from where the stream stood when reading began.
 * Optional structures requested through SUPPORT_* bits (reverse graph, vertex and edge rasters,
 * barrier restrictions) are derived afterwards in supportDynamics. Several features are switched
 * off again when memory runs out, so callers must ask isSupported instead of assuming a request
 * was met. Loading can run on a background thread; sync waits for it, and close can stop it
 * through the volatile halted flag.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.extensions.GraphExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapter;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IndexOpt;
import de.cm.osm2po.primitives.IndexSeqOpt;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.RandomRead;
import de.cm.osm2po.primitives.Ranking;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Vertex ids start at 1 and edges are stored by index, with the edges of one source vertex lying
 * next to each other; index 0 means "no edge" to callers such as findReverseEdge and
 * lookupSegment, and instances cannot be cloned because clone always throws.
 */
public class Graph {

// ---------------------------------------------- SUPPORTS - Bit Ranges

    public static final byte EXTENSION_SKIP_CLAZZ = (byte) 100; // 100-127=skip

    /**
     * The feature bits are OR-ed into supports; isSupported requires every bit of its argument, so
     * a mask such as SUPPORT_LATLON | SUPPORT_REVERSE (0x9) passes only when both features are on.
     */
    public static final int SUPPORT_NOTHING = 0x0;
    public static final int SUPPORT_LATLON = 0x1;
    public static final int SUPPORT_EDGEFLAGS = 0x2;
    /**
     * Keeps the segment data (geometry and name indexes) in memory; without it they are read from
     * the graph file on demand, and stream-loaded graphs always force this bit.
     */
    public static final int SUPPORT_INMEMORY = 0x4;
    /**
     * Builds edgeIdxsR, edgeEntriesR and edgeNoTurnBitsR so that findIncomingEdges works without
     * relying on wrong-way twin edges.
     */
    public static final int SUPPORT_REVERSE = 0x8;
    /**
     * Edge raster: forward edge indices grouped by the level 2 zones their geometry passes
     * through, used by findCloseEdges.
     */
    public static final int SUPPORT_RASTER_EDGE = 0x10;
    /**
     * Vertex raster: vertex ids grouped by level 2 zone, used by findClosestVertexIds to search
     * rings of zones instead of every vertex.
     */
    public static final int SUPPORT_RASTER_VERTEX = 0x20;
    /**
     * Turns each edge that ends at a vertex with a negative class into a fully turn-restricted
     * edge.
     */
    public static final int SUPPORT_BARRIERS = 0x40;
    /**
     * Loads the header's extension entries into extensionDataMap during construction.
     */
    public static final int SUPPORT_EXTENSIONS = 0x80;

// --------------------------------------------------------------------

// ---------------------------------------------- InMemory

    private int supports = SUPPORT_NOTHING;
    /**
     * Assigned only after a file-based load finishes without error and stays null for
     * stream-loaded graphs, in which case loadExtension cannot open a file and returns null.
     */
    private File graphFile = null;
    /**
     * Taken from the header; when true, findIncomingEdges can find incoming edges through the
     * twins of outgoing ones even without a reverse graph.
     */
    private boolean containsWrongWays;
    private int id;

    // VERTICES
    private int[] edgeEntries;

    // EDGES (indirect)
    private int[] edgeIds;
    /**
     * Runs of equal source ids mark the outgoing edges of a vertex, and every scan over them stops
     * at the first different value.
     */
    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    /**
     * Per-edge costs in kilometres and hours, summed by calcPathLength and calcPathTime.
     */
    private float[] edgeCostsKm;
    private float[] edgeCostsH;
    /**
     * Bit i set forbids turning from this edge into the i-th outgoing edge of its target vertex in
     * storage order, so one byte covers at most eight outgoing edges.
     */
    private byte[] edgeNoTurnBits;
    /**
     * Stays null when edge flags were not requested or their allocation failed.
     */
    private int[] edgeFlags; // SUPPORT_EDGEFLAGS

    // REVERSE GRAPH AND FLAGS (direct)
    private int[] edgeIdxsR;
    /**
     * Per vertex, the position in edgeIdxsR at which its incoming edges begin; edgeIdxsR holds
     * edge indices ordered by target vertex.
     */
    private int[] edgeEntriesR;
    /**
     * Per edge index, bit i forbids a reverse search from stepping from this edge to the i-th
     * incoming edge of its source, in edgeIdxsR order.
     */
    private byte[] edgeNoTurnBitsR;

    // RASTER (supports rsp. 16 or 32)
    private IntIntBag edgeRasterBag;
    /**
     * The vertex raster maps zone ids to vertex ids, the edge raster maps zone ids to forward edge
     * indices; both are null unless built.
     */
    private IntIntBag vertexRasterBag;

    // COORDS (lats supports 1, lons supports 1); vertex.idx starts with 1!
    private float[] lats;
    /**
     * Both are null when coordinates were not requested or could not be allocated, and the
     * coordinate searches then return empty arrays.
     */
    private float[] lons;

    // Vertex Classes
    private byte[] vertexClazzes;

    // BOUNDS
    private float minLat;
    /**
     * The bounds cover every vertex coordinate in the file and are computed even when lats and
     * lons are not kept.
     */
    private float minLon;
    private float maxLat;
    private float maxLon;

    // ---------------------------------------------------------- Segments

    private RandomRead rrSegments;

    /**
     * Both indexes read from rrSegments and are looked up by segment id minus one.
     */
    private IndexSeqOpt<VarString> edgeNameIndex;
    private IndexOpt<LatLons> geomsIndex;
    /**
     * Start positions of the name and geometry indexes, measured from the graph start in disk mode
     * and from the start of the cached copy when segments are held in memory.
     */
    private long fptrEdgeNameIndex;
    private long fptrGeomsIndex;
    /**
     * End of the base data; extension data follows it.
     */
    private long fptrBaseEof;

    /**
     * Each segment owns a forward and a reverse edge id, which is why createTransformedEdgeIndex
     * allocates twice this many slots.
     */
    private int nSegments;

    // ---------------------------------------------------------------

    private Log log;
    /**
     * Null for synchronous loading, which sync and isInitializing treat as already finished.
     */
    private Thread constructorThread;
    /**
     * Volatile because close may set it from another thread; the loading loops poll it and return
     * early, leaving partly filled arrays. It is also set when an asynchronous load throws, and
     * once set isSupported returns false for every bit.
     */
    private volatile boolean halted;

// --------------------------------------------------------------------

    private GraphHeader.ExtensionEntry[] extensionEntries;
    /**
     * Keys are (clazz << 8) | id cast to short, so clazz 3 and id 5 give 0x0305 = 773; only
     * extensions loaded during construction are stored here.
     */
    private Map<Short, Var<?>> extensionDataMap = new HashMap<>();

// --------------------------------------------------------------------

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Synchronous load with coordinates only, an empty log and no properties; any failure is
     * rethrown wrapped in a RuntimeException.
     */
    public Graph(File graphFile) {
        this(graphFile, Log.empty(), SUPPORT_LATLON, false, null);
    }

    /**
     * Stream variant of the simple constructor; the full stream constructor adds SUPPORT_INMEMORY
     * because there is no file to fall back on.
     */
    public Graph(InStream graphInStream) {
        this(graphInStream, Log.empty(), SUPPORT_LATLON, false, null);
    }

    public Graph(InputStream graphInputStream) {
        this(new InStreamAdapter(graphInputStream));
    }

    /**
     * With async set, construct runs on a named thread, and a failure sets halted and is logged as
     * fatal instead of thrown, so callers must check sync before use; without async, exceptions
     * from construct reach the caller unchanged.
     */
    public Graph(final InStream graphInStream, Log log, int supports, boolean async, Properties props) {
        this.log = log;
        if (null == this.log) {
            this.log = Log.empty();
        }
        // construct rejects stream loading without in-memory segments, so the bit is forced here
        // whatever the caller asked for.
        this.supports = supports | SUPPORT_INMEMORY;
        halted = false;
        if (async) {
            constructorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        construct(graphInStream, null, props);
                    } catch (Throwable e) {
                        halted = true;
                        Graph.this.log.fatal(e);
                    }
                }
            });
            constructorThread.setName("osm2po-GraphConstructorThread");
            constructorThread.start();
        } else {
            construct(graphInStream, null, props);
        }
    }

    /**
     * Unlike the stream constructor this keeps supports as given, so segments are read from the
     * file unless SUPPORT_INMEMORY is requested, and a failed memory copy falls back to disk.
     */
    public Graph(File graphFile, Log log, int supports, boolean async, Properties props) {
        this.log = log;
        if (null == this.log) {
            this.log = Log.empty();
        }
        this.supports = supports;
        halted = false;
        if (async) {
            constructorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    InStream graphInStream = null;
                    try {
                        // The stream is opened inside the thread, so that thread owns it and the
                        // finally block closes it whether or not construct succeeds.
                        graphInStream = new InStreamAdapterBuffered(new FileInputStream(graphFile));
                        construct(graphInStream, graphFile, props);
                        // Set only after construct returns, so a failed or halted load leaves
                        // graphFile null and loadExtension unusable.
                        Graph.this.graphFile = graphFile;
                    } catch (Throwable e) {
                        halted = true;
                        Graph.this.log.fatal(e);
                    } finally {
                        if (graphInStream != null)
                            graphInStream.close();
                    }
                }
            });
            constructorThread.setName("osm2po-GraphConstructorThread");
            constructorThread.start();
        } else {
            InStream graphInStream = null;
            try {
                graphInStream = new InStreamAdapterBuffered(new FileInputStream(graphFile));
                construct(graphInStream, graphFile, props);
                this.graphFile = graphFile;
            } catch (Throwable t) {
                // Checked and unchecked failures alike surface as RuntimeException in synchronous
                // file loading.
                throw new RuntimeException(t);
            } finally {
                if (graphInStream != null) {
                    graphInStream.close();
                }
            }
        }
    }

    /**
     * @return true, if graph was initialized and is fully operational
     */
    public boolean sync() {
        // Returns true at once for a synchronous load; otherwise it blocks until the loader thread
        // ends and reports false when that thread failed or was halted, and an interrupt while
        // waiting is rethrown unchecked.
        if (null == constructorThread) {
            return true;
        }
        try {
            constructorThread.join();
            return !halted;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The order matters: the reverse graph copies restrictions from edgeNoTurnBits before the
     * barrier bits are written there. Each builder clears its own support bit when memory runs
     * out.
     */
    private void supportDynamics() {
        if (halted) {
            return;
        }
        if (isSupported(SUPPORT_REVERSE)) {
            createReverseGraph();
        }
        if (isSupported(SUPPORT_RASTER_VERTEX)) {
            createVertexRaster();
        }
        if (isSupported(SUPPORT_RASTER_EDGE)) {
            createEdgeRaster();
        }
        if (isSupported(SUPPORT_BARRIERS)) {
            createCarBarriersAsNoTurnBits();
        }
    }

    /**
     * Every bit of the mask must be set, and a halted graph reports nothing as supported.
     */
    public boolean isSupported(int SUPPORT) {
        if (halted) {
            return false;
        }
        return (supports & SUPPORT) == SUPPORT;
    }

    public boolean containsWrongWays() {
        return containsWrongWays;
    }

    public int getGraphId() {
        return id;
    }

    public final int[] getEdgeEntries() {
        return edgeEntries;
    }

    public final int[] getEdgeIds() {
        return edgeIds;
    }

    public final int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }

    public final int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }

    public final float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }

    public final float[] getEdgeCostsH() {
        return edgeCostsH;
    }

    public final byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }

    public final int[] getEdgeFlags() {
        return edgeFlags;
    }

    public final int[] getEdgeIdxsR() {
        return edgeIdxsR;
    }

    public final int[] getEdgeEntriesR() {
        return edgeEntriesR;
    }

    public final byte[] getEdgeNoTurnBitsR() {
        return edgeNoTurnBitsR;
    }

    public final float[] getLats() {
        return lats;
    }

    public final float[] getLons() {
        return lons;
    }

    public final float getMinLat() {
        return minLat;
    }

    public final float getMinLon() {
        return minLon;
    }

    public final float getMaxLat() {
        return maxLat;
    }

    public final float getMaxLon() {
        return maxLon;
    }

    public final byte[] getVertexClazzes() {
        return vertexClazzes;
    }

    /**
     * Linear search over the header entries; returns null when the header listed none or none has
     * both the given id and clazz.
     */
    public final GraphHeader.ExtensionEntry findExtensionEntry(byte id, byte clazz) {
        if (null == extensionEntries) {
            return null;
        }
        for (GraphHeader.ExtensionEntry ee : extensionEntries) {
            if (ee.getId() == id && ee.getClazz() == clazz) {
                return ee;
            }
        }
        return null;
    }

    /**
     * Matches the first entry whose var type maps to the given class and returns whatever
     * construct loaded for it, so the result is null if that entry was skipped or failed even when
     * a later entry of the same class was loaded.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getFirstExtensionByClass(Class<?> clazz) {
        if (extensionEntries != null) {
            for (GraphHeader.ExtensionEntry ee : extensionEntries) {
                if (clazz.equals(VarTypeDesk.classOfType(ee.getVarType()))) {
                    return (T) getExtension(ee.getId(), ee.getClazz());
                }
            }
        }
        return null;
    }

    /**
     * Same matching as getFirstExtensionByClass, but the data is read again from the graph file on
     * every call.
     */
    @SuppressWarnings("unchecked")
    public final <T> T loadFirstExtensionByClass(Class<? extends Var<?>> clazz) {
        if (extensionEntries != null) {
            for (GraphHeader.ExtensionEntry ee : extensionEntries) {
                if (clazz.equals(VarTypeDesk.classOfType(ee.getVarType()))) {
                    return (T) loadExtension(ee.getId(), ee.getClazz());
                }
            }
        }
        return null;
    }

    /**
     * @param id   of Extension
     * @param clazz of Extension
     * @return Extension.Data
     */
    public final Var<?> getExtension(byte id, byte clazz) {
        // Same key layout as construct uses when filling the map, so only extensions loaded at
        // construction are found.
        short key = (short) ((clazz << 8) | id);
        return extensionDataMap.get(key);
    }

    /**
     * @param id    of Extension
     * @param clazz of Extension
     * @return Extension.Data
     */
    public final Var<?> loadExtension(byte id, byte clazz) {
        // Loads without properties for the extension's connect call.
        return loadExtension(id, clazz, null);
    }

    /**
     * @param id    of Extension
     * @param clazz of Extension
     * @return Extension.Data
     */
    public final Var<?> loadExtension(byte id, byte clazz, Properties props) {
        // Reopens the graph file, seeks to the entry's offset and reads a fresh instance that is
        // not stored in extensionDataMap. Any failure, including no matching entry or a
        // stream-loaded graph without a file, is logged and turned into null.
        try (FileInputStream fis = new FileInputStream(graphFile)) {
            GraphHeader.ExtensionEntry ee = findExtensionEntry(id, clazz);
            //noinspection ResultOfMethodCallIgnored
            fis.getChannel().position(ee.getOffset());
            InStream is = new InStreamAdapterBuffered(fis);
            Var<?> var = VarTypeDesk.newInstanceOf(ee.getVarType());
            if (var instanceof GraphExtension) {
                @SuppressWarnings("unchecked")
                GraphExtension<?> gex = (GraphExtension<?>) var;
                // connect must come before readFromStream, the same order construct uses.
                gex.connect(graphFile, ee.getOffset(), log, props);
            }
            var.readFromStream(is);
            is.close();
            return var;
        } catch (Exception e) {
            log.error("Could not load Extension #" + id + "(" + clazz + ")\n" + e);
            return null;
        }
    }

// ---------------------------------------------------------------------

    public static int toSegmentId(int edgeId) {
        // Clears the one-way bit, then maps ids 2s-1 and 2s to segment s: id 5 gives 6 >>> 1 = 3
        // and id 6 gives 7 >>> 1 = 3. Id 0 gives 0, which the lookups treat as "no segment".
        return ((edgeId & Integer.MAX_VALUE) + 1) >>> 1;
    }

    /**
     * Inverse of toSegmentId without the one-way bit: segment 3 gives 5 forward and 6 reverse.
     */
    public static int toEdgeId(int segmentId, boolean reverse) {
        return ((segmentId - 1) << 1) + (reverse ? 2 : 1);
    }

    /**
     * True only for an even id with the top bit set, that is, the reverse direction of a one-way
     * segment.
     */
    public static boolean isWrongWay(int edgeId) {
        return (edgeId & (Integer.MIN_VALUE | 1)) == Integer.MIN_VALUE;
    }

    /**
     * The one-way marker is the sign bit, so one-way edge ids are negative ints.
     */
    public static boolean isOneWay(int edgeId) {
        return (edgeId & Integer.MIN_VALUE) == Integer.MIN_VALUE;
    }

    /**
     * Even ids are reverse directions; geometry is stored once per segment, so lookups flip it for
     * these.
     */
    public static boolean isReverse(int edgeId) {
        return (edgeId & 1) == 0;
    }

// ----------------------------------------------------------- GraphFile

    public boolean isInitializing() {
        // False for synchronous loading and once the loader thread has ended.
        return constructorThread != null && constructorThread.isAlive();
    }

    /**
     * A running loader is halted and awaited before anything is released, so it stops at its next
     * check of halted instead of continuing against released fields; the graph is not usable
     * afterwards.
     */
    public void close() {
        if (isInitializing()) {
            log.warn("Graph loading interrupted. Sending HALT signal!");
            halted = true;
            sync();
            log.warn("HALT signal received. Processing close()");
        }
        if (rrSegments != null) {
            rrSegments.close();
            rrSegments = null;
        }
        edgeEntries = null;
        edgeCostsH = null;
        edgeCostsKm = null;
        edgeFlags = null;
        edgeIds = null;
        edgeNoTurnBits = null;
        edgeSourceIds = null;
        edgeTargetIds = null;
        lats = null;
        lons = null;
        vertexClazzes = null;
        if (edgeRasterBag != null) {
            edgeRasterBag.clear();
            edgeRasterBag = null;
        }
        if (vertexRasterBag != null) {
            vertexRasterBag.clear();
            vertexRasterBag = null;
        }
        for (Var<?> var : extensionDataMap.values()) {
            if (var instanceof GraphExtension) {
                ((GraphExtension<?>)var).disconnect();
            }
        }
    }

    /**
     * Only the first int is compared with the graph file type; any read failure yields false, and
     * the stream is closed in every case.
     */
    public static boolean isGraphFile(File file) {
        InStream inStream = null;
        boolean isGraph = false;
        try {
            inStream = new InStreamDisk(file);
            int fileType = inStream.readInt();
            isGraph = GraphBuilder.COMPAT_FILE_TYPE == fileType;
        } catch (Throwable ignore) {
        }
        if (inStream != null) {
            inStream.close();
        }
        return isGraph;
    }

    /////
    ///// CONSTRUCTOR
    /////

    private void construct(InStream graphInStream, File graphFile, Properties props) {
        // Header file pointers are relative to the stream position at entry, so a graph can be
        // read from a stream that is already partly consumed; every section check compares the
        // read index minus this offset with the header.
        long offset = graphInStream.getReadIndex();

        if (halted) {
            return;
        }
        boolean supportsLatLons = isSupported(SUPPORT_LATLON);
        boolean supportsEdgeFlags = isSupported(SUPPORT_EDGEFLAGS);
        boolean supportsInMemory = isSupported(SUPPORT_INMEMORY);

        if (null == graphFile) {
            // A stream cannot be reopened for disk access, so segment data must be cached.
            if (!supportsInMemory) {
                throw new IllegalStateException("InMemorySegments must be supported");
            }
            log.info("Loading Graph from InputStream");
        } else {
            log.info("Loading Graph File\n" + graphFile.getAbsolutePath());
        }
        // Requests collection before the large array allocations below.
        System.gc();

// HEADER ------------------------------------------------------------------

        // First, read graph file header
        GraphHeader gh = new GraphHeader();
        // The header supplies counts, section pointers and extension entries needed by every later
        // step.
        gh.readFromStream(graphInStream);

        extensionEntries = gh.getExensions();

        // Check Filetype and Version

        if (gh.getCompatFileType() != GraphBuilder.COMPAT_FILE_TYPE) {
            // Rejects input whose header does not carry the graph file type.
            throw new RuntimeException("No osm2po-GraphFile");
        }
        log.info("Created with Version " + gh.getVersion() + "." + gh.getCompatVersion());
        // The compatibility version must match exactly; older and newer layouts are both rejected.
        if (gh.getCompatVersion() != GraphBuilder.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible GraphFile. Version x.x.x.21 required");
        }

        containsWrongWays = gh.isContainsWrongWays();
        int nEdges = gh.getNumberOfEdges();
        int nVertices = gh.getNumberOfVertices();

        id = gh.getId();

        nSegments = gh.getNumberOfSegments();
        fptrBaseEof = gh.getFptrBaseEof();
        fptrEdgeNameIndex = gh.getFptrEdgeNameIndex();
        fptrGeomsIndex = gh.getFptrGeomIndex();

        log.info("Graph ID is " + getGraphId());
        log.info("Loading SourceVertex-EntryPoints");

        // The same position check guards each section, so a size mismatch anywhere before fails
        // loudly instead of shifting all later data.
        if (graphInStream.getReadIndex() - offset != gh.getFptrEdgeEntries()) {
            throw new RuntimeException("Corrupt Fileposition: EdgeEntries");
        }
        // Slot 0 stays unused because vertex ids start at 1; the i-th value read belongs to vertex
        // i + 1.
        edgeEntries = new int[nVertices + 1];
        for (int i = 0; i < nVertices; i++) {
            if (halted) {
                return;
            }
            int v = graphInStream.readInt();
            edgeEntries[i + 1] = v;
            // Progress is logged once per million items; the other sections use the same pattern.
            if (i % 1000000 == 0) {
                log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Vertices read.");
            }
        }
        log.info(Utils.DF(nVertices) + " Vertices loaded. - " + Utils.MB());

        edgeIds = new int[nEdges];
        edgeSourceIds = new int[nEdges];
        edgeTargetIds = new int[nEdges];
        edgeCostsH = new float[nEdges];
        edgeCostsKm = new float[nEdges];
        edgeNoTurnBits = new byte[nEdges];

        log.info("Memory for " + Utils.DF(nEdges) + " edges reserved. - " + Utils.MB());

        if (graphInStream.getReadIndex() - offset != gh.getFptrEdges()) {
            throw new RuntimeException("Corrupt Fileposition: Edges");
        }

        Edge edge = new Edge();

        if (supportsEdgeFlags) {
            try {
                // If the flags do not fit, loading goes on without them and the support bit is
                // cleared.
                edgeFlags = new int[nEdges];
            } catch (OutOfMemoryError ome) {
                log.warn("Could not reserve Memory for " + Utils.DF(nEdges) + " EdgeFlags");
                supports &= ~SUPPORT_EDGEFLAGS;
                supportsEdgeFlags = false;
            }
        }

        // One Edge instance is reused for every record, and its values are copied into the arrays
        // at the same index.
        for (int i = 0; i < nEdges; i++) {
            if (halted) {
                return;
            }
            edge.readFromStream(graphInStream);
            edgeIds[i] = edge.getId();
            edgeSourceIds[i] = edge.getSourceId();
            edgeTargetIds[i] = edge.getTargetId();
            edgeNoTurnBits[i] = edge.getNoTurnBits();
            edgeCostsKm[i] = edge.getKm();
            edgeCostsH[i] = edge.getH();
            if (supportsEdgeFlags) {
                edgeFlags[i] = edge.getFlags();
            }
            if (i % 1000000 == 0) {
                log.progress(Utils.DF(i) + " of " + Utils.DF(nEdges) + " Edges read.");
            }
        }
        log.info(Utils.DF(nEdges) + " Edges loaded. - " + Utils.MB());

        // ---------------------------------------------------- VertexClazzes

        if (graphInStream.getReadIndex() - offset != gh.getFptrVertexClazzes()) {
            throw new RuntimeException("Corrupt Fileposition: VertexClasses");
        }
        // Vertex classes use the same 1-based layout as edgeEntries.
        vertexClazzes = new byte[nVertices + 1];
        for (int i = 0; i < nVertices; i++) {
            if (halted) {
                return;
            }
            byte vertexClazz = graphInStream.readByte();
            vertexClazzes[i + 1] = vertexClazz;
            if (i % 1000000 == 0) {
                log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " VertexClazzes read.");
            }
        }
        log.info(Utils.DF(nVertices) + " VertexClazzes loaded. - " + Utils.MB());

        // ----------------------------------------------------------- Coords

        if (graphInStream.getReadIndex() - offset != gh.getFptrVertexCoords()) {
            throw new RuntimeException("Corrupt Fileposition: VertexCoords");
        }

        if (supportsLatLons) {
            try {
                // If coordinates do not fit they are dropped and the bit cleared, but the
                // coordinate section is still read below so the stream stays aligned.
                lats = new float[nVertices + 1];
                lons = new float[nVertices + 1];
                log.info("Memory for " + Utils.DF(nVertices) + " coords reserved. - " + Utils.MB());
            } catch (OutOfMemoryError ome) {
                log.warn("Could not reserve Memory for " + Utils.DF(nVertices) + " Coordinates");
                lats = null;
                lons = null;
                supports &= ~SUPPORT_LATLON;
                supportsLatLons = false;
            }
        }

        // Each bound starts at the opposite extreme so the first coordinate sets all four; with no
        // vertices they stay inverted, min above max.
        minLat = 90.0f;
        minLon = 180.0f;
        maxLat = -90.0f;
        maxLon = -180.0f;

        LatLon latLon = new LatLon();
        for (int i = 0; i < nVertices; i++) {
            if (halted) {
                return;
            }
            // Every coordinate is read even when not stored, both for the bounds and to advance
            // the stream.
            latLon.readFromStream(graphInStream);
            float lat = (float) latLon.getLat();
            float lon = (float) latLon.getLon();
            if (lat < minLat) {
                minLat = lat;
            }
            if (lon < minLon) {
                minLon = lon;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lon > maxLon) {
                maxLon = lon;
            }
            if (supportsLatLons) {
                lats[i + 1] = lat;
                lons[i + 1] = lon;
            }
            if (i % 1000000 == 0) {
                log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Coords read.");
            }
        }

        // ---------------------------------------------------------- Segments

        if (graphInStream.getReadIndex() - offset != gh.getFptrGeomIndex()) {
            throw new RuntimeException("Corrupt Fileposition: Geoms");
        }

        // Copies everything from the geometry index up to the end of the base data into memory.
        if (supportsInMemory) {
            log.info("Caching Segments into Memory");
            RandomAccess ram = new RandomAccessMemory();
            long fptr = graphInStream.getReadIndex() - offset;
            try {
                int bufSize = 64 * 1024;
                byte[] buf = new byte[bufSize];
                long nCached = 0;
                // For example, starting at 1000 with base end 201000 leaves 200000 bytes: three
                // full 65536-byte chunks (196608) and then a final chunk of 3392.
                long nLeft = gh.getFptrBaseEof() - fptr;
                while (nLeft > 0) {
                    if (halted) {
                        return;
                    }
                    if (nLeft < 64 * 1024) {
                        // Shrinking the last chunk to the remainder keeps the copy from reading
                        // into the extension data.
                        buf = new byte[(int) nLeft];
                    }
                    int nRead = graphInStream.readBytes(buf);
                    ram.writeBytes(buf, nRead);
                    nCached += nRead;
                    nLeft -= nRead;
                    // Logs once per 64 MiB cached, that is after 1024 full chunks when each read
                    // fills its buffer.
                    if (nCached % (64 * 1024 * 1024) == 0) {
                        log.progress(Utils.DF(nCached) + " Bytes cached");
                    }
                }
                log.info(Utils.DF(nCached) + " Bytes cached");
                if (graphInStream.getReadIndex() - offset != gh.getFptrBaseEof()) {
                    throw new RuntimeException("Corrupt Fileposition: EOF");
                }
                // The cached copy starts at the geometry index, so both offsets are moved to be
                // relative to that start; the geometry index itself becomes 0.
                fptrEdgeNameIndex -= fptr;
                fptrGeomsIndex -= fptr;
                rrSegments = ram;
            } catch (OutOfMemoryError ome) {
                ram.close();
                System.gc();
                if (null == graphFile) {
                    // Without a file there is nowhere to fall back to, so memory exhaustion is
                    // rethrown.
                    throw ome;
                }
                log.warn("Not enough memory for InMemorySegments.\nFalling back to direct Disk Access");
                log.debug(Log.translateError(ome, 10));
                supportsInMemory = false;
            }
        }
        if (!supportsInMemory) {
            supports &= ~SUPPORT_INMEMORY;
            // Disk access uses the header offsets unchanged, and the support bit is cleared so
            // callers can tell.
            rrSegments = new RandomAccessDisk(graphFile, true);
        }

        try {
            // Each index is connected right after the read index is set to its start, so the order
            // of these pairs must be kept.
            rrSegments.setReadIndex(fptrGeomsIndex);
            geomsIndex = new IndexOpt<>();
            geomsIndex.connect(rrSegments);
            rrSegments.setReadIndex(fptrEdgeNameIndex);
            edgeNameIndex = new IndexSeqOpt<>();
            edgeNameIndex.connect(rrSegments);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A stream must be read through to its end even when extensions are not wanted, so stream
        // mode always walks the extension entries and performs the final end check.
        boolean streamMode = null == graphFile;
        boolean loadExtensions = isSupported(SUPPORT_EXTENSIONS);
        if (loadExtensions || streamMode) {
            // Extensions follow the base data; skip whatever of it has not been read yet

            graphInStream.skip(fptrBaseEof - (graphInStream.getReadIndex() - offset));
            for (GraphHeader.ExtensionEntry ee : extensionEntries) {

                byte xId = ee.getId();
                byte xClazz = ee.getClazz();
                String idc = "#" + xId + "(" + xClazz + ")";
                // Entries are skipped when extensions were not requested or their clazz is 100 or
                // more.
                if (!loadExtensions || xClazz >= EXTENSION_SKIP_CLAZZ) {
                    log.info("Extension " + idc + " skipped");
                } else {
                    try {
                        log.progress("Loading extension " + idc);
                        Var<?> var = VarTypeDesk.newInstanceOf(ee.getVarType());
                        if (var instanceof GraphExtension) {
                            @SuppressWarnings("unchecked")
                            GraphExtension<?> gex = (GraphExtension<?>) var;
                            // The extension is connected to the file and offset before it reads
                            // its data, as in loadExtension.
                            gex.connect(graphFile, ee.getOffset(), log, props);
                        }
                        var.readFromStream(graphInStream);
                        // Same key layout as getExtension.
                        short key = (short) ((xClazz << 8) | xId);
                        extensionDataMap.put(key, var);
                        log.info("Extension " + var.getClass().getSimpleName() + " " + idc + " loaded");
                    } catch (Throwable t) {
                        // A failing extension is only logged; the skip below realigns the stream
                        // for the next entry.
                        log.error("Could not load Extension " + idc + "\n" + t + "\nStacktrace on debug level");
                        log.debug(Log.translateError(t, 10));
                    }
                }
                // Distance from the current relative position to the entry's end: with offset 0,
                // an entry at 5000 of size 300 and read index 5120, 180 bytes are skipped; when
                // nothing remains, nothing is skipped.
                long nSkip = ee.getOffset() + ee.getSize() - graphInStream.getReadIndex() + offset;
                if (nSkip > 0) {
                    log.debug("Skipping " + Utils.DF(nSkip) + " bytes");
                    graphInStream.skip(nSkip);
                }
            }

            // After all entries the stream must sit exactly at the file end recorded in the
            // header.
            if (graphInStream.getReadIndex() - offset != gh.getFptrEof()) {
                throw new RuntimeException("FilePointer not EOF after reading extensions");
            }
        }

        // Derived structures are built only after all base data and extensions are loaded.
        supportDynamics();
        log.info(supportsToString());
        System.gc();
        log.info("Graph is in memory - " + Utils.MB() + " free");
    }

    /**
     * One letter per feature, in this order: C coordinates, M in-memory segments, F flags, X
     * extensions, B barriers, R reverse, V vertex raster, E edge raster.
     */
    private String supportsToString() {
        return "Graph supports: " +
                (isSupported(SUPPORT_LATLON) ? "+" : "-") + "C " +
                (isSupported(SUPPORT_INMEMORY) ? "+" : "-") + "M " +
                (isSupported(SUPPORT_EDGEFLAGS) ? "+" : "-") + "F " +
                (isSupported(SUPPORT_EXTENSIONS) ? "+" : "-") + "X " +
                (isSupported(SUPPORT_BARRIERS) ? "+" : "-") + "B " +
                (isSupported(SUPPORT_REVERSE) ? "+" : "-") + "R " +
                (isSupported(SUPPORT_RASTER_VERTEX) ? "+" : "-") + "V " +
                (isSupported(SUPPORT_RASTER_EDGE) ? "+" : "-") + "E ";
    }

// -----------------------------------------------------------------------------------------------

    public int findClosestVertexId(final float lat, final float lon) {
        // Searches with a zone radius of 10 for one vertex and returns -1 when nothing is found.
        int[] ids = findClosestVertexIds(lat, lon, 10, 1);
        if (ids.length > 0) {
            return ids[0];
        }
        return -1;
    }

    /**
     * Scans every vertex with GeoUtils.calcDistance and keeps only those within maxDist. For n = 1
     * it tracks the minimum directly and adds just that vertex to the Ranking; an empty array
     * comes back when coordinates are missing or nothing is in range.
     */
    public int[] findClosestVertexIdsSphere(final float lat, final float lon, final float maxDist, int n) {
        if (!isSupported(SUPPORT_LATLON)) {
            log.warn("Graph does not support Coordinates!");
            return new int[]{};
        }
        Ranking ranking = new Ranking(n);
        double minVal = Double.MAX_VALUE;
        int minId = -1;
        int nCoords = lats.length;
        for (int vertexId = 1; vertexId < nCoords; vertexId++) {
            double dist = GeoUtils.calcDistance(lat, lon, lats[vertexId], lons[vertexId]);
            if (dist > maxDist) {
                continue;
            }
            if (1 == n) {
                if (dist < minVal) {
                    minVal = dist;
                    minId = vertexId;
                }
            } else {
                ranking.add(vertexId, dist);
            }
        }
        if (1 == n && minId != -1) {
            ranking.add(minId, minVal);
        }
        return ranking.flushIds();
    }

    /**
     * With a vertex raster, rings of zones around the query zone are searched for r = 1 up to
     * zoneRadius, stopping after the first ring that yields any vertex. Without one, every vertex
     * is scanned behind a cheap box filter; both paths rank by Euclidean distance.
     */
    public int[] findClosestVertexIds(final float lat, final float lon, final int zoneRadius, int n) {
        if (!isSupported(SUPPORT_LATLON)) {
            log.warn("Graph does not support Coordinates!");
            return new int[]{};
        }
        Ranking ranking = new Ranking(n);
        if (isSupported(SUPPORT_RASTER_VERTEX)) {
            int zoneId = ZoneUtils.createZoneId(lat, lon, 2);
            for (int r = 1; r <= zoneRadius && ranking.isEmpty(); r++) {
                int[] zoneIds = ZoneUtils.expandZone(zoneId, r, 2);
                for (int z = 0; z < zoneIds.length; z++) {
                    int[] vertexIds = vertexRasterBag.getAll(zoneIds[z]);
                    if (vertexIds == null) {
                        continue;
                    }
                    for (int v = 0; v < vertexIds.length; v++) {
                        int vertexId = vertexIds[v];
                        double dist = GeoUtils.calcDistanceEuklid(lat, lon, lats[vertexId], lons[vertexId]);
                        ranking.add(vertexId, dist);
                    }
                }
            }
        } else {
            double minVal = Double.MAX_VALUE;
            int minId = -1;
            int nCoords = lats.length;
            // The filter box grows with zoneRadius: a radius of 10 gives 0.1 * 1.4 = 0.14 in
            // coordinate units of |dlat| + |dlon|.
            double manhattenBox = (zoneRadius / 100.0) * 1.4;
            for (int vertexId = 1; vertexId < nCoords; vertexId++) {
                double distM = StrictMath.abs(lat - lats[vertexId]) + StrictMath.abs(lon - lons[vertexId]);
                // The negated comparison also rejects NaN distances.
                if (!(distM < manhattenBox)) {
                    continue;
                }
                double dist = GeoUtils.calcDistanceEuklid(lat, lon, lats[vertexId], lons[vertexId]);
                if (1 == n) {
                    if (dist < minVal) {
                        minVal = dist;
                        minId = vertexId;
                    }
                } else {
                    ranking.add(vertexId, dist);
                }
            }
            if (1 == n && minId != -1) {
                ranking.add(minId, minVal);
            }
        }
        return ranking.flushIds();
    }

    /**
     * Adjazente und Antiparallele Kanten finden
     *
     * @param sourceId ID des Startknotens
     * @return Liste der Kantenindizes des Startknotens
     */
    public int[] findOutgoingEdges(int sourceId) {
        // Starts one before the vertex's first edge because the loop pre-increments; collection
        // begins at 64 slots and doubles when full.
        int edgeIdx = edgeEntries[sourceId] - 1;
        int n = 0;
        int[] edgeIdxs = new int[64];

        // Stops at the first edge whose source differs, so this relies on the edges of each source
        // being contiguous.
        while (edgeSourceIds[++edgeIdx] == sourceId) {

            if (edgeIdxs.length == n) {
                edgeIdxs = Arrays.copyOf(edgeIdxs, n * 2);
            }
            edgeIdxs[n++] = edgeIdx;
        }
        return Arrays.copyOf(edgeIdxs, n);
    }

    /**
     * Antiparallele Kanten finden
     *
     * @param targetId ID des Zielknotens
     * @return Liste der Kantenindizes des Zielknotens
     */
    public int[] findIncomingEdges(int targetId) {
        int n = 0;
        int[] edgeIdxs = new int[64];

        if (isSupported(SUPPORT_REVERSE)) {
            // edgeEntriesR gives where this vertex's incoming edges start in edgeIdxsR; the loop
            // stops at the first position whose edge has another target.
            int edgeIdxIdx = edgeEntriesR[targetId];
            int edgeIdx = edgeIdxsR[edgeIdxIdx];

            while (edgeTargetIds[edgeIdx] == targetId) {
                if (edgeIdxs.length == n) {
                    edgeIdxs = Arrays.copyOf(edgeIdxs, n * 2);
                }
                edgeIdxs[n++] = edgeIdx;
                edgeIdx = edgeIdxsR[++edgeIdxIdx];
            }
        } else if (containsWrongWays) {
            // The twin of each outgoing edge, the id one higher or lower leaving the neighbour,
            // leads back into targetId; outgoing edges without a stored twin yield 0 and are left
            // out.
            int[] outs = findOutgoingEdges(targetId);
            for (int i = 0; i < outs.length; i++) {
                int idx = findReverseEdge(outs[i]);
                if (idx > 0) {
                    if (edgeIdxs.length == n) {
                        edgeIdxs = Arrays.copyOf(edgeIdxs, n * 2);
                    }
                    edgeIdxs[n++] = idx;
                }
            }
        } else {
            // Without either source of incoming edges there is no way to answer, so this fails
            // instead of returning an empty list.
            throw new IllegalStateException("Graph neither supports ReverseRouting nor contains WrongWays.");
        }
        return Arrays.copyOf(edgeIdxs, n);
    }

    /**
     * An edge with no segment (id 0 gives segment 0) gets an empty LatLons; otherwise geometry
     * comes from the segment store and is reversed for even edge ids.
     */
    public final LatLons lookupGeometry(int edgeIdx) {
        int edgeId = edgeIds[edgeIdx];
        int segId = toSegmentId(edgeId);
        LatLons latLons = new LatLons();
        if (segId <= 0) {
            return latLons;
        }
        // Indexes are 0-based while segment ids start at 1.
        latLons = geomsIndex.fetch(segId - 1, latLons);
        if (isReverse(edgeId)) {
            latLons.reverse();
        }
        return latLons;
    }

    public final VarString lookupEdgeName(int edgeIdx) {
        VarString vs = new VarString();
        // Both directions of a segment share one name, so only the segment id matters here.
        int segId = toSegmentId(edgeIds[edgeIdx]);
        if (segId <= 0) {
            return vs;
        }
        vs = edgeNameIndex.fetch(segId - 1, vs);
        return vs;
    }

    /**
     * Finds the other direction of the same segment: odd ids look for id + 1 and even ids for id -
     * 1 (5 and 6 pair up), searching the outgoing edges of this edge's target. Returns 0 for an
     * out-of-range index or no match, so callers test for > 0.
     */
    public int findReverseEdge(int edgeIdx) {
        if (edgeIdx < 0 || edgeIdx >= edgeIds.length) {
            return 0;
        }
        int edgeId = edgeIds[edgeIdx];
        int targetId = edgeTargetIds[edgeIdx];
        int edgeIdRev = isReverse(edgeId) ? edgeId - 1 : edgeId + 1;
        // Starts at the first outgoing edge itself and walks forward until the source changes.
        edgeIdx = edgeEntries[targetId];
        if (edgeIdx >= 0) {
            int sourceId = edgeSourceIds[edgeIdx];
            while (sourceId == targetId) {
                edgeId = edgeIds[edgeIdx];
                if (edgeId == edgeIdRev) {
                    return edgeIdx;
                }
                sourceId = edgeSourceIds[++edgeIdx];
            }
        }
        return 0;
    }

    /**
     * Returns the 1-based position of toEdgeIdx among the outgoing edges of the from-edge's target
     * when its no-turn bit is set, else 0. For example, with toEdgeIdx third in line, bitIdx is 2
     * and the mask 4; bits 0x05 give 3, bits 0x03 give 0.
     */
    public int isTurnRestricted(int fromEdgeIdx, int toEdgeIdx) {

        int noTurnBits = edgeNoTurnBits[fromEdgeIdx];
        if (0 == noTurnBits) {
            return 0;
        }

        int bitIdx = -1;
        int toTargetId = edgeTargetIds[fromEdgeIdx];
        int edgeIdx = edgeEntries[toTargetId] - 1;

        while (edgeSourceIds[++edgeIdx] == toTargetId) {

            // A ninth outgoing edge has no bit, so it is logged and the turn treated as allowed.
            if (++bitIdx > 7) {
                log.bugfix("More than 8 outgoing edges from Segment " + toSegmentId(edgeIds[fromEdgeIdx]));
                return 0;
            }

            int turnBit = 1 << bitIdx;
            if (edgeIdx == toEdgeIdx) {
                return ((noTurnBits & turnBit) != 0) ? bitIdx + 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Builds a table from edge id minus one (one-way bit cleared) to edge index: slot 2s holds the
     * forward edge of the 0-based segment s and slot 2s + 1 its reverse, with 0 where no edge
     * exists. Indices 0 and the last are left out of the loop.
     */
    public int[] createTransformedEdgeIndex() {
        int[] edgeIdxs = new int[nSegments * 2];

        int nEdges = edgeIds.length - 2;
        for (int i = 1; i <= nEdges; i++) {
            int edgeId = edgeIds[i] & Integer.MAX_VALUE;
            edgeIdxs[edgeId - 1] = i;
        }
        return edgeIdxs;
    }

    public RoutingResultSegment lookupSegment(int edgeIdx) {
        // Index 0 and negative indices are not edges, so they give null instead of a segment.
        if (edgeIdx <= 0) {
            return null;
        }
        RoutingResultSegment rrs = new RoutingResultSegment();
        int edgeId = edgeIds[edgeIdx];
        int segId = toSegmentId(edgeId);
        rrs.setEdgeId(edgeId);
        rrs.setKm(edgeCostsKm[edgeIdx]);
        rrs.setH(edgeCostsH[edgeIdx]);
        rrs.setSourceId(edgeSourceIds[edgeIdx]);
        rrs.setTargetId(edgeTargetIds[edgeIdx]);
        rrs.setNoTurnBits(edgeNoTurnBits[edgeIdx]);
        // Name and geometry are fetched into the result's own objects by 0-based segment index.
        edgeNameIndex.fetch(segId - 1, rrs.getName());
        geomsIndex.fetch(segId - 1, rrs.getCoords());
        // Flags are copied only when the flags array was allocated.
        if (edgeFlags != null) {
            rrs.setFlags(edgeFlags[edgeIdx]);
        }
        // Geometry is stored in forward direction, so reverse edges get their coordinate list
        // flipped.
        if (rrs.isReverse()) {
            rrs.getCoords().reverse();
        }
        return rrs;
    }

    /**
     * Sums the kilometre costs of the given edge indices; an empty path gives 0.
     */
    public double calcPathLength(int[] path) {
        double sum = 0;
        for (int i = 0; i < path.length; i++) {
            sum += edgeCostsKm[path[i]];
        }
        return sum;
    }

    /**
     * Sums the hour costs the same way.
     */
    public double calcPathTime(int[] path) {
        double sum = 0;
        for (int i = 0; i < path.length; i++) {
            sum += edgeCostsH[path[i]];
        }
        return sum;
    }

// ----------------------------------------------------------------------------------------------------------

    public int[] findVerticesByClazz(byte clazz) {
        // Scans every slot of vertexClazzes from 0, collecting into an array that starts at 1000
        // and doubles when full.
        int nVertices = vertexClazzes.length;
        int[] pois = new int[1000];
        int nPois = 0;
        for (int i = 0; i < nVertices; i++) {
            if (clazz == vertexClazzes[i]) {
                if (pois.length == nPois) {
                    pois = Arrays.copyOf(pois, pois.length * 2);
                }
                pois[nPois++] = i;
            }
        }
        return Arrays.copyOf(pois, nPois);
    }

    /**
     * With an edge raster, the zone radius grows through 1, 2, 5 and 10 (x * x + 1) until at least
     * minCount indices are found, counted before duplicates are removed, or the last radius is
     * reached. Otherwise the minCount closest vertices supply their outgoing edges. Both paths
     * return distinct forward edges.
     */
    public int[] findCloseEdges(float lat, float lon, int minCount) {
        int[] edgeIdxs = {};
        if (isSupported(SUPPORT_RASTER_EDGE)) {
            for (int x = 0; x < 4; x++) {
                int zones = x * x + 1;
                int[] zoneIds = ZoneUtils.expandZone(ZoneUtils.createZoneId(lat, lon, 2), zones, 2);
                int[][] edgeIdxs2D = new int[zoneIds.length][];
                for (int i = 0; i < edgeIdxs2D.length; i++) {
                    edgeIdxs2D[i] = edgeRasterBag.getAll(zoneIds[i]);
                }
                edgeIdxs = ArrayUtils.intArrayConcat(edgeIdxs2D);
                if (edgeIdxs.length >= minCount) {
                    break;
                }
            }
        } else {
            // minCount is used here as the number of vertices to take, not of edges.
            int[] vertexIds = findClosestVertexIds(lat, lon, 10, minCount); // <---- heuristic
            edgeIdxs = new int[1024];
            int nEdgeIdxs = 0;
            for (int i = 0; i < vertexIds.length; i++) {
                int[] tmpIdxs = findOutgoingEdges(vertexIds[i]);
                for (int j = 0; j < tmpIdxs.length; j++) {
                    int edgeIdx = tmpIdxs[j];
                    // Reverse edges are swapped for their forward twin, as the raster stores
                    // forward edges only; when no twin exists the edge is dropped.
                    if (isReverse(edgeIds[edgeIdx])) {
                        edgeIdx = findReverseEdge(edgeIdx);
                    }
                    if (edgeIdx > 0) {
                        if (nEdgeIdxs == edgeIdxs.length) {
                            edgeIdxs = Arrays.copyOf(edgeIdxs, edgeIdxs.length * 2);
                        }
                        edgeIdxs[nEdgeIdxs++] = edgeIdx;
                    }
                }
            }
            edgeIdxs = Arrays.copyOf(edgeIdxs, nEdgeIdxs);
        }
        int[] edgeIdxsDistinct = ArrayUtils.intArrayDistinct(edgeIdxs);
        log.debug("Number of close Edges: " + edgeIdxs.length + " distinct: " + edgeIdxsDistinct.length);
        return edgeIdxsDistinct;
    }

    /**
     * Sets all eight no-turn bits on every edge that ends at a vertex with a negative class, so
     * isTurnRestricted forbids each turn (up to eight) after arriving there. The first and last
     * edge slots are not touched.
     */
    private void createCarBarriersAsNoTurnBits() {

        int n = edgeTargetIds.length;
        for (int fromEdgeIdx = 1; fromEdgeIdx < n - 1; fromEdgeIdx++) {
            int targetId = edgeTargetIds[fromEdgeIdx];
            if (vertexClazzes[targetId] < 0) {
                edgeNoTurnBits[fromEdgeIdx] = (byte) 0xFF;
            }
        }
    }

    /**
     * Each vertex is added under its level 2 zone and the bag is sorted afterwards; it needs
     * coordinates and clears its support bit when memory runs out.
     */
    private void createVertexRaster() {
        if (lats == null || lons == null) {
            return;
        }
        try {
            vertexRasterBag = new IntIntBag();
            int nVertices = edgeEntries.length;
            for (int vertexId = 1; vertexId < nVertices; vertexId++) {
                int zoneId = ZoneUtils.createZoneId(lats[vertexId], lons[vertexId], 2);
                vertexRasterBag.add(zoneId, vertexId);
                // Logs each time the low 17 bits are all set, about every 131072 vertices.
                if ((vertexId & 0x1ffff) == 0x1ffff) {
                    log.progress(Utils.DF(vertexId) + " of " + Utils.DF(nVertices - 1) + " vertices rastered.");
                }
            }
            log.progress("Sorting");
            vertexRasterBag.sort();
            log.info(Utils.DF(nVertices) + " vertices rastered");
        } catch (OutOfMemoryError ome) {
            supports = supports & ~SUPPORT_RASTER_VERTEX;
            vertexRasterBag.clear();
            log.warn("Not enough memory for Raster");
            log.debug(Log.translateError(ome, 10));
        }
    }

    /**
     * For each segment, its forward edge index is registered under the zone of its first
     * coordinate and again whenever the next coordinate lies in a different zone from the one
     * before. Geometry is read through geomsIndex, so this also reads segment storage; on memory
     * exhaustion the support bit is cleared.
     */
    private void createEdgeRaster() {
        if (lats == null || lons == null) {
            return;
        }
        log.info("Building Raster Index for Edges");
        try {
            edgeRasterBag = new IntIntBag();
            LatLons coords = new LatLons();
            int zoneIdsLength = 1024;
            int[] zoneIds = new int[zoneIdsLength];

            int[] edgeIdxsTmp = createTransformedEdgeIndex();

            for (int s = 0; s < nSegments; s++) {
                // Slot 2s of the transformed table is the forward edge of the 0-based segment s.
                int edgeIdx = edgeIdxsTmp[s << 1];
                geomsIndex.fetch(s, coords);
                long[] lcs = coords.getCoords();
                int nLcs = lcs.length;

                int nZoneIds = 0;
                int zoneId = ZoneUtils.createZoneId(LatLon.latOf(lcs[0]), LatLon.lonOf(lcs[0]), 2);
                int lastZoneId = zoneId;
                zoneIds[nZoneIds++] = zoneId;
                edgeRasterBag.add(zoneId, edgeIdx);

                for (int c = 1; c < nLcs; c++) {
                    zoneId = ZoneUtils.createZoneId(LatLon.latOf(lcs[c]), LatLon.lonOf(lcs[c]), 2);
                    if (zoneId != lastZoneId) {
                        lastZoneId = zoneId;
                        for (int z = 0; z < nZoneIds; z++) {
                            if (zoneIds[z] == zoneId) ;
                        }
                        if (nZoneIds == zoneIdsLength) {
                            zoneIdsLength *= 2;
                            zoneIds = Arrays.copyOf(zoneIds, zoneIdsLength);
                        }
                        zoneIds[nZoneIds++] = zoneId;
                        edgeRasterBag.add(zoneId, edgeIdx);
                    }
                }
                // Same 17-bit progress mask as the vertex raster.
                if ((s & 0x1ffff) == 0x1ffff) {
                    log.progress(Utils.DF(s) + " of " + Utils.DF(nSegments) + " segments rastered.");
                }
            }

            log.progress("Sorting");
            edgeRasterBag.sort();
            log.info(Utils.DF(nSegments) + " segments rastered into " + Utils.DF(edgeRasterBag.getSize()) + " zones.");
        } catch (OutOfMemoryError ome) {
            supports = supports & ~SUPPORT_RASTER_EDGE;
            edgeRasterBag.clear();
            log.warn("Not enough memory for Raster");
            log.debug(Log.translateError(ome, 10));
        }
    }

    /**
     * Creates a permutation of edge indices sorted by target, the start of each target's run per
     * vertex, and reverse restriction bits. On memory exhaustion all three arrays are dropped and
     * the support bit cleared; a halt leaves them partly built.
     */
    private void createReverseGraph() {
        log.info("Building Reverse Graph");
        try {
            log.progress("Reversing edges");
            int nEdges = edgeTargetIds.length;
            edgeIdxsR = new int[nEdges];
            for (int i = 0; i < nEdges; i++) {
                edgeIdxsR[i] = i;
            }

            log.progress("Sorting by target");
            // Only positions 1 to nEdges - 2 are sorted; the first and last slots stay where they
            // are, and the last gives the reverse scans a position to stop at.
            qsortReverseGraph(1, nEdges - 2);

            log.progress("Building reverse entries");
            int nVertices = getEdgeEntries().length;
            edgeEntriesR = new int[nVertices];
            int edgeIdx;
            // Starting at 0 works because vertex ids start at 1, so the first sorted edge always
            // records an entry.
            int lastTargetId = 0;
            for (int i = 1; i < nEdges - 1; i++) {
                if (halted) {
                    return;
                }
                edgeIdx = edgeIdxsR[i];
                int targetId = edgeTargetIds[edgeIdx];
                if (targetId != lastTargetId) {
                    edgeEntriesR[targetId] = i;
                    lastTargetId = targetId;
                }
            }

            log.progress("Building reverse restrictions");
            edgeNoTurnBitsR = new byte[nEdges];

            for (int fromEdgeIdxIdx = 1; fromEdgeIdxIdx < nEdges - 1; fromEdgeIdxIdx++) {

                if (halted) {
                    return;
                }

                int fromEdgeIdx = edgeIdxsR[fromEdgeIdxIdx];
                // In a reverse search an edge is reached from its target and continues at its
                // source, so the source is the crossing whose incoming edges are examined.
                int targetId = edgeSourceIds[fromEdgeIdx];
                int toEdgeIdxIdx = edgeEntriesR[targetId];
                int toEdgeIdx = edgeIdxsR[toEdgeIdxIdx];

                int turnBits = 0;
                int bitIdx = -1;
                while (targetId == edgeTargetIds[toEdgeIdx]) {
                    if (++bitIdx > 7) {
                        if (turnBits != 0) {
                            log.bugfix("More than 8 outgoing edges from Segment " + toSegmentId(edgeIds[fromEdgeIdx]));
                        }
                        break;
                    }
                    // The arguments swap roles: the incoming edge is the forward from-edge and
                    // fromEdgeIdx the forward to-edge, so a forbidden forward turn becomes a
                    // forbidden reverse step.
                    if (isTurnRestricted(toEdgeIdx, fromEdgeIdx) != 0) {
                        turnBits |= (1 << bitIdx);
                    }
                    toEdgeIdx = edgeIdxsR[++toEdgeIdxIdx];
                }

                // Bit order follows edgeIdxsR, which is the order findIncomingEdges returns.
                edgeNoTurnBitsR[fromEdgeIdx] = (byte) turnBits;

                if ((fromEdgeIdxIdx & 0xfffff) == 0xfffff) {
                    log.progress(fromEdgeIdxIdx + " of " + nEdges + " crossings analyzed.");
                }
            }
            log.info("Reverse Graph built - " + Utils.MB());
        } catch (OutOfMemoryError ome) {
            supports = supports & ~SUPPORT_REVERSE;
            edgeEntriesR = null;
            edgeIdxsR = null;
            edgeNoTurnBitsR = null;
            log.warn("Not enough memory for ReverseGraph");
            log.debug(Log.translateError(ome, 10));
        }
    }

    /**
     * Sorts the edgeIdxsR range by target with two-pointer partitioning around the middle element
     * and recursion on both sides; it is not stable, so edges sharing a target can end up in any
     * order.
     */
    private void qsortReverseGraph(int low, int high) {
        int i = low, j = high;
        int pivot = edgeTargetIds[edgeIdxsR[low + (high - low) / 2]];
        while (i <= j) {
            while (edgeTargetIds[edgeIdxsR[i]] < pivot) {
                i++;
            }
            while (edgeTargetIds[edgeIdxsR[j]] > pivot) {
                j--;
            }
            if (i <= j) {
                int x = edgeIdxsR[i];
                edgeIdxsR[i] = edgeIdxsR[j];
                edgeIdxsR[j] = x;
                i++;
                j--;
            }
        }
        if (low < j) {
            qsortReverseGraph(low, j);
        }
        if (i < high) {
            qsortReverseGraph(i, high);
        }
    }

    /**
     * Null unless the edge raster was built.
     */
    public IntIntBag getEdgeRasterBag() {
        return edgeRasterBag;
    }

}
