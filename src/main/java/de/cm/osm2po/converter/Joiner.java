/*
 * Reads the raw ways file once per group of tiles from the tile manager and tries to resolve each
 * way against the tiles that hold its first node, attaching relation memberships from a sorted
 * relation cache to the way and its nodes. A way with a node inside the tile and none outside it
 * goes to that tile's ways file. A way with nodes both inside and outside the tile goes once to
 * the shared file, and its id is remembered so later groups skip it. Ways with a node that a tile
 * cannot supply are appended to the orphans file, and can be rescued at the end into the shared
 * file by building one tile from their node ids. init must run before run, and close clears the
 * relation cache that run creates.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.joiner.RelationCache;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongSet;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;

/**
 * Joins the raw ways with the nodes of their tiles and with relation memberships.
 * Writes tiled ways per tile, shared ways spanning several tiles and orphaned ways.
 */
public class Joiner implements Processor {


    /**
     * Names of the extra outputs in the work dir; Merger reads the shared file name back from each
     * source directory.
     */
    public static final String WAY_FILENAME_SHARED = "jw_shared.2po";
    public static final String WAY_FILENAME_ORPHANS = "jw_orphans.2po";
    /**
     * Bit flags combined by resolveWay: RESOLVED means every ref was found in the tile, IN_TILE
     * means at least one found node lies in the tile's own area (or single-tile mode is on), and
     * IN_BUFFER means at least one found node lies outside it.
     */
    private static final int WAY_UNRESOLVED = 0x0;
    private static final int WAY_RESOLVED = 0x1;
    private static final int WAY_IN_TILE = 0x2;
    private static final int WAY_IN_BUFFER = 0x4;
    private TileManager tileManager;
    private RelationCache osmRelationCache;
    private JoinFilter joinFilter;
    private Config config;
    private Log log;
    private File workDir;
    /**
     * Tile dimensions passed to Tile.getTileId to map a node's coordinates to the id of the tile
     * it falls in.
     */
    private int tileSizeY;
    private int tileSizeX;
    /**
     * In single-tile mode every found node counts as inside the tile, so no way is ever marked as
     * in buffer or written as shared.
     */
    private boolean singleTileMode;
    /**
     * Totals across all tile groups, also raised by the rescue step, and stored in the tile
     * manager at the end of run.
     */
    private int nWaysSharedTotal;
    private int nWaysSharedNodesTotal;


