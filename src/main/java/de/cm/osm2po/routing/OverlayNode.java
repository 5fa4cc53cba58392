/*
 * Represents a routing point whose state is encoded by the sign of edgeIdx: negative means it sits
 * on a graph vertex, positive means it lies on a physical edge, and zero means it is detached.
 * snap moves a free coordinate to the nearest vertex, shape point or segment foot among candidate
 * edges. For a position on an edge, snap also stores the node's ratio of the edge length, measured
 * from the source. createOverlayEdge turns two such nodes on one edge into an OverlayEdge with
 * partial geometry and costs scaled by their ratio difference; OverlayGraph calls it when
 * splitting edges. writeToStream and readFromStream serialise the fields in matching order.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

public class OverlayNode implements Var<OverlayNode> {

  /**
   * Holds the vertex id for a node on a vertex, a virtual id once inserted into an OverlayGraph,
   * and 0 for a node snapped inside an edge but not yet inserted.
   */
  private int id;
  private int edgeIdx;
  /**
   * Index of the geometry coordinate the node sits on, or of the start of the segment it lies on.
   */
  private int pointIdx;
  private boolean isPoint;
  /**
   * Share of the edge's geometry length from its source vertex up to this node, from 0 to 1.
   */
  private double ratio;
  private float lat;
  private float lon;

  protected void setId(int id) {
    this.id = id;
  }

  protected void setLat(float lat) {
    this.lat = lat;
  }

  protected void setLon(float lon) {
    this.lon = lon;
  }

  public boolean isOnVertex() {
    return edgeIdx < 0;
  }

  public boolean isOnEdge() {
    return edgeIdx > 0;
  }

  public boolean isDetached() {
    return edgeIdx == 0;
  }

  /**
   * @return true if this node is already part of the network
   */
  public boolean isInserted() {
    // Vertex nodes are excluded even though their id is set, since they never receive a virtual
    // id.
    return edgeIdx >= 0 && id > 0;
  }

  public int getId() {
    return id;
  }

  public float getLat() {
    return lat;
  }

  public float getLon() {
    return lon;
  }

  public LatLon toLatLon() {
    return new LatLon(lat, lon);
  }

  public int getEdgeIdx() {
    return edgeIdx;
  }

  public int getEdgePointIdx() {
    return pointIdx;
  }

  public boolean isPoint() {
    return isPoint;
  }

  public double getRatio() {
    return ratio;
  }

  public OverlayNode() {
  }

  /**
   * Creates an OverlayNode, which is already part of the network
   * and lies on an existing vertex.
   */
  public OverlayNode(int vertexId) {
    if (vertexId < 0)
      throw new IllegalArgumentException("vertexId must be greater or equal 0");
    this.id = vertexId;
    // The -1 is the vertex marker that isOnVertex tests and writeToStream encodes with flag 0x40.
    this.edgeIdx = -1;
  }

  public OverlayNode(float lat, float lon) {
    this.lat = lat;
    this.lon = lon;
  }

  public OverlayNode copy() {
    OverlayNode nd = new OverlayNode();
    nd.id = id;
    nd.lat = lat;
    nd.lon = lon;
    nd.edgeIdx = edgeIdx;
    nd.pointIdx = pointIdx;
    nd.isPoint = isPoint;
    nd.ratio = ratio;
    return nd;
  }

  /**
   * Returns false only when there is no candidate edge. A null edgeIdxs makes it search for edges
   * near the node's own coordinate, passing 100 as the search argument.
   */
  public boolean snap(Graph graph, int[] edgeIdxs) {

    if (isOnVertex()) {
      setLat(graph.getLats()[id]);
      setLon(graph.getLons()[id]);
      return true;
    }

    if (null == edgeIdxs)
      edgeIdxs = graph.findCloseEdges(lat, lon, 100);
    if (0 == edgeIdxs.length)
      return false;
    int[] edgeIds = graph.getEdgeIds();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();

    double minDist = Double.MAX_VALUE;
    double dist = minDist;
    LatLons foundGeometry = null;
    double foundLat = 0d;
    double foundLon = 0d;

    double p1x;
    double p1y;
    double p2x;
    double p2y;
    double p3x;
    double p3y;
    double p4x;
    double p4y;

    // Distances are compared in EPSG:900913 metres, a planar projection, so the plain Pythagorean
    // formulas below apply.
    p3y = GeoUtils.EPSG_4326_TO_900913_Lat(lat);
    p3x = GeoUtils.EPSG_4326_TO_900913_Lon(lon);

    for (int i = 0; i < edgeIdxs.length; i++) {

      int edgeIdx = edgeIdxs[i];
      // A reverse edge is swapped for its forward twin, so edgeIdx, pointIdx and ratio always
      // refer to forward geometry; a missing twin throws.
      if (Graph.isReverse(edgeIds[edgeIdx])) {
        edgeIdx = graph.findReverseEdge(edgeIdx);
        if (edgeIdx < 1)
          throw new RuntimeException("No Reverse-Edge found");
      }

      LatLons currentGeometry = graph.lookupGeometry(edgeIdx);
      int nCoords = currentGeometry.getSize();

      for (int j = 0; j < nCoords; j++) {

        long coord = currentGeometry.getCoord(j);
        // These locals shadow the lat and lon fields, which keep the query coordinate until the
        // end.
        double lat = LatLon.latOf(coord);
        double lon = LatLon.lonOf(coord);

        p1y = GeoUtils.EPSG_4326_TO_900913_Lat(lat);
        p1x = GeoUtils.EPSG_4326_TO_900913_Lon(lon);

        // Punkt-Abstand
        dist = StrictMath.hypot(p3x - p1x, p3y - p1y);
        if (dist < minDist) {
          minDist = dist;
          foundGeometry = currentGeometry;
          foundLat = p1y;
          foundLon = p1x;
          pointIdx = j;
          isPoint = true;
          this.edgeIdx = edgeIdx;
          // Hitting the first or last coordinate puts the node on the edge's source or target
          // vertex, so it switches to the vertex state. An inner shape point keeps the edge, with
          // id 0.
          if (j == 0) {
            id = edgeSourceIds[edgeIdx];
            this.edgeIdx = -1;
          } else if (j == nCoords - 1) {
            id = edgeTargetIds[edgeIdx];
            this.edgeIdx = -1;
          } else
            id = 0;
        }

        if (j < nCoords - 1) {
          coord = currentGeometry.getCoord(j + 1);
          lat = LatLon.latOf(coord);
          lon = LatLon.lonOf(coord);
          p2y = GeoUtils.EPSG_4326_TO_900913_Lat(lat);
          p2x = GeoUtils.EPSG_4326_TO_900913_Lon(lon);

          double ay = p2y - p1y;
          double ax = p2x - p1x;
          double by = p3y - p1y;
          double bx = p3x - p1x;

          double aa = ax * ax + ay * ay;
          double ab = ax * bx + ay * by;
          // e is the foot's position along the segment, 0 at p1 and 1 at p2; a foot outside the
          // segment is left to the point checks. If both points coincide, aa is 0 and e is NaN, so
          // dist is NaN and never wins below.
          double e = ab / aa;
          if (e < 0 || e > 1)
            continue;

          p4y = p1y + ay * e;
          p4x = p1x + ax * e;

          dist = StrictMath.hypot(p3x - p4x, p3y - p4y);

          // Strict less-than keeps the earlier candidate on a tie, so a shape point found first
          // beats an equally close segment foot.
          if (dist < minDist) {
            minDist = dist;
            foundGeometry = currentGeometry;
            foundLat = p4y;
            foundLon = p4x;
            isPoint = false;
            id = 0;
            this.edgeIdx = edgeIdx;
            // pointIdx is the segment's start coordinate, so createOverlayEdge copies coordinates
            // from j+1 onward after the node's own position.
            this.pointIdx = j;
          }
        }
      }
    }

    this.lat = (float) GeoUtils.EPSG_900913_TO_4326_Lat(foundLat);
    this.lon = (float) GeoUtils.EPSG_900913_TO_4326_Lon(foundLon);

    if (isOnEdge()) {
      OverlayNode source = new OverlayNode(edgeSourceIds[this.edgeIdx]);
      OverlayNode target = this;
      // Only the geometry of this temporary edge is used, to measure the distance from the source
      // vertex to the node.
      target.ratio = 1;
      OverlayEdge overlayEdge = OverlayNode.createOverlayEdge(graph, source, target);
      double edgeLen = null == foundGeometry ? 0d : foundGeometry.calcLengthKm();
      double overlayEdgeLen = overlayEdge.getGeometry().calcLengthKm();
      // On an edge whose geometry measures 2 km, a partial geometry of 0.5 km up to the node gives
      // a ratio of 0.25.
      ratio = overlayEdgeLen / edgeLen;
    }

    return true;
  }

  /**
   * Returns null when both nodes are vertices, when two edge nodes are not in ascending ratio, or
   * when a vertex node is not the matching end of the other node's edge. As a side effect, a
   * target vertex gets pointIdx set to the edge's last coordinate and ratio set to 1.
   */
  public static OverlayEdge createOverlayEdge(Graph graph,
      OverlayNode ndSource, OverlayNode ndTarget) {

    boolean sourceIsVertex = ndSource.isOnVertex();
    boolean targetIsVertex = ndTarget.isOnVertex();

    if (sourceIsVertex && targetIsVertex)
      return null; // no overlay-edge needed
    if (!sourceIsVertex && !targetIsVertex)
      if (ndSource.ratio >= ndTarget.ratio)
        return null; // not an overlay-edge

    int edgeIdx = ndSource.edgeIdx;
    int sourceId = ndSource.id;
    int targetId = ndTarget.id;

    if (sourceIsVertex) {
      edgeIdx = ndTarget.edgeIdx;
      sourceId = graph.getEdgeSourceIds()[edgeIdx];
      if (sourceId != ndSource.id)
        return null;
    } else if (targetIsVertex) {
      edgeIdx = ndSource.edgeIdx;
      targetId = graph.getEdgeTargetIds()[edgeIdx];
      if (targetId != ndTarget.id)
        return null;
    }

    LatLons llEdge = graph.lookupGeometry(edgeIdx);
    LatLons llOverlayEdge = new LatLons();

    if (targetIsVertex) {
      ndTarget.pointIdx = llEdge.getSize() - 1;
      ndTarget.ratio = 1d;
    }

    int pIdx = ndSource.pointIdx;
    if (!ndSource.isOnVertex()) {
      llOverlayEdge.append(new LatLon(ndSource.lat, ndSource.lon));
      pIdx = pIdx + 1;
    }
    // Copies the edge coordinates after an inner source position, up to and including the target's
    // pointIdx. Each end that is not a vertex is bracketed with that node's own position.
    for (; pIdx <= ndTarget.pointIdx; pIdx++)
      llOverlayEdge.append(llEdge.getCoord(pIdx));
    if (!ndTarget.isOnVertex())
      llOverlayEdge.append(new LatLon(ndTarget.lat, ndTarget.lon));

    // A source built by OverlayNode(int) has ratio 0, so the edge from it to a node at 0.25 on a 4
    // km edge costs 1 km.
    double ratio = ndTarget.ratio - ndSource.ratio;
    float km = (float) (ratio * graph.getEdgeCostsKm()[edgeIdx]);
    float h = (float) (ratio * graph.getEdgeCostsH()[edgeIdx]);

    OverlayEdge overlayEdge = new OverlayEdge(edgeIdx,
        sourceId, targetId, km, h, llOverlayEdge);

    return overlayEdge;
  }

  @Override
  public String toString() {
    String s = "Id:" + id
        + " EdgeIdx:" + edgeIdx
        + " PointIdx:" + pointIdx
        + " Ratio:" + Utils.DF(ratio)
        + " LatLon:" + new LatLon(lat, lon);
    return s;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    // In the flags byte, 0x80 marks a snap onto a shape point and 0x40 a vertex node. Vertex nodes
    // skip edgeIdx, pointIdx and ratio, and ratio travels as its raw IEEE bits.
    boolean isP = isPoint;
    boolean isV = edgeIdx == -1;
    int flags = 0;
    if (isP)
      flags |= 0x80;
    if (isV)
      flags |= 0x40;
    outStream.writeByte((byte) flags);
    if (!isV) {
      VarNum.writeUnsigned(edgeIdx, outStream);
      VarNum.writeUnsigned(pointIdx, outStream);
      VarNum.writeUnsigned(Double.doubleToLongBits(ratio), outStream);
    }
    VarNum.writeUnsigned(id, outStream);
    outStream.writeInt(Float.floatToIntBits(lat));
    outStream.writeInt(Float.floatToIntBits(lon));
  }

  @Override
  public OverlayNode readFromStream(InStream inStream) {
    // Fields are read in the order writeToStream wrote them. A vertex record carries no pointIdx
    // or ratio, so those fields keep their previous values.
    int flags = inStream.readByte();
    boolean isP = (flags & 0x80) != 0;
    boolean isV = (flags & 0x40) != 0;
    isPoint = isP;
    edgeIdx = -1;
    if (! isV) {
      edgeIdx = (int) VarNum.readUnsigned(inStream);
      pointIdx = (int) VarNum.readUnsigned(inStream);
      ratio = Double.longBitsToDouble(VarNum.readUnsigned(inStream));
    }
    id = (int) VarNum.readUnsigned(inStream);
    lat = Float.intBitsToFloat(inStream.readInt());
    lon = Float.intBitsToFloat(inStream.readInt());
    return this;
  }

}
