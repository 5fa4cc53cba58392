/*
 * Stores the current segmented way and, for each edge created from it, packs four one-byte
 * attributes of the way and the edge's target node into the edge's int flags. onWay must run
 * before onEdgeCreate, because the way field is null until then. All other callbacks do nothing.
 */
package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

/**
 * Packs way clazz, target node clazz, way flags and way intern flags into edge.Flags.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {
  
  private SegmentedWay way;
  
  @Override
  public void open(Config config) {
  }
  
  @Override
  public void close(File graphFile) {
  }

  @Override
  public void onWay(SegmentedWay way) {
    // Kept for the following onEdgeCreate calls, which read their segments from this way.
    this.way = way;
  }

  @Override
  public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
    // A reverse edge runs back towards the segment's source node, so that node's clazz is the one
    // packed as the target clazz.
    Node targetNode = reverse ? way.getSourceNode(segmentIdx) : way.getTargetNode(segmentIdx);
    int wayClazz = way.getClazz() & 0xff;
    int nodeClazz = targetNode.getClazz() & 0xff;
    int wayFlags = way.getFlags() & 0xff;
    int wayInternFlags = way.getInternFlags() & 0xff;
    // Byte layout from high to low is intern flags, way flags, node clazz, way clazz; for example
    // the values 1, 2, 3 and 4 give 0x01020304.
    int flags = wayInternFlags << 24 | wayFlags << 16 | nodeClazz << 8 | wayClazz;
    edge.setFlags(flags);
  }

  @Override
  public void onEdgePosition(int edgeIdx, Edge edge) {
  }

  @Override
  public void onVertex(Vertex vertex) {
  }

}