    @Override
    public void init(Config config) {
        // Loads the tile layout from the tile manager file and creates the join filter by
        // reflection; any failure, such as a missing file or a filter class without an accessible
        // no-arg constructor, is rethrown wrapped in a RuntimeException.
        try {
            this.config = config;
            log = config.getLog();
            workDir = config.getWorkDir();
            tileManager = new TileManager(config).readFromFile();
            tileSizeY = tileManager.getTileSizeY();
            tileSizeX = tileManager.getTileSizeX();
            singleTileMode = tileManager.isSingleTileMode();
            joinFilter = config.getJoinFilterClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the leading type byte, then adds every valid relation to osmRelationCache and sorts
     * the cache once after loading, before resolveWay looks anything up; n counts only relations
     * the cache accepted, so it can end below the tile manager's relation total.
     */
    private void cacheOsmRelations() {
        File relationsFile = new File(workDir, Tiler.RAW_RELATIONS_FILENAME);

        System.gc();
        log.info("Caching relations from " + relationsFile.getName() + " - " + MB());

        InStream inStream = new InStreamDisk(relationsFile);
        byte varType = inStream.readByte();
        if (VarTypeDesk.typeIdOf(OsmRelation.class) != varType) {
            throw new RuntimeException("Unexpected VarType " + varType + " in " + relationsFile.getAbsolutePath());
        }

        long n = 0L;
        long nRels = tileManager.getNumberOfRelations();
        while (!inStream.isEof()) {
            OsmRelation osmRelation = new OsmRelation();
            osmRelation.readFromStream(inStream);
            if (!osmRelation.isInvalid()) {
                boolean cached = osmRelationCache.add(osmRelation);
                if (cached) {
                    // Progress is logged once per 100,000 cached relations.
                    if (++n % 100000L == 0L) {
                        log.progress(DF(n) + " of " + DF(nRels) + " relations cached - " + MB());
                    }
                }
            }
        }
        log.info(DF(n) + " of " + DF(nRels) + " relations cached - " + MB());

        inStream.close();
        osmRelationCache.sort();
    }

    @Override
    public void run() {
        // The filter is opened before any way is validated and is then told through tiledInto
        // where each way went: a tile id, -1 for shared, or -2 for rescued.
        joinFilter.open(config, null);
        Way wayHolder = new Way();

        File osmWayFile = new File(workDir, Tiler.RAW_WAYS_FILENAME);
        long nWaysTotal = tileManager.getNumberOfWays();
        long nWaysTiledTotal = 0L;
        nWaysSharedNodesTotal = 0;
        nWaysSharedTotal = 0;

        // Scratch list of the current group's tiles that contain the way's first ref, reused for
        // every way with nRelevantTiles reset per way.
        Tile[] relevantTiles = new Tile[100];
        int nRelevantTiles = 0;

        File sharedWayFile = new File(workDir, WAY_FILENAME_SHARED);
        OutStream sharedWaysOutStream = new OutStreamDisk(sharedWayFile);
        sharedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
        // Capacity hint of one percent of all ways plus 100, e.g. 5,000,000 ways give 50,100; the
        // set holds every shared way id so that later groups skip those ways.
        LongSet sharedWaysIdSet = new LongSet((int) (nWaysTotal / 100L + 100L));
        log.debug("HashSize for shared wayIds is " + DF(sharedWaysIdSet.getHashSize()));

        // Relations are cached before the ways are read because resolveWay attaches memberships
        // from this cache.
        osmRelationCache = new RelationCache();
        cacheOsmRelations();

        // Ids of ways left unresolved in some tile; the raw way is appended to the orphans file
        // each time a tile reports it, so the file can hold repeats.
        LongSet orphanedWaysIdSet = new LongSet(1024);
        File orphanedWaysFile = new File(workDir, WAY_FILENAME_ORPHANS);
        OutStream orphanedWaysOutStream = new OutStreamDisk(orphanedWaysFile);
        orphanedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));

        // Each tile group causes one full read of the raw ways file, and each group's tiles
        // resolve ways only against their own nodes.
        for (List<Tile> cachedTileList : tileManager) {

            Object[] tiles = cachedTileList.toArray();
            int nTiles = tiles.length;
            openTiledWaysFiles(cachedTileList); // according to cache at once.

            InStream osmWaysInStream = new InStreamDisk(osmWayFile);
            osmWaysInStream.readByte(); // skip VarTypeId

            long nWaysRead = 0L;
            long nWaysTiled = 0L;
            long nWaysShared = 0L;

            while (!osmWaysInStream.isEof()) {
                wayHolder.readFromOsmWayStream(osmWaysInStream);

                // A shared way was already written by an earlier tile or group.
                if (sharedWaysIdSet.contains(wayHolder.getId())) {
                    continue; // this way is processed and written already, ready to forget it.
                }

                // optimize performance, get only the few relevant tiles:
                nRelevantTiles = 0;
                // Only a tile holding the way's first node can resolve it, so other tiles are
                // skipped without looking up the remaining refs.
                long firstRef = wayHolder.getRef(0);
                for (int i = 0; i < nTiles; i++) {
                    Tile tile = (Tile) tiles[i];
                    if (tile.containsNode(firstRef)) {
                        relevantTiles[nRelevantTiles++] = tile;
                    }
                }

                if (nRelevantTiles > 0) {

                    for (int tileIdx = 0; tileIdx < nRelevantTiles; tileIdx++) {
                        Tile tile = relevantTiles[tileIdx];

                        int resolveState = resolveWay(wayHolder, tile);
                        // e.g. state 0x7 (resolved, in tile, in buffer) writes the way to the
                        // shared file; 0x3 writes it to this tile; 0x5 (resolved, all nodes
                        // outside) writes nothing and tries the next relevant tile; 0x2 registers
                        // an orphan.
                        boolean isWayInBuffer = (resolveState & WAY_IN_BUFFER) != 0;
                        boolean isWayInTile = (resolveState & WAY_IN_TILE) != 0;
                        boolean isWayResolved = (resolveState & WAY_RESOLVED) != 0;
                        if (isWayResolved) {
                            if (isWayInTile) {
                                boolean mayWrite = joinFilter.validate(wayHolder);
                                if (mayWrite) {
                                    int nNodes = wayHolder.getRefsSize();

                                    // A border-crossing way is written once to the shared file;
                                    // its id leaves the orphan set, because some tile did resolve
                                    // it, and enters the shared set so later groups skip it.
                                    if (isWayInBuffer) { // way is in buffer
                                        orphanedWaysIdSet.remove(wayHolder.getId());
                                        sharedWaysIdSet.add(wayHolder.getId());
                                        wayHolder.writeToStream(sharedWaysOutStream);
                                        nWaysShared++;
                                        nWaysSharedTotal++;
                                        nWaysSharedNodesTotal += nNodes;
                                        joinFilter.tiledInto(-1/*shared indicator*/, true);
                                        // Each break ends the tile loop, so a resolved way with a
                                        // node in the tile is written or rejected for at most one
                                        // tile per pass.
                                        break;
                                    } else { // way is unique!
                                        nWaysTiled++;
                                        nWaysTiledTotal++;
                                        wayHolder.writeToStream(tile.getOutStreamDisk());
                                        tile.incTiledWaysCounter();
                                        tile.incTiledWaysNodesCounter(nNodes);
                                        joinFilter.tiledInto(tile.getId(), true);
                                        break;
                                    }
                                } else {
                                    // A rejected way is still reported to the filter, with -1 when
                                    // it crossed the tile border.
                                    int tileId = (isWayInBuffer) ? -1 : tile.getId();
                                    joinFilter.tiledInto(tileId, false);
                                    break;
                                }
                            }
                        } else if (isWayInTile) {// way not resolved in this tile => registered as orphan
                            // resolveWay returns the bits gathered before the first missing node,
                            // so this branch means some node was found inside the tile but a later
                            // ref was not.
                            orphanedWaysIdSet.add(wayHolder.getId());
                            wayHolder.writeToOsmWayStream(orphanedWaysOutStream);
                        }
                    }
                }

                // Progress is logged every 100,000 ways read.
                if (++nWaysRead % 100000L == 0L) {
                    log.progress(DF(nWaysRead) + " of " + DF(nWaysTotal) + " ways read, " + DF(nWaysTiled + nWaysShared) + " written");
                }

            }
            log.info(DF(nWaysRead) + " of " + DF(nWaysTotal) + " ways read, " + DF(nWaysTiled + nWaysShared) + " written\n" +
                    "Total " + DF(nWaysTiledTotal) + " tiled, " + DF(nWaysSharedTotal) + " shared");

            osmWaysInStream.close();
            // This group's tile outputs are closed before the next group opens its own.
            closeTiledWaysFiles(cachedTileList);

        } // next cache

        // Orphans are not part of this count, even if they are rescued later.
        long nWaysResolved = nWaysTiledTotal + nWaysSharedTotal;
        log.info(DF(nWaysResolved) + " of " + DF(nWaysTotal) + " ways resolved.");

        // The orphans file is closed before the rescue reads it back from disk.
        orphanedWaysOutStream.close();
        long nOrphans = orphanedWaysIdSet.getSize();
        if (nOrphans != 0L) {
            log.warn(DF(nOrphans) + " orphaned ways registered.");
            log.debug("WayIds: " + Arrays.toString(orphanedWaysIdSet.getKeys()));
            // Rescue runs only when the rescueOrphanedWays property parses as true;
            // Boolean.valueOf ignores case and treats any other text as false.
            Boolean rescueOrphanedWays = Boolean.valueOf(config.getProperty("rescueOrphanedWays", "false"));
            if (rescueOrphanedWays) {
                log.info("Starting RescueMode at " + new Date().toString());
                // Rescued ways go to the still open shared stream, which is why that stream is
                // closed only after this step.
                rescueOrphanedWays(orphanedWaysIdSet, orphanedWaysFile, sharedWaysOutStream);
                // The rescue removes each resolved id from the set, so the drop in set size is the
                // number rescued.
                long nRescued = nOrphans - orphanedWaysIdSet.getSize();
                log.info(DF(nRescued) + " of " + DF(nOrphans) + " ways could be rescued");
                for (long wayId : orphanedWaysIdSet.getKeys()) {
                    log.debug("Still missing: http://openstreetmap.org/way/" + wayId);
                }
            } else {
                log.info("Increase [tileSize] and/or set [rescueOrphanedWays=true]");
            }
        }

        joinFilter.close();
        sharedWaysOutStream.close();

        // The shared totals, including rescued ways, are saved in the tile manager file with the
        // tile layout.
        tileManager.setNumberOfSharedWays(nWaysSharedTotal);
        tileManager.setNumberOfSharedWaysNodes(nWaysSharedNodesTotal);

        tileManager.writeToFile();
    }

