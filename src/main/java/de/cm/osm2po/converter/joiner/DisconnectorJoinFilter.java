/*
 * Rewrites the node ids of each way that passes the inherited clazz and flag filter, but still
 * lets every way through. open reads an id offset and an id level after the parent's settings.
 * validate shifts each node id without a level by the offset and applies the level when it is
 * positive. close logs how many ids were rewritten.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;

public class DisconnectorJoinFilter extends ClazzJoinFilter {
  
  private String PROP_LEVEL   = "joinFilter.disco.level";
  private String PROP_OFFSET  = "joinFilter.disco.offset"; 

  private Log log;
  
  private long nDisconnected;
  
  private int nodeLevel;
  private long nodeOffset;
  
  @Override
  public void open(Config config, String prefix) {
    super.open(config, prefix);
    this.log = config.getLog();
    if (prefix != null) {
      PROP_LEVEL = prefix + "." + PROP_LEVEL;
      PROP_OFFSET = prefix + "." + PROP_OFFSET;
    }
    nodeLevel = Integer.valueOf(config.getProperty(PROP_LEVEL, "0")).intValue();
    nodeOffset = Long.valueOf(config.getProperty(PROP_OFFSET, "0"));
    // With both values zero the ids would stay unchanged. This is logged as an error, but opening
    // continues.
    if (0 == nodeLevel && 0L == nodeOffset) {
      log.error("Neither " + PROP_LEVEL + " nor " + PROP_OFFSET + " set for " + getClass().getSimpleName());
    } else {
      log.note("NodeIdOffset:" + Utils.DF(nodeOffset) + " NodeIdLevel:" + nodeLevel);
    }
  }
  
  @Override
  public void close() {
    super.close();
    log.info(Utils.DF(nDisconnected) + " nodes diconnected.");
  }
  
  @Override
  public boolean validate(Way way) {
    if (super.validate(way)) {
      for (Node node : way.getNodes()) {
        long nodeId = node.getId();
        // Ids that already carry a level are skipped and are not counted.
        if (OsmNode.hasIdLevel(nodeId)) {
          log.debug(getClass().getSimpleName() + ": OSM-Node #" + nodeId + " already diconnected");
        } else {
          // For example, id 500 with offset 1000 becomes 1500, and then gets the level applied if
          // nodeLevel is positive.
          nodeId += nodeOffset;
          if (nodeLevel > 0) {
            nodeId = OsmNode.setIdLevel(nodeId, nodeLevel);
          }
          node.setId(nodeId);
          nDisconnected++;
        }
      }
    }
    // Returns true even for ways the parent rejects; the parent's result only decides whether the
    // ids get rewritten.
    return true;
  }

}
