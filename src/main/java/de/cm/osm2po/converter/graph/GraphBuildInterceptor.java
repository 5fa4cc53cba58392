package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

/**
 * Interceptor for changing edges during graph building.
 */
public interface GraphBuildInterceptor {

  void open(Config config);

  void close(File graphFile);
  
  void onVertex(Vertex vertex);
  
  void onWay(SegmentedWay segmentWay);
  
  /**
   * Allows for changing the edge before it will be stored in the graph. 
   * @param edge the Edge which will be stored
   * @param segmentIdx pointing back to the SegmentedWay where this edge was taken from.
   * @param reverse true if the edge runs against the segment's direction
   */
  void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse);

  void onEdgePosition(int edgeIdx, Edge edge);
  
}