    /**
     * Looks up the refs in order and stops at the first ref the tile lacks, returning the bits so
     * far without WAY_RESOLVED and attaching nothing. Once every ref is found, each node and the
     * way get their memberships from the cache. Example outside single-tile mode, tile 7, refs
     * lying in tiles 7, 7, 8: 0x2|0x4|0x1 = 0x7.
     */
    private int resolveWay(Way way, Tile tile) {
        int resolveState = WAY_UNRESOLVED;

        int refsSize = way.getRefsSize();
        Node[] nodes = new Node[refsSize];

        for (int refIdx = 0; refIdx < refsSize; refIdx++) {
            long ref = way.getRef(refIdx);
            // ways depend on nodes => resolve nodes quick & dirty:
            Node nd = tile.lookupNode(ref);
            if (null == nd) {
                // Only single-tile mode logs the missing node; in both modes the way stays
                // unresolved here.
                if (singleTileMode) {
                    log.warn("Node #" + ref + " does not exist in Way #" + way.getId());
                }
                return resolveState;
            }
            nodes[refIdx] = nd;
            if (singleTileMode) {
                // Plain assignment rather than OR, giving IN_TILE after any found node in
                // single-tile mode.
                resolveState = WAY_IN_TILE;
            } else {
                int tileId = Tile.getTileId(nd.getLat(), nd.getLon(), tileSizeY, tileSizeX);
                if (tileId == tile.getId()) {
                    resolveState |= WAY_IN_TILE;
                } else {
                    resolveState |= WAY_IN_BUFFER;
                }
            }
        }

        resolveState |= WAY_RESOLVED;

        for (int i = 0; i < nodes.length; i++) {
            Node nd = nodes[i];
            Membership[] memberships = osmRelationCache.lookupNodeMemberships(nd.getId());
            nd.setMemberships(memberships);
        }
        way.setNodes(nodes);

        Membership[] memberships = osmRelationCache.lookupWayMemberships(way.getId());
        way.setMemberships(memberships);

        return resolveState;
    }

