/*
 * Builds a POI extension from the rows of a database query and serves as its own node iterator.
 * run keeps config and index for getSource and hands control to the base class run. getSource
 * opens the connection, runs the configured SQL and reads the first row ahead; next turns the
 * current row into an OsmNode before advancing. The result set and connection are closed in run's
 * finally block once the base run returns or throws.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

/**
 * An <i>osm2po</i> module, that reads POIs<br>
 * from a DB-table and appends a new PoiExtension<br>
 * to an existing .gar-file.<br>
 * <b>Prerequisites:</b><br>
 * 1. A valid .gar must already exist.<br>
 * 2. The .gar must not contain an PoiExtension-Block for this ID.<br>
 * <b>Config:</b><br>
 * See osm2po.properties
 */
public class PoiExtensionBuilderDb extends GeoExtensionBuilderBase<OsmNode>
	implements Iterator<OsmNode> {

	/**
	 * Set in run so getSource can read the configured SQL and connection settings.
	 */
	private Config config;
	private int index;
	private ResultSet rst;
	/**
	 * True while rst stands on a row not yet returned; kept one row ahead of next.
	 */
	private boolean hasNext;
	private Connection dbConn;

	@Override
	public Class<? extends Var<?>> forExtensionClass() {
		return PoiExtension.class;
	}

	@Override
	public void run(Config config, int index) throws Exception {
		this.config = config;
		this.index = index;
		try {
			super.run(config, index);
		} finally {
			if (null != rst) {
				rst.close();
			}

			if (null != dbConn) {
				dbConn.close();
			}
		}
	}

	@Override
	public Iterable<OsmNode> getSource() {
		try {
			String prep = Config.POSTP(index) + ".";
			// A custom query must return id, class, flags, name and a hex WKB point in columns 1
			// to 5, because next reads them by position.
			String sql = config.getProperty(prep + "sql",
					"SELECT id, clazz, flags, name, geom FROM nodes");

			log.debug(sql);

			dbConn = config.openDbConnection(null);
			// Autocommit is turned off before the statement is created, and rows are then fetched
			// in batches of 1024.
			dbConn.setAutoCommit(false);

			Statement stm = dbConn.createStatement();
			stm.setFetchSize(1024);
			rst = stm.executeQuery(sql);
			hasNext = rst.next();
		} catch (Exception e) {
			// Checked exceptions are wrapped because getSource and the Iterator methods declare
			// none.
			throw new RuntimeException(e);
		}

		return new Iterable<OsmNode>() {
			@Override
			public Iterator<OsmNode> iterator() {
				// The builder itself is the iterator, so the rows can be read in only one pass.
				return PoiExtensionBuilderDb.this;
			}
		};
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public OsmNode next() {
		try {
			if (!hasNext) {
				// Past the last row, next returns null instead of throwing.
				return null;
			}

			long id = rst.getLong(1);
			byte clazz = rst.getByte(2);
			int flags = rst.getInt(3);
			String name = rst.getString(4);
			String geomHex = rst.getString(5);

			LatLon coord = WkbUtils.fromWkbPoint(Utils.hexToBytes(geomHex));

			VarString vsName = new VarString(name);
			OsmNode nd = new OsmNode(coord.getLat(), coord.getLon());
			nd.setId(id);
			nd.setClazz(clazz);
			nd.setFlags(flags);
			nd.setName(vsName);

			// Subclasses can read extra columns here while the cursor is still on this row.
			handleCustom(nd, rst);

			hasNext = rst.next();
			return nd;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Does nothing by default.
	 */
	protected void handleCustom(OsmNode nd, ResultSet rst) throws Exception {}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] zoneIdsOf(OsmNode osmNode, byte zoneSize) {
		int zoneId = ZoneUtils
				.createZoneId(osmNode.getLat(), osmNode.getLon(), zoneSize);
		int zoneIds[] = ZoneUtils.expandZone(zoneId, 1, zoneSize);
		return zoneIds;
	}
}
