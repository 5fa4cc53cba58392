/*
 * Splits ways accepted by the parent clazz filter into per-tile way files plus one shared file in
 * a separate work directory, and writes tile statistics through a TileManager on close. validate
 * remembers the accepted way, or null for a rejected one. tiledInto then writes that remembered
 * way to the stream for the reported tile, so each tiledInto call depends on the latest validate
 * call. In extract mode, accepted ways are reported invalid by validate.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RewriterJoinFilter extends ClazzJoinFilter {

    private String PROP_WORK_DIR = "joinFilter.work.dir";
    private String PROP_WORK_PREFIX = "joinFilter.work.prefix";
    private String PROP_WORK_EXTRACT = "joinFilter.work.extract";

    private Log log;
    private File workToDir;
    /**
     * Way from the latest validate call, or null when the parent rejected it; tiledInto reads it.
     */
    private Way way;
    private TileManager tileManager;
    /**
     * Tiles are created on the first way for their id, and each one owns an open stream that close
     * shuts.
     */
    private Map<Integer, Tile> tileMap;
    private long nSharedWays;
    private long nSharedWaysNode;
    private OutStreamDisk osShared;
    private boolean extract;

    @Override
    public void open(Config config, String prefix) {

        super.open(config, prefix);

        log = config.getLog();

        if (prefix != null) {
            PROP_WORK_DIR = prefix + "." + PROP_WORK_DIR;
            PROP_WORK_PREFIX = prefix + "." + PROP_WORK_PREFIX;
            PROP_WORK_EXTRACT = prefix + "." + PROP_WORK_EXTRACT;
        }

        extract = Boolean.valueOf(config.getProperty(PROP_WORK_EXTRACT, "false"));

        // The work prefix falls back to the config prefix, but the target directory has no default
        // and must be set.
        String workPrefix = config.getProperty(PROP_WORK_PREFIX, config.getPrefix());
        String workToDir = config.getProperty(PROP_WORK_DIR);
        if (null == workToDir) {
            throw new RuntimeException("Property '" + PROP_WORK_DIR + "' not set");
        }
        log.note((extract ? "Extracting" : "Rewriting") + " '" + workPrefix + "' to '" + workToDir + "'");

        this.workToDir = new File(workToDir);
        this.workToDir.mkdirs();
        tileMap = new HashMap<>(256);

        tileManager = new TileManager(config);
        tileManager.setWorkDir(this.workToDir);
        tileManager.setPrefix(workPrefix);

        osShared = new OutStreamDisk(new File(this.workToDir, Joiner.WAY_FILENAME_SHARED));
        // Each stream starts with the Way type id byte before any way records.
        osShared.writeByte(VarTypeDesk.typeIdOf(Way.class));
    }

    @Override
    public boolean validate(Way way) {

        if (super.validate(way)) {
            this.way = way;
            if (extract) {
                // Only in extract mode does an accepted way return false; rejected ways always
                // return true.
                return false;
            }
        } else {
            this.way = null;
        }

        return true;
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
        super.tiledInto(tileId, written);

        if (null == way) {
            return;
        }

        // A negative tile id sends the way to the shared file and adds to the shared way and node
        // counts handed to the tile manager.
        if (tileId < 0) {
            nSharedWays++;
            nSharedWaysNode += way.getNodes().length;
            way.writeToStream(osShared);
        } else {
            Tile tile = tileMap.get(tileId);

            if (null == tile) {
                tile = new Tile(tileId);
                tileMap.put(tileId, tile);

                File tiledWayFile = new File(workToDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
                OutStreamDisk osd = new OutStreamDisk(tiledWayFile);
                osd.writeByte(VarTypeDesk.typeIdOf(Way.class));

                tile.setOutStreamDisk(osd);
            }

            way.writeToStream(tile.getOutStreamDisk());

            tile.incTiledWaysCounter();

            Node[] wayNodes = way.getNodes();
            int nWayNodes = wayNodes.length;
            tile.incTiledWaysNodesCounter(nWayNodes);

            for (int j = 0; j < nWayNodes; j++) {
                // Counts each node once, passing its isLatLonOnly flag.
                tile.incNodeCounter(wayNodes[j].isLatLonOnly());
            }
        }
    }

    @Override
    public void close() {
        super.close();

        // Statistics are handed over before writeToFile, and the streams are closed only
        // afterwards.
        tileManager.setNumberOfSharedWays(nSharedWays);
        tileManager.setNumberOfSharedWaysNodes(nSharedWaysNode);
        tileManager.setTiles(tileMap.values());
        tileManager.writeToFile();

        osShared.close();
        for (Tile tile : tileMap.values()) {
            tile.getOutStreamDisk().close();
        }
    }
}
