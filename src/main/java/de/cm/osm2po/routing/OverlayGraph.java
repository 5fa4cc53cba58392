/*
 * Layers virtual vertices and edges over a Graph so that points inside physical edges can take
 * part in routing. insertNode gives a snapped node the next free virtual id and, for a node on an
 * edge, keeps that edge's nodes sorted by ratio, then rebuilds the chain of overlay edges through
 * them via split and insertEdge. Virtual ids and indexes continue right after the physical ones.
 * getOverlayEdge, getOverlayNode, translatePath and the cost sums tell the two kinds apart by
 * comparing against the two offsets. Outgoing overlay edges are kept per source id in
 * outgoingEdgesMap.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.IntTHashMap;
import de.cm.osm2po.primitives.VarBooleanArray;

import java.util.Arrays;
import java.util.Comparator;

public class OverlayGraph {
  
  private Graph graph;
  
  private int vertexIdOffset; // vertexId numbers below this are physical graph (edgeEntries)
  private int edgeIdxOffset;  // edgeIdx numbers below this belong to physical graph.
  
  private int nOverlayEdges;
  private int nOverlayNodes;
  private OverlayEdge[] overlayEdges;
  private OverlayNode[] overlayNodes;
  
  /**
   * Keyed by physical edge index. Holds the overlay edge leaving that edge's source vertex into
   * its first snapped node, and the reversed copy of the last segment; both are filled in split.
   */
  private IntTHashMap<OverlayEdge> edgeRampMap;
  /**
   * For each physical edge index, every overlay node snapped onto that edge, kept sorted by
   * ascending ratio.
   */
  private IntTHashMap<OverlayNode[]> snappedNodesMap;
  /**
   * For each source id, physical or virtual, all inserted overlay edges starting there, in
   * insertion order.
   */
  private IntTHashMap<OverlayEdge[]> outgoingEdgesMap;
  /**
   * Created lazily. A set bit marks a physical vertex with at least one outgoing overlay edge
   * whose edgeIdx is 0.
   */
  private VarBooleanArray vertexRamp;
  
  public OverlayGraph(Graph graph) {
    if (null == graph)
      throw new IllegalArgumentException("Graph must not be null");
    this.graph = graph;
    vertexIdOffset = graph.getEdgeEntries().length;
    edgeIdxOffset = graph.getEdgeIds().length;
    nOverlayEdges = 0;
    overlayEdges = new OverlayEdge[1024];
    nOverlayNodes = 0;
    overlayNodes = new OverlayNode[1024];
    outgoingEdgesMap = new IntTHashMap<>(1024);
    edgeRampMap = new IntTHashMap<>(1024);
    snappedNodesMap = new IntTHashMap<>(1024);
  }
  
  public Graph getGraph() {
	return graph;
  }
  
  /**
   * With an offset of 1000 and three overlay nodes this gives 1002; with none it gives 999, the
   * highest physical id.
   */
  public int getMaxVertexId() {
    return vertexIdOffset + nOverlayNodes - 1;
  }
  
  public int getMaxEdgeIdx() {
    return edgeIdxOffset + nOverlayEdges - 1;
  }
  
  /**
   * Returns the node already standing for the same place, or null if a new one must be added;
   * vertex nodes never need one.
   */
  private OverlayNode findEqualNode(OverlayNode overlayNode) {
    if (null == overlayNode || overlayNode.isOnVertex())
      return null;
    if (overlayNode.isInserted())
      // is already part of the network
      return overlayNode;
    if (overlayNode.isOnEdge()) {
      // search for existing node in that edge
      int edgeIdx = overlayNode.getEdgeIdx();
      // Matching uses exact double equality of ratio, so two snaps a hair apart on one edge become
      // two nodes.
      OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
      if (null == nds)
        return null;
      // TODO performance! Imagine many nodes per edge.
      for (OverlayNode nd : nds)
        if (nd.getRatio() == overlayNode.getRatio())
          return nd;
    }
    return null;
  }
  
  /**
   * For a vertex node, returns the argument with coordinates filled in from the graph. For a
   * duplicate, returns the stored node; otherwise returns the argument after giving it a virtual
   * id.
   */
  public OverlayNode insertNode(OverlayNode overlayNode) {
    if (null == overlayNode)
      return null;
    if (overlayNode.isOnVertex()) {
       overlayNode.setLat(graph.getLats()[overlayNode.getId()]);
       overlayNode.setLon(graph.getLons()[overlayNode.getId()]);
      return overlayNode;
    }
    OverlayNode nd = findEqualNode(overlayNode);
    if (null == nd) {
      nd = overlayNode;
      // Ids are handed out densely, so getOverlayNode can index overlayNodes by id minus
      // vertexIdOffset.
      int nextId = vertexIdOffset + nOverlayNodes;
      int edgeIdx = nd.getEdgeIdx();
      if (nOverlayNodes == overlayNodes.length)
        overlayNodes = Arrays.copyOf(overlayNodes, overlayNodes.length * 2);
      nd.setId(nextId);
      overlayNodes[nOverlayNodes++] = nd;
      if (nd.isOnEdge()) {
        OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
        if (null == nds) {
          nds = new OverlayNode[] {nd};
        } else {
          int n = nds.length;
          nds = Arrays.copyOf(nds, n + 1);
          nds[n] = nd;
          // Sorting by ratio puts the nodes in source-to-target order, which split relies on when
          // chaining consecutive pairs.
          Arrays.sort(nds, new Comparator<OverlayNode>() {
            @Override
            public int compare(OverlayNode o1, OverlayNode o2) {
              if (o1.getRatio() < o2.getRatio())
                return -1;
              if (o1.getRatio() > o2.getRatio())
                return 1;
              return 0;
            }
          });
        }
        snappedNodesMap.put(edgeIdx, nds);
        if (snappedNodesMap.isRehashNeeded())
          snappedNodesMap.rehash();
        split(nds);
      }
    }
    return nd;
  }
  
  /**
   * Appends the edge under the next virtual index, then adds it to its source's outgoing list by
   * copying that array one element longer.
   */
  public void insertEdge(OverlayEdge overlayEdge) {
    overlayEdge.setIdx(edgeIdxOffset + nOverlayEdges);
    if (nOverlayEdges == overlayEdges.length)
      overlayEdges = Arrays.copyOf(overlayEdges, nOverlayEdges * 2);
    overlayEdges[nOverlayEdges++] = overlayEdge;
    int sourceId = overlayEdge.getSourceId();
    OverlayEdge[] outEdges = outgoingEdgesMap.get(sourceId);
    if (null == outEdges)
      outEdges = new OverlayEdge[] {overlayEdge};
    else {
      int n = outEdges.length;
      outEdges = Arrays.copyOf(outEdges, n + 1);
      outEdges[n] = overlayEdge;
    }
    outgoingEdgesMap.put(sourceId, outEdges);
    if (outgoingEdgesMap.isRehashNeeded())
      outgoingEdgesMap.rehash();
    int edgeIdx = overlayEdge.getEdgeIdx();
    // An edgeIdx of 0 marks an overlay edge that lies on no physical edge. When it leaves a
    // physical vertex, that vertex is flagged so getOutgoingVirtualEdges can return null at once
    // for all unflagged vertices.
    if (0 == edgeIdx && sourceId < vertexIdOffset) {
      if (null == vertexRamp)
        vertexRamp = new VarBooleanArray(vertexIdOffset);
      vertexRamp.set(sourceId, true);
    }
  }
  
  /**
   * Physical and out-of-range indexes both give null; calcPathLength and calcPathTime use this to
   * fall back to the physical cost arrays.
   */
  public OverlayEdge getOverlayEdge(int virtualIdx) {
    int idx = virtualIdx - edgeIdxOffset;
    if (idx >= 0 && idx < nOverlayEdges)
      return overlayEdges[idx];
    return null;
  }
 
  public OverlayNode getOverlayNode(int virtualId) {
    int idx = virtualId - vertexIdOffset;
    if (idx >= 0 && idx < nOverlayNodes)
      return overlayNodes[idx];
    return null;
  }
  
  public OverlayEdge[] getOutgoingOverlayEdges(int sourceId) {
    return outgoingEdgesMap.get(sourceId);
  }
  
  /**
   * Accepts only physical vertex ids. Returns just the overlay edges with edgeIdx 0 leaving that
   * vertex, or null when the vertex is not flagged.
   */
  public OverlayEdge[] getOutgoingVirtualEdges(int sourceVertexId) {
    if (sourceVertexId >= vertexIdOffset)
      throw new IllegalArgumentException("OverlayVertexId not supported");
    if (null == vertexRamp)
      return null;
    if (! vertexRamp.get(sourceVertexId))
      return null;
    OverlayEdge[] oes = outgoingEdgesMap.get(sourceVertexId);
    OverlayEdge[] oesFiltered = new OverlayEdge[oes.length];
    int n = 0;
    for (OverlayEdge oe : oes)
      if (oe.getEdgeIdx() == 0)
        oesFiltered[n++] = oe;
    return Arrays.copyOf(oesFiltered, n);
  }
  
  public OverlayEdge getEdgeRamp(int edgeIdx) {
    return edgeRampMap.get(edgeIdx);
  }

  /**
   * Expects nodes sorted by ratio, all on one physical edge. Builds the chain source vertex, the
   * nodes, target vertex, and inserts an overlay edge for each adjacent pair, plus its reversed
   * copy when copyReversed returns one.
   */
  private void split(OverlayNode[] overlayNodes) {
    int n = overlayNodes.length;
    if (0 == n)
      return;
    int edgeIdx = overlayNodes[0].getEdgeIdx();
    // Two nodes at ratios 0.3 and 0.7 give a chain of four and three forward segments carrying
    // 0.3, 0.4 and 0.3 of the edge's cost.
    n += 2;
    int sourceId = graph.getEdgeSourceIds()[edgeIdx];
    int targetId = graph.getEdgeTargetIds()[edgeIdx];
    OverlayNode[] ndChain = new OverlayNode[n];
    System.arraycopy(overlayNodes, 0, ndChain, 1, n - 2);
    ndChain[0] = new OverlayNode(sourceId);
    ndChain[n-1] = new OverlayNode(targetId);
    for (int i = 1; i < n; i++) {
      OverlayEdge overlayEdge = OverlayNode.createOverlayEdge(graph, ndChain[i-1], ndChain[i]);
      insertEdge(overlayEdge);
      // The first segment starts at the physical source vertex, so it is stored as the entry ramp
      // onto the edge.
      if (1 == i)
        edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
      overlayEdge = overlayEdge.copyReversed(graph);
      if (overlayEdge != null) {
        insertEdge(overlayEdge);
        // For the last pair, the reversed copy starts at the physical target vertex, so it is
        // stored as a ramp under the edgeIdx that copy carries.
        if (n - 1 == i)
          edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
      }
    }
    if (edgeRampMap.isRehashNeeded())
      edgeRampMap.rehash();
  }
  
  public OverlayEdge[] translatePath(int[] path) {
    return translatePath(this, path);
  }
  
  /**
   * Indexes at or above edgeIdxOffset are looked up as overlay edges. The others become new
   * OverlayEdge objects built from the physical arrays, with no geometry.
   */
  public static OverlayEdge[] translatePath(OverlayGraph overlayGraph, int[] path) {
    if (null == path)
      return null;
    int[] sourceIds = overlayGraph.graph.getEdgeSourceIds();
    int[] targetIds = overlayGraph.graph.getEdgeTargetIds();
    float[] costsKm = overlayGraph.graph.getEdgeCostsKm();
    float[] costsH = overlayGraph.graph.getEdgeCostsH();
    OverlayEdge[] overlayEdges = new OverlayEdge[path.length];
    for (int i = 0; i < path.length; i++) {
      int idx = path[i];
      if (idx >= overlayGraph.edgeIdxOffset)
        overlayEdges[i] = overlayGraph.getOverlayEdge(idx);
      else
        overlayEdges[i] = new OverlayEdge(idx, sourceIds[idx], targetIds[idx],
            costsKm[idx], costsH[idx], null);
    }
    return overlayEdges;
  }

  /**
   * Treats every index as physical and does no overlay lookup.
   */
  public static OverlayEdge[] translatePath(Graph graph, int[] path) {
    if (null == path)
      return null;
    int[] sourceIds = graph.getEdgeSourceIds();
    int[] targetIds = graph.getEdgeTargetIds();
    float[] costsKm = graph.getEdgeCostsKm();
    float[] costsH = graph.getEdgeCostsH();
    OverlayEdge[] overlayEdges = new OverlayEdge[path.length];
    for (int i = 0; i < overlayEdges.length; i++) {
      int idx = path[i];
      overlayEdges[i] = new OverlayEdge(idx, sourceIds[idx], targetIds[idx],
          costsKm[idx], costsH[idx], null);
    }
    return overlayEdges;
  }

  /**
   * Adds each overlay edge's own partial length, or the graph's full edge length for a physical
   * index.
   */
  public double calcPathLength(int[] path) {
    float[] kms = graph.getEdgeCostsKm();
    double sum = 0d;
    for (int i = 0; i < path.length; i++) {
      int x = path[i];
      OverlayEdge oe = getOverlayEdge(x);
      sum += null == oe ? kms[x] : oe.getKm();
    }
    return sum;
  }

  public double calcPathTime(int[] path) {
    float[] hs = graph.getEdgeCostsH();
    double sum = 0d;
    for (int i = 0; i < path.length; i++) {
      int x = path[i];
      OverlayEdge oe = getOverlayEdge(x);
      sum += null == oe ? hs[x] : oe.getH();
    }
    return sum;
  }

}
