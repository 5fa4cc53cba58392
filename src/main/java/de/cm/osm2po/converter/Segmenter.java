/*
 * Turns the filtered ways of each tile, and then of the shared ways file, into routing segments
 * and vertices, and writes them to a segments file and a vertices file. For each source,
 * assignVertexIds first caches every node of the valid ways and decides which ones become
 * vertices. segmentizeAndWrite then splits each way at those vertices and links turn restrictions
 * to the new segment ids. The shared vertex map is built before any tile and kept until the end,
 * because tile lookups fall back to it, while each tile's map is written and cleared before the
 * next tile. Vertex and segment ids come from counters that keep running across all passes, so the
 * optional quad-tile step can use them as array indices.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.segmenter.VertexHashMap;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;

public class Segmenter implements Processor {

    /**
     * A via node referenced by this many restrictions or more is logged as a warning.
     */
    private static final int VIAS_CRITICAL_LEN = 16;

    public static final String SEGMENTS_FILENAME = "sw_all.2po";
    public static final String VERTICES_FILENAME = "sv_all.2po";

    private Log log;
    private File workDir;
    private TileManager tileManager;

    private boolean useQuadTileOrder;
    private boolean keepWayMemberships;
    private boolean checkId62;

    private VertexHashMap sharedVertexMap;
    private VertexHashMap tiledVertexMap;

    /**
     * Reused for every way and grown by doubling when it runs low, so segmentize returns a trimmed
     * copy rather than the buffer itself.
     */
    private WaySegment[] segmentsBuffer = new WaySegment[1000];
    /**
     * Pre-incremented, so ids start at 1 and stay dense across tiles and shared ways; 0 marks a
     * cached node that is not a vertex.
     */
    private int nextVertexId;
    private int nextSegmentId;

    @Override
    public void init(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        tileManager = new TileManager(config).readFromFile();
        checkId62 = tileManager.isCheckId62();
        useQuadTileOrder = Boolean.valueOf(config.getProperty("useQuadTileOrder", "false"));
        keepWayMemberships = Boolean.valueOf(config.getProperty("keepWayMemberships", "false"));
    }

    @Override
    public void close() {
        sharedVertexMap.clear();
        sharedVertexMap = null;
        tiledVertexMap = null;
        segmentsBuffer = null;
    }

    @Override
    public void run() {
        File segmentsOutFile = new File(workDir, SEGMENTS_FILENAME);
        OutStream segmentsOutStream = new OutStreamDisk(segmentsOutFile);
        // Each output starts with a type byte, the same kind of header this class checks when it
        // reads way files.
        segmentsOutStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));

        File verticesOutFile = new File(workDir, VERTICES_FILENAME);
        OutStream verticesOutStream = new OutStreamDisk(verticesOutFile);
        verticesOutStream.writeByte(VarTypeDesk.typeIdOf(Vertex.class));

        // The shared map must exist first: tile passes look up the shared map before the tiled
        // one, and segmenting falls back to it.
        assignVertexIds(null);
        for (int i = 0; i < tileManager.getNumberOfTiles(); i++) {
            Tile tile = tileManager.getTile(i);
            assignVertexIds(tile);
            long nSegments = segmentizeAndWrite(tile, segmentsOutStream);
            tile.setNumberOfSegments(nSegments);
            // The tile's vertices are written right after its ways, and the map is cleared to free
            // memory before the next tile is cached.
            writeVerticesToStream(tiledVertexMap, verticesOutStream);
            tiledVertexMap.clear();
        }

        // Shared ways are segmented last, after every tile has added its vertex references and
        // ids.
        long nSegments = segmentizeAndWrite(null, segmentsOutStream);

        tileManager.setNumberOfSharedSegments(nSegments);
        writeVerticesToStream(sharedVertexMap, verticesOutStream);
        sharedVertexMap.clear();

        segmentsOutStream.close();
        verticesOutStream.close();

        // Persists the per-tile and shared segment counts set above.
        tileManager.writeToFile();

        // Runs after both streams are closed, because it reads both files back and replaces them.
        if (useQuadTileOrder) {
            orderByQuadTile(verticesOutFile, segmentsOutFile);
        }
    }

    /**
     * Both passes use this filter, so the vertex maps hold exactly the nodes of the ways that get
     * segmented: polygons are dropped, and so are invalid ways unless they belong to a route.
     */
    private boolean postValidate(Way way) {
        if (way.isPolygon()) {
            return false;
        }
        if (way.isInvalid() && !way.isRouteMember()) {
            return false;
        }
        return true;
    }

    private void assignVertexIds(Tile tile) {
        System.gc();
        String tileIdName;
        long nNodes;
        File waysInFile;

        if (null == tile) {
            tileIdName = Tile.SHARED_TILE_ID;
            nNodes = tileManager.getNumberOfSharedWaysNodes();
            waysInFile = new File(workDir, Joiner.WAY_FILENAME_SHARED);
            // The shared map is sized at 1.5 times its node count, and a tile map at exactly its
            // count.
            sharedVertexMap = new VertexHashMap((int) (nNodes * 1.5));
        } else {
            tileIdName = Tile.getTileName(tile.getId());
            nNodes = tile.getNumberOfWaysNodes();
            waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            tiledVertexMap = new VertexHashMap((int) nNodes);
        }

        InStream waysInStream = new InStreamDisk(waysInFile);
        byte varType = waysInStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(Way.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
        }

        long n = 0;

        Way wayHolder = new Way();
        while (!waysInStream.isEof()) {
            wayHolder.readFromStream(waysInStream);
            if (!postValidate(wayHolder)) {
                continue;
            }

            Node[] nodes = wayHolder.getNodes();
            final int nl = nodes.length;
            for (int i = 0; i < nl; i++) {
                Node node = nodes[i];
                long osmNodeId = node.getId();

                VertexHashMap targetMap = sharedVertexMap;
                Vertex vertex = targetMap.get(osmNodeId);

                // A node already in the shared map stays there and is counted there, so it is
                // never duplicated into the tile's map.
                if (tile != null && null == vertex) {
                    targetMap = tiledVertexMap;
                    vertex = targetMap.get(osmNodeId);
                }

                if (null == vertex) {
                    Membership[] memberships = node.getMemberships();

                    // criteria to get a vertex
                    boolean isVertex = false;
                    // A node becomes a vertex if it starts or ends a way, or if it carries more
                    // than a coordinate.
                    isVertex |= (i == 0) || (i == nl - 1); // first or last node of a way
                    isVertex |= !node.isLatLonOnly();

                    try {
                        if (isVertex) {
                            vertex = new Vertex();
                            vertex.setClazz(node.getClazz());
                            vertex.setCoord(node.getCoord());
                            vertex.setOsmName(node.getName());
                            vertex.setCustom(node.getCustom());
                            vertex.setId(++nextVertexId);

                            // Only via members of restriction relations are attached; their from
                            // and to segments are filled later by updateRestrictions.
                            Restriction[] vias = filterVias(memberships);
                            if (vias != null) {
                                vertex.setRestrictions(vias);
                                if (vias.length >= VIAS_CRITICAL_LEN) {
                                    log.warn("Node #" + osmNodeId + " (Vertex #" + nextVertexId + ") referenced by " + vias.length + " Restrictions");
                                }
                            }
                        }

                        // The node is stored even when no vertex was made (vertex is null), which
                        // records that it has been seen once.
                        targetMap.put(osmNodeId, vertex);

                        // Only first-seen nodes are counted here, with progress logged every
                        // million.
                        if (++n % 1000000 == 0) {
                            log.progress(DF(n) + " of " + DF(nNodes) + " nodes cached (" + tileIdName + ") - " + MB());
                        }
                    } catch (OutOfMemoryError ome) {
                        log.fatal("Failed to cache Node " + DF(n) + " of " + DF(nNodes) + " - " + MB());
                        throw ome;
                    }
                } else { // node already found, increment ref-counter
                    vertex.incRefCounter();
                    // An id of 0 marks a node that was cached earlier without qualifying. Meeting
                    // it again means a second way references it, so it becomes a junction vertex
                    // here and takes its attributes from this node.
                    if (0 == vertex.getId()) {
                        vertex.setId(++nextVertexId);
                        vertex.setClazz(node.getClazz());
                        vertex.setCoord(node.getCoord());
                        vertex.setOsmName(node.getName());
                        vertex.setCustom(node.getCustom());
                        targetMap.put(osmNodeId, vertex);
                    } else {
                        // Hands the vertex with its raised reference count back to the map.
                        targetMap.override(vertex);
                    }
                }
            }
        }
        waysInStream.close();
        log.info(DF(n) + " of " + DF(nNodes) + " nodes cached (" + tileIdName + ") - " + MB());
        VertexHashMap map = null == tile ? sharedVertexMap : tiledVertexMap;
        log.debug("Hash Collisions Max : " + DF(map.getCollisionsMax()) + " Avg : " + DF(map.getCollisionsAvg()));
    }

    private long segmentizeAndWrite(Tile tile, OutStream outStream) {
        long nWays = 0L;
        long nSegments = 0L;
        File waysInFile;
        String tileName;
        if (null == tile) {
            waysInFile = new File(workDir, Joiner.WAY_FILENAME_SHARED);
            nWays = tileManager.getNumberOfSharedWays();
            tileName = Tile.SHARED_TILE_ID;
        } else {
            waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            nWays = tile.getNumberOfWays();
            tileName = Tile.getTileName(tile.getId());
        }

        SegmentedWay wayHolder = new SegmentedWay();
        InStream inStream = new InStreamDisk(waysInFile);
        byte varType = inStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(Way.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
        }

        long n = 0;

        while (!inStream.isEof()) {
            wayHolder.readFromWayStream(inStream);
            if (!postValidate(wayHolder)) {
                continue;
            }

            WaySegment[] segments = segmentize(wayHolder);
            wayHolder.setSegments(segments);
            // Way memberships are only needed to resolve restrictions in segmentize, so they are
            // dropped before writing unless keepWayMemberships is set.
            if (wayHolder.getMemberships() != null && !keepWayMemberships) {
                wayHolder.clearMemberships();
            }
            wayHolder.writeToStream(outStream);

            nSegments += segments.length;

            if (++n % 100_000 == 0) {
                log.progress(DF(n) + " of " + DF(nWays) + " ways segmented (" + tileName + ") - " + MB());
            }
        }
        inStream.close();
        log.info(DF(nWays) + " ways analyzed, " + DF(nSegments) + " segments created (" + tileName + ") - " + MB());
        return nSegments;
    }

    /**
     * Looks in the tile map first, then in the shared map. A vertex found in the shared map is
     * flagged as shared, so that overrideVertex writes it back to that map.
     */
    private Vertex lookupVertex(long key) {
        Vertex vertex = tiledVertexMap.get(key);
        if (null == vertex) {
            vertex = sharedVertexMap.get(key);
            if (null == vertex) {
                return null;
            }
            vertex.setShared(true);
        }
        return vertex;
    }

    private void overrideVertex(Vertex vertex) {
        if (vertex.isShared()) {
            sharedVertexMap.override(vertex);
        } else {
            tiledVertexMap.override(vertex);
        }
    }

    /**
     * Snaps the node to the vertex coordinate so the geometry ends of the segments meet the stored
     * vertex exactly; the first occurrence cached for a node sets that coordinate.
     */
    private void moveNodeToVertexIfDifferent(Node node, Vertex vertex) {
        if (node.getCoord() != vertex.getCoord()) {
            log.warn("Coordinates of Node and Vertex do not match.\nMoving " + node + " to (" + vertex.getLat() + " " + vertex.getLon() + ")"
            );
            node.setCoord(vertex.getCoord());
        }
    }

    /**
     * Splits a way at every node whose vertex has a non-zero id. Example: five nodes with a vertex
     * at index 2 give the node ranges [0,2] and [2,4], each with the next global segment id.
     */
    private WaySegment[] segmentize(Way way) {
        int nSegments = 0;
        int idxFrom = 0;

        Node[] nodes = way.getNodes();
        final int idxMax = nodes.length - 1;

        // source node of first way segment

        Node node = nodes[0];
        Vertex sourceVertex = lookupVertex(node.getId());
        Vertex targetVertex = null;
        WaySegment waySegment = null;

        moveNodeToVertexIfDifferent(node, sourceVertex);

        // Only interior nodes are tested; the first node opens the first segment and the last node
        // always closes the final one.
        for(int idx = 1; idx < idxMax; idx++) {
            node = nodes[idx];
            targetVertex = lookupVertex(node.getId());
            // Id 0 means a shape point, which stays inside the current segment.
            if(targetVertex.getId() != 0) {
                moveNodeToVertexIfDifferent(node, targetVertex);

                int segmentId = ++nextSegmentId;
                waySegment = new WaySegment(segmentId, sourceVertex.getId(), targetVertex.getId(), idxFrom, idx);
                updateRestrictions(sourceVertex, way, segmentId);
                updateRestrictions(targetVertex, way, segmentId);

                segmentsBuffer[nSegments++] = waySegment;
                idxFrom = idx;
                sourceVertex = targetVertex;

                // Grows the buffer while at least ten slots are still free, so the next writes,
                // including the final segment, always fit.
                if (nSegments > segmentsBuffer.length - 10) {
                    segmentsBuffer = Arrays.copyOf(segmentsBuffer, segmentsBuffer.length * 2);
                    log.warn("Increasing SegmentsBuffer to " + DF(segmentsBuffer.length));
                    log.debug("Way: " + way);
                }
            }
        }

        // last node of way

        int segmentId = ++nextSegmentId;
        node = nodes[idxMax];
        targetVertex = lookupVertex(node.getId());
        moveNodeToVertexIfDifferent(node, targetVertex);

        waySegment = new WaySegment(segmentId, sourceVertex.getId(), targetVertex.getId(), idxFrom, idxMax);
        updateRestrictions(sourceVertex, way, segmentId);
        updateRestrictions(targetVertex, way, segmentId);

        segmentsBuffer[nSegments++] = waySegment;

        return Arrays.copyOf(segmentsBuffer, nSegments);
    }

    /**
     * Collects a Restriction for each membership with role 3 whose clazz, with its low four bits
     * masked off, is the restriction class. From and to start at 0, and null is returned when
     * there are none.
     */
    private Restriction[] filterVias(Membership[] memberships) {
        if (null == memberships) {
            return null;
        }
        Restriction vrs[] = new Restriction[memberships.length];
        int n = 0;
        for (int i = 0; i < memberships.length; i++) {
            long id = memberships[i].getId();
            byte role = memberships[i].getRole();
            byte clazz = memberships[i].getClazz();
            // via members of restriction relations
            if (role == 3 && RelationTagResolver.CLAZZ_RESTRICTION == (~0xf & clazz)) {
                vrs[n++] = new Restriction(id, clazz, 0, 0);
            }
        }
        return 0 == n ? null : Arrays.copyOf(vrs, n);
    }

    /**
     * Called for both ends of every new segment. For each restriction at the vertex, a matching
     * relation id in the way's memberships with role 1 sets the from segment and role 2 sets the
     * to segment. If a way touches the via vertex with two segments, the one processed later wins.
     */
    private void updateRestrictions(Vertex vertex, Way way, int segmentId) {
        Restriction[] vertexRestrictions = vertex.getRestrictions();
        if (null == vertexRestrictions) {
            return;
        }
        Membership[] wayMemberships = way.getMemberships();
        if (null == wayMemberships) {
            return;
        }

        for (int i = 0; i < vertexRestrictions.length; i++) {
            Restriction restriction = vertexRestrictions[i];

            for (int j = 0; j < wayMemberships.length; j++) {
                long relId = restriction.getId();
                Membership wayRel = wayMemberships[j];

                if (relId == wayRel.getId()) {
                    byte role = wayRel.getRole();

                    // 1 = from, 2 = to
                    if (1 == role) {
                        vertexRestrictions[i].setFrom(segmentId);
                        overrideVertex(vertex);
                    } else if (2 == role) {
                        vertexRestrictions[i].setTo(segmentId);
                        overrideVertex(vertex);
                    }
                }
            }
        }
    }

    private void writeVerticesToStream(VertexHashMap map, OutStream outStream) {
        LongArray keys = map.getKeys();
        long nKeys = keys.getSize();
        long n = 0;

        // Keys of null entries belong to nodes that never became vertices and are skipped.
        for(long i = 0; i < nKeys; i++) {
            long osmId = keys.get(i);
            if(!map.isNull(osmId)) {
                Vertex vertex = map.get(osmId);
                if (vertex.getId() != 0) {
                    // With checkId62 set, the level bits are cleared from the id before it is
                    // written as the OSM id.
                    if (checkId62 && OsmNode.hasIdLevel(osmId)) {
                        osmId = OsmNode.setIdLevel(osmId, 0); // reset the id level
                    }
                    vertex.setOsmId(osmId);
                    vertex.writeToStream(outStream);

                    if (++n % 500_000 == 0) {
                        log.progress(DF(n) + " vertices of " + DF(nKeys) + " nodes written - " + MB());
                    }
                } else {
                    log.error("Sth. went terribly wrong here");
                }
            }
        }
        log.info(DF(n) + " vertices of " + DF(nKeys) + " nodes written - " + MB());
    }

    /**
     * Renumbers vertices so that ids follow quad-tile order, then rewrites both files through
     * temporary files that replace the originals. The first pass computes a key for each vertex,
     * the second rewrites the vertices with their new ids, and the third remaps the source and
     * target ids of every segment.
     */
    private void orderByQuadTile(File vFile, File wFile) {
        Vertex vertex = new Vertex();
        SegmentedWay way = new SegmentedWay();

        // vertices
        LongIntBag vertexBag = new LongIntBag();

        log.info("Calculating QuadTiles for Vertex-Coordinates");

        InStream inStream = new InStreamDisk(vFile);
        // Skips the type byte; it is copied unchanged in the rewrite passes.
        inStream.readByte();

        while (!inStream.isEof()) {
            vertex.readFromStream(inStream);
            long q = GeoUtils.calcQuadTile(vertex.getCoord());
            vertexBag.add(q, vertex.getId());
        }
        inStream.close();

        log.info("Renumbering Vertices by QuadTileOrder");

        vertexBag.sort();
        IntArray oldIds = vertexBag.getValues();
        long n = vertexBag.getSize();
        int[] newIds = new int[(int) n];
        // Once the bag is sorted, position i holds the old id ranked i, so newIds maps an old id
        // minus one to its rank plus one. Example: ids 1, 2 and 3 with keys 30, 10 and 20 sort as
        // 2, 3, 1, which gives newIds = {3, 1, 2}.
        for(int i = 0; i < n; i++) {
            newIds[oldIds.get(i) - 1] = i + 1;
        }
        vertexBag.clear();

        File tmpFile = Utils.createTmpFile(vFile.getParentFile());

        // write renumbered vertices to disk
        OutStream outStream = new OutStreamDisk(tmpFile);

        inStream = new InStreamDisk(vFile);
        outStream.writeByte(inStream.readByte());

        while(!inStream.isEof()) {
            vertex.readFromStream(inStream);
            // Old ids run from 1, so they index newIds directly after subtracting one.
            int idx = vertex.getId() - 1;
            int newId = newIds[idx];
            vertex.setId(newId);
            vertex.writeToStream(outStream);
        }

        inStream.close();
        outStream.close();

        vFile.delete();
        tmpFile.renameTo(vFile);

        // renumber nodes in way segments

        log.info("Modifying Vertices in WaySegments");

        tmpFile = Utils.createTmpFile(vFile.getParentFile());
        outStream = new OutStreamDisk(tmpFile);
        inStream = new InStreamDisk(wFile);
        outStream.writeByte(inStream.readByte());

        while (!inStream.isEof()) {
            // The segments file holds SegmentedWay records, so it is read with readFromStream
            // rather than readFromWayStream.
            way.readFromStream(inStream);
            WaySegment[] segs = way.getSegments();

            for(int i = 0; i < segs.length; i++) {
                int idx = segs[i].getSourceId() - 1;
                int newId = newIds[idx];
                segs[i].setSourceId(newId);

                idx = segs[i].getTargetId() - 1;
                newId = newIds[idx];
                segs[i].setTargetId(newId);
            }
            way.writeToStream(outStream);
        }

        inStream.close();
        outStream.close();

        wFile.delete();
        tmpFile.renameTo(wFile);

        log.info("QuadTiling finished");
    }
}
