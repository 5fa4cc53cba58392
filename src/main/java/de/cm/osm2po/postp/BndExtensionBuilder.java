/*
 * Supplies polygons assembled from the memberships of joined ways to the shared extension writer
 * and tells it which zones each polygon covers. run stores the config before delegating to the
 * base class, whose run calls getSource. getSource feeds every joined way to an OsmPolygonBuilder
 * and hands that builder back as the polygon source. zoneIdsOf merges the zone boxes of each
 * polygon's coordinate groups.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinedWaysIterator;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.model.OsmPolygonBuilder;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.Var;

/**
 * Creates a BndExtension.
 * <p>
 */
public class BndExtensionBuilder extends GeoExtensionBuilderBase<OsmPolygon> {

    /**
     * Set in run before super.run, because getSource, called from the base run, needs it to
     * iterate the joined ways.
     */
    private Config config;

    @Override
    public Class<? extends Var<?>> forExtensionClass() {
        return BndExtension.class;
    }

    @Override
    public void run(Config config, int index) throws Exception {
        this.config = config;
        super.run(config, index);
    }

    @Override
    public Iterable<OsmPolygon> getSource() {
        OsmPolygonBuilder polygonBuilder = new OsmPolygonBuilder(log);
        int nWays = 0;
        for (Way way : new JoinedWaysIterator(config)) {
            polygonBuilder.collectMemberships(way);
            nWays++;
            // Progress is logged every 25,000 ways, with a final total after the loop.
            if (nWays % 25000 == 0) {
                log.progress(Utils.DF(nWays) + " ways collected");
            }
        }
        log.info(Utils.DF(nWays) + " ways collected");
        // The builder itself is the Iterable of polygons, filled from the memberships collected
        // above.
        return polygonBuilder;
    }

    @Override
    public int[] zoneIdsOf(OsmPolygon polygon, byte zoneSize) {
        // Stays null when the polygon has no parts or every part fails, and the base class then
        // skips the object.
        int[] zoneIds = null;
        for (LatLons[] polyCoords : polygon.getPolygons()) {
            try {
                // Only element 0 of each coordinate group is boxed into zone ids for the given
                // zoneSize.
                zoneIds = ArrayUtils.intArrayConcat(zoneIds, ZoneUtils.createZoneIdsBox(polyCoords[0].getCoords(), zoneSize));
            } catch (Throwable t) {
                log.error(t.toString());
                log.debug(polygon.toString() + "\n" + Log.translateError(t, 3));
            }
        }
        return zoneIds;
    }

}
