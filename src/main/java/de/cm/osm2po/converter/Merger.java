/*
 * Combines the results of earlier conversion runs, found in the configured dirs other than the
 * work dir, into the work dir. Each source's tile manager file is read, and merging goes ahead
 * only with at least two sources that share tile size and single-tile mode. One target ways file
 * is created per distinct tile id. Each source's shared ways are then copied, followed by its tile
 * files. A way id written from an earlier file is skipped, and the merged counts are saved in a
 * new tile manager file. close closes the per-tile target streams that run opened.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static de.cm.osm2po.misc.Utils.DF;

public class Merger implements Processor {

    private Config config;
    private File workDir;
    private Log log;

    private List<TileManager> tmSourceList = new ArrayList<TileManager>();
    /**
     * One target tile per distinct tile id across all sources, each carrying its open output
     * stream.
     */
    private Map<Integer, Tile> tmTargetTileMap = new HashMap<Integer, Tile>();
    private TileManager tmTarget;
    private int nSourceWays;


    @Override
    public void init(Config config) {
        this.config = config;
        workDir = config.getWorkDir();
        log = config.getLog();
    }

    @Override
    public void run() {

        // Nothing is written when fewer than two sources qualify or their tile settings differ.
        if (!setupSources(config.getDirs())) {
            return;
        }
        setupTarget();
        merge();
        tmTarget.setTiles(tmTargetTileMap.values());
        tmTarget.writeToFile();
    }

    @Override
    public void close() {
        // Closes every target tile stream opened in setupTarget; the shared target stream is
        // closed at the end of merge.
        for(Map.Entry<Integer, Tile> tileEntry : tmTargetTileMap.entrySet()) {
            tileEntry.getValue().getOutStreamDisk().close();
        }
    }


    /**
     * Compares canonical paths so that different spellings of one directory match; a failure to
     * resolve either path counts as different.
     */
    private boolean pathsEqual(File path1, File path2) {
        try {
            String p1 = path1.getCanonicalPath();
            String p2 = path2.getCanonicalPath();
            return p1.equals(p2);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean setupSources(List<File> dirList) {
        for (File dir : dirList) {
            // The work dir is the merge target, so it is never read as a source.
            if (pathsEqual(workDir, dir)) {
                continue;
            }
            File tmFile = new File(dir, TileManager.FILENAME);
            // Directories without a tile manager file are skipped silently.
            if (tmFile.exists()) {
                log.info("Reading infos from " + tmFile.getPath());
                TileManager tm = TileManager.createFromFile(tmFile);
                tm.setWorkDir(dir);
                tmSourceList.add(tm);
            }
        }

        if (tmSourceList.size() < 2) {
            log.warn("Nothing to merge here");
            return false;
        }

        TileManager tm0 = tmSourceList.get(0);
        // Every source must match the first in tile size and single-tile mode, because target
        // tiles are keyed by tile id alone.
        for (int i = 1; i < tmSourceList.size(); i++) {
            TileManager tm = tmSourceList.get(i);
            if (tm0.getTileSizeX() != tm.getTileSizeX() || tm0.getTileSizeY() != tm.getTileSizeY() || tm0.isSingleTileMode() != tm.isSingleTileMode()) {
                log.error("TileSizes must be equal");
                return false;
            }
            nSourceWays += tm.getNumberOfWays();
        }

        return true;
    }


    /**
     * Copies the tile settings from the first source, makes sure the work dir exists, and opens
     * one target file with a Way header per distinct tile id; e.g. sources with tiles {3, 4} and
     * {4, 5} yield three target files.
     */
    private void setupTarget() {

        TileManager tmSource0 = tmSourceList.get(0);

        tmTarget = new TileManager(config);
        tmTarget.setSingleTileMode(tmSource0.isSingleTileMode());
        tmTarget.setTileSizeX(tmSource0.getTileSizeX());
        tmTarget.setTileSizeY(tmSource0.getTileSizeY());

        workDir.mkdirs();

        for (TileManager tmSource : tmSourceList) {
            for (int i = 0; i < tmSource.getNumberOfTiles(); i++) {

                Tile tileSource = tmSource.getTile(i);
                int tileId = tileSource.getId();

                if (!tmTargetTileMap.containsKey(tileId)) {
                    Tile tileTarget = new Tile(tileId);
                    tmTargetTileMap.put(tileId, tileTarget);

                    File fileTarget = new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId));
                    OutStreamDisk outStreamTarget = new OutStreamDisk(fileTarget);
                    outStreamTarget.writeByte(VarTypeDesk.typeIdOf(Way.class));
                    tileTarget.setOutStreamDisk(outStreamTarget);
                }
            }
        }
    }


    /**
     * For each source in list order, copies the shared ways into one shared target file and then
     * each tile's ways into the target tile with the same id. A sorted array of ids already
     * written is used to skip duplicates, and the counters on the target tiles and target manager
     * are updated along the way.
     */
    private void merge() {
        Way way = new Way();

        LongArray targetWayIdSet = new LongArray();

        File sharedFileTarget = new File(workDir, Joiner.WAY_FILENAME_SHARED);
        OutStreamDisk sharedOutStream = new OutStreamDisk(sharedFileTarget);
        sharedOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));

        for (TileManager tmSource : tmSourceList) {
            log.info("Merging " + tmSource.getPrefix() + " into " + tmTarget.getPrefix());

            int nSharedWays = 0;
            int nIgnoredSharedWays = 0;
            int nSharedWaysNodes = 0;

            log.debug("SHARED");

            File sharedFileSource = new File(tmSource.getWorkDir(), Joiner.WAY_FILENAME_SHARED);
            InStreamDisk sharedInStream = new InStreamDisk(sharedFileSource);

            if (sharedInStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
                throw new RuntimeException("No WayFile : " + sharedFileSource);
            }

            LongArray sharedSourceWayIdSet = new LongArray();

            while (!sharedInStream.isEof()) {
                way.readFromStream(sharedInStream);

                long wayId = way.getId();
                // A Long.MIN_VALUE result from searchAny is taken as not found, so the way is new;
                // ids from this file are collected apart and added only after the file ends, so
                // the check sees only ways from earlier files.
                if (targetWayIdSet.searchAny(wayId) == Long.MIN_VALUE) {
                    nSharedWays++;
                    nSharedWaysNodes += way.getNodes().length;
                    way.writeToStream(sharedOutStream);
                    sharedSourceWayIdSet.push(wayId);
                } else {
                    nIgnoredSharedWays++;
                }
            }

            // Shared counts add up across sources, with duplicates excluded.
            tmTarget.setNumberOfSharedWays(tmTarget.getNumberOfSharedWays() + nSharedWays);
            tmTarget.setNumberOfSharedWaysNodes(tmTarget.getNumberOfSharedWaysNodes() + nSharedWaysNodes);

            sharedInStream.close();
            // After each file, its new ids join targetWayIdSet, which is then re-sorted.
            targetWayIdSet.push(sharedSourceWayIdSet);
            targetWayIdSet.sort();
            log.debug(DF(nIgnoredSharedWays) + " of " + DF(nSharedWays) + " duplicate ways removed");

            for (int i = 0; i < tmSource.getNumberOfTiles(); i++) { // per tile
                int nWays = 0;
                int nIgnoredWays = 0;
                Tile tileSource = tmSource.getTile(i);
                int tileId = tileSource.getId();
                log.debug("Tile " + Tile.getTileName(tileId));
                // setupTarget created a target tile for every source tile id, so this lookup finds
                // one.
                Tile tileTarget = tmTargetTileMap.get(tileId);

                File fileSource = new File(tmSource.getWorkDir(), TileManager.TILED_WAYS_FILENAME(tileId));
                InStreamDisk inStream = new InStreamDisk(fileSource);
                if (inStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
                    throw new RuntimeException("No WayFile : " + fileSource);
                }

                OutStreamDisk outStream = tileTarget.getOutStreamDisk();

                LongArray sourceWayIdSet = new LongArray();

                while (!inStream.isEof()) {
                    way.readFromStream(inStream);
                    long wayId = way.getId();
                    if (targetWayIdSet.searchAny(wayId) == Long.MIN_VALUE) {
                        nWays++;
                        way.writeToStream(outStream);
                        sourceWayIdSet.push(wayId);

                        // Only ways actually written raise the target tile's way, way-node and
                        // node counters.
                        tileTarget.incTiledWaysCounter();
                        Node[] wayNodes = way.getNodes();
                        int nWayNodes = wayNodes.length;
                        tileTarget.incTiledWaysNodesCounter(nWayNodes);
                        for (int j = 0; j < nWayNodes; j++) {
                            // Each node raises the node counter once, passing its isLatLonOnly
                            // flag.
                            tileTarget.incNodeCounter(wayNodes[j].isLatLonOnly());
                        }

                    } else {
                        nIgnoredWays++;
                    }
                }

                targetWayIdSet.push(sourceWayIdSet);
                sourceWayIdSet.clear();
                targetWayIdSet.sort();

                inStream.close();

                log.debug(DF(nIgnoredWays) + " of " + DF(nWays) + " duplicate ways removed");

            } // next tile
        } // next tm

        // All sources have been copied by now, so the shared target file is complete.
        sharedOutStream.close();

    }


}