    /**
     * Reads the orphans file twice: first it gathers all node refs of the ids still in the set and
     * builds one tile from them, then it resolves each remaining orphan against that tile.
     * Validated ways are appended to the shared stream and counted as shared, and every outcome is
     * reported to the filter as -2.
     */
    private void rescueOrphanedWays(LongSet orphanedWaysIdSet, File orphanedWaysFile, OutStream waysOutStream) {

        InStream inStream = new InStreamDisk(orphanedWaysFile);
        byte varType = inStream.readByte();
        if (VarTypeDesk.typeIdOf(OsmWay.class) != varType) {
            throw new RuntimeException("Unexpected VarType " + varType + " in " + orphanedWaysFile.getAbsolutePath());
        }

        // Refs of all remaining orphans, repeats included, as they are pushed.
        LongArray ndRefIds = new LongArray();
        log.info("Collecting missing NodeRefs");
        OsmWay osmWay = new OsmWay();
        while (!inStream.isEof()) {
            osmWay.readFromStream(inStream);
            if (orphanedWaysIdSet.contains(osmWay.getId())) {
                int nRefs = osmWay.getRefsSize();
                for (int i = 0; i < nRefs; i++) {
                    long ndRef = osmWay.getRef(i);
                    ndRefIds.push(ndRef);
                }
            }
        }
        inStream.close();

        // This single tile serves every orphan in the second pass.
        Tile tile = tileManager.createTileFromNodeIds(ndRefIds);

        Way way = new Way();
        InStream waysInStream = new InStreamDisk(orphanedWaysFile);
        // Skips the type byte that was already checked in the first pass.
        waysInStream.readByte();
        log.info("Resolving missing NodeRefs");

        // Ids of rescued ways without any node outside the created tile; the array doubles when
        // full, e.g. 4096 to 8192, and is trimmed to the count before logging.
        long[] notInBufs = new long[4096];
        int nNotInBufs = 0;

        while (!waysInStream.isEof()) {
            way.readFromOsmWayStream(waysInStream);
            // Ids leave the set once resolved, so a way repeated in the file is handled only once.
            if (!orphanedWaysIdSet.contains(way.getId())) {
                continue;
            }

            int resolveState = resolveWay(way, tile);

            boolean isWayInBuffer = (resolveState & WAY_IN_BUFFER) != 0;
            boolean isWayResolved = (resolveState & WAY_RESOLVED) != 0;

            if (isWayResolved) {

                if (!isWayInBuffer) {
                    if (notInBufs.length == nNotInBufs) {
                        notInBufs = Arrays.copyOf(notInBufs, nNotInBufs * 2);
                    }
                    notInBufs[nNotInBufs++] = way.getId();
                }

                // A resolved orphan leaves the set even if the filter then rejects it.
                orphanedWaysIdSet.remove(way.getId());
                if (joinFilter.validate(way)) {
                    way.writeToStream(waysOutStream);
                    nWaysSharedTotal++;
                    nWaysSharedNodesTotal += way.getRefsSize();
                    joinFilter.tiledInto(-2, true);
                } else {
                    joinFilter.tiledInto(-2, false);
                }
            }
        }

        waysInStream.close();
        if (nNotInBufs > 0) {
            notInBufs = Arrays.copyOf(notInBufs, nNotInBufs);
            log.warn(DF(nNotInBufs) + " rescued ways are not in Buffer");
            log.debug("WayIds: " + Arrays.toString(notInBufs));
        }

    }


    /**
     * Creates each tile's ways file for this group, writes the Way type byte as its header and
     * resets the tile's way counter.
     */
    private void openTiledWaysFiles(List<Tile> tileList) {
        for (Tile tile : tileList) {
            File tiledWayFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            tile.setOutStreamDisk(new OutStreamDisk(tiledWayFile));
            tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(Way.class));
            tile.resetTiledWaysCounter();
        }
    }


    private void closeTiledWaysFiles(List<Tile> tileList) {
        for (Tile tile : tileList) {
            // Only tiles whose stream was set are closed.
            if (tile.getOutStreamDisk() != null) {
                tile.getOutStreamDisk().close();
            }
        }
    }

    @Override
    public void close() {
        // osmRelationCache is created in run, so calling close without run ends in a
        // NullPointerException.
        osmRelationCache.clear();
    }

}
