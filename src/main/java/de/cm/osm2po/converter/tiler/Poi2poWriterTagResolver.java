/*
 * Writes every node whose resolved class is not CLAZZ_NULL to <prefix>_pois.2po in the work
 * directory, as a one-byte type header followed by serialized OsmNode records. open creates the
 * stream. For each node, onTags, onCoordinate and onTagsComplete fill and flush one reused OsmNode
 * holder. close ends the stream and logs the count.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Poi2poWriterTagResolver extends SimpleNodeTagResolver {

    private OsmNode nodeHolder;
    private OutStream os;
    private long nWritten;

    private Log log;

    @Override
    public void open(Config config) {
        super.open(config);
        this.log = config.getLog();
        nWritten = 0;
        nodeHolder = new OsmNode();
        File poisFile = new File(config.getWorkDir(), config.getPrefix() + "_pois.2po");
        
        os = new OutStreamDisk(poisFile);
        os.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
        log.info(getClass().getSimpleName() + " configured");
    }

    @Override
    public void close() {
        super.close();
        os.close();
        log.info(Utils.DF(nWritten) + " POIs extracted");
    }

    @Override
    public void onTags(long entityId) {
        super.onTags(entityId);
        // Clearing here drops the previous node's fields, so onCoordinate has to arrive after
        // onTags for each node.
        nodeHolder.clear();
        nodeHolder.setId(entityId);
    }

    @Override
    public void onCoordinate(double lat, double lon) {
        super.onCoordinate(lat, lon);
        nodeHolder.setCoord(LatLon.toCoord(lat, lon));
    }

    @Override
    public void onTagsComplete() {
        super.onTagsComplete();

        // Class resolution has already run in super.onTagsComplete, so this reads the final value.
        byte clazz = super.getClazz();
        if (clazz != CLAZZ_NULL) {
            nodeHolder.setName(new VarString(super.getName()));
            nodeHolder.setClazz(clazz);
            nodeHolder.writeToStream(os);
            nWritten++;
        }
    }
}
