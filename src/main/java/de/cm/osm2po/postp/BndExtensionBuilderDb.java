/*
 * Streams multipolygons from a database query as the geometry source of GeoExtensionBuilderBase
 * and maps each polygon to zone ids. run stores config and index for getSource, which opens the
 * connection and cursor. The builder is its own iterator, so the result set and the hasNext flag
 * are shared state and only one pass over the rows is possible. The cursor and connection are
 * closed when run ends, even on failure.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Creates a BndExtension. Data is gained via JDBC.
 * <p>
 */

public class BndExtensionBuilderDb extends GeoExtensionBuilderBase<OsmPolygon> implements Iterator<OsmPolygon> {

    private Config config;
    private int index;

    private ResultSet rst;
    private boolean hasNext;
    private Connection dbConn;

    public BndExtensionBuilderDb() {
    }

    @Override
    public Class<? extends Var<?>> forExtensionClass() {
        return BndExtension.class;
    }

    @Override
    public void run(Config config, int index) throws Exception {
        this.config = config;
        this.index = index;
        try {
            super.run(config, index);
        } finally {
            if (rst != null) {
                rst.close();
            }
            if (dbConn != null) {
                dbConn.close();
            }
        }
    }

    @Override
    public Iterable<OsmPolygon> getSource() {
        
        // The query can be overridden per postprocessor index with a 'sql' key; the default
        // expects id, clazz, flags, name and a hex WKB geom, in that order.
        String prep = Config.POSTP(index) + ".";
        String sql = config.getProperty(prep + "sql",
                "SELECT id, clazz, flags, name, geom FROM multipolygons");
        log.debug(sql);
        try {

            dbConn = config.openDbConnection(null);
            // With auto-commit off, drivers that stream only inside a transaction can honor the
            // fetch size of 1024 rows instead of loading the whole result.
            dbConn.setAutoCommit(false);
            Statement stm = dbConn.createStatement();
            stm.setFetchSize(1024);
            rst = stm.executeQuery(sql);
            // hasNext is a look-ahead: the first row is fetched here, and next reads the current
            // row before advancing.
            hasNext = rst.next();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return new Iterable<OsmPolygon>() {
            @Override
            public Iterator<OsmPolygon> iterator() {
                // Every call returns this same builder, so a second iteration continues the shared
                // cursor rather than restarting it.
                return BndExtensionBuilderDb.this;
            }
        };

    }

    // Implementing 'Iterator<OsmPolygon>'
    @Override
    public boolean hasNext() {
        return hasNext;
    }

    // Implementing 'Iterator<OsmPolygon>'
    @Override
    public OsmPolygon next() {
        try {

            // Past the last row this returns null rather than throwing.
            if (!hasNext) {
                return null;
            }
            
            long id = rst.getLong(1);
            byte clazz = rst.getByte(2);
            int flags = rst.getInt(3);
            String name = rst.getString(4);
            String geomHex = rst.getString(5);
            LatLons[][] multiPolygon = WkbUtils.fromWkbMultiPolygon(Utils.hexToBytes(geomHex));
            VarString vsName = new VarString(name);
        
            OsmPolygon mp = new OsmPolygon(id, clazz, flags, vsName, multiPolygon);
            // Runs while the cursor still points at this row, so subclasses can read extra columns
            // from it.
            handleCustom(mp, rst);
            hasNext = rst.next();

            return mp;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // just a hook for folks who know what they do...  use with caution... 
    protected void handleCustom(OsmPolygon op, ResultSet rst) throws Exception {
    }

    // Implementing 'Iterator<OsmPolygon>'
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    // Implementing 'GeoExtensionBuilderBase'
    @Override
    public int[] zoneIdsOf(OsmPolygon polygon, byte zoneSize) {
        int[] zoneIds = null;
        // Only the first ring of each polygon, polyCoords[0], gives a zone box; results are
        // concatenated starting from null, so a polygon with no parts yields null.
        for (LatLons[] polyCoords : polygon.getPolygons()) {
            try {
                zoneIds = ArrayUtils.intArrayConcat(zoneIds, ZoneUtils.createZoneIdsBox(polyCoords[0].getCoords(), zoneSize));
            } catch (Throwable t) {
                log.error(t.toString());
                log.debug(polygon.toString() + "\n" + Log.translateError(t, 3));
            }
        }
        return zoneIds;
    }

}
