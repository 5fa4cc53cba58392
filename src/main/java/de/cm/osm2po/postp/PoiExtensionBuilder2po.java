/*
 * Builds a POI extension from a file of serialized OsmNode records. run opens the file, checks
 * that its first byte is the OsmNode type id, then hands control to the base class run while the
 * stream stays open. getSource exposes the rest of the file as nodes read one after another from
 * that shared stream. The stream is closed when the base run returns or throws. Each node reports
 * its own zone expanded by one step.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Iterator;

/**
 * An <i>osm2po</i> module, that reads a POI-file<br>
 * and appends a new PoiExtension to an existing .gar-file.<br>
 * <b>Prerequisites:</b><br>
 * 1. A valid .gar must already exist.<br>
 * 2. The .gar must not contain an PoiExtension-Block for this ID.<br>
 * <b>Config:</b><br>
 * See osm2po.properties
 */
public class PoiExtensionBuilder2po extends GeoExtensionBuilderBase<OsmNode> {

	private InStream inStream;

	@Override
	public Class<? extends Var<?>> forExtensionClass() {
		return PoiExtension.class;
	}

	@Override
	public void run(Config config, int index) throws Exception {
		String prep = Config.POSTP(index) + ".";
		File file = new File(config.getProperty(prep + "file"));

		inStream = new InStreamDisk(file);
		try {
			byte varType = inStream.readByte();
			// A header byte other than the OsmNode type id aborts with an exception; the finally
			// block still closes the stream.
			if (VarTypeDesk.typeIdOf(OsmNode.class) != varType) {
				throw new RuntimeException(
						"Unexpected VarType " + varType + " in " + file.getAbsolutePath());
			}

			super.run(config, index);
		} finally {
			inStream.close();
		}
	}

	@Override
	public Iterable<OsmNode> getSource() {
		// Every iterator returned reads from the same stream, so the nodes can be consumed only
		// once.
		return new Iterable<OsmNode>() {
			@Override
			public Iterator<OsmNode> iterator() {
				return new Iterator<OsmNode>() {
					@Override
					public boolean hasNext() {
						return !inStream.isEof();
					}

					@Override
					public OsmNode next() {
						return new OsmNode().readFromStream(inStream);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	@Override
	public int[] zoneIdsOf(OsmNode osmNode, byte zoneSize) {
		int zoneId = ZoneUtils
				.createZoneId(osmNode.getLat(), osmNode.getLon(), zoneSize);
		// Returns the node's zone expanded by 1 via ZoneUtils rather than the single zone.
		int zoneIds[] = ZoneUtils.expandZone(zoneId, 1, zoneSize);
		return zoneIds;
	}
}
