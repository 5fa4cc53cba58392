/*
 * Computes least-cost routes from one source vertex to one or several target vertices with an
 * edge-based Dijkstra search, optionally honouring turn restrictions and one-way markers. Each
 * traverse overload leads to init, which fixes the cost array and options. Then startWithVertex
 * seeds a 1-based binary heap of edges, and traverseInternal settles vertices in cost order until
 * every target is reached or the heap empties. The arrays wgbs and bCosts hold the search state
 * that makePath, getVisited, isVisited and getCost read afterwards, and reset must run before the
 * next search.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

public class PoiRouter implements MultiTargetRouter {

  private Log log = new Log();

  /**
   * Used both as the starting heap size and as the fixed step by which pqGrow enlarges it.
   */
  private static final int PQ_INITIAL_CAPACITY = 10000;
  private int pqSize;
  private int pqCapacity;
  /**
   * Heap slots start at position 1, so a wgbs value of 0 can mean not queued; each slot holds the
   * edge by which its target vertex is reached.
   */
  private int[] pqEdgeIdxs;
  private double[] pqCosts;
  private int pqrEdgeIdx;
  private double pqrCost;

  /** vertex id -> priority queue position while open, preceding edge idx with sign bit once settled */
  private int[] wgbs;

  /** vertex id -> settled cost from the source; targets are pre-marked with Float.MIN_VALUE. */
  private float[] bCosts;

  private Graph graph;

  private float[] edgeCosts;
  private boolean findShortestPath;
  private boolean ignoreRestrictions;
  private boolean ignoreOneWays;
  private double maxCost;

  /**
   * Set by init and cleared only by reset, so a second search without reset throws.
   */
  private boolean dirty;

  /* cost of the most recently reached target */
  private double maxRouteCost;

  // ------------------------------------------------------------------------

  @Override
  public void setLog(Log log){
    this.log = log;
  }

  @Override
  public void reset() {
    dirty = false;
    pqEdgeIdxs = null;
    pqCosts = null;
    wgbs = null;
    bCosts = null;
    maxRouteCost = 0f;
  }

  /**
   * Each option defaults to false when absent or when params is null, and the per-vertex arrays
   * get one slot per entry of the edge entry table.
   */
  private void init(Graph graph, float maxCost, Properties params) {

    if (dirty) {
      throw new IllegalStateException("Router already in use. Call reset() first.");
    }
    dirty = true;
    this.maxCost = maxCost;
    this.graph = graph;

    if (null == params) {
      params = new Properties();
    }
    findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
    ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
    ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));

    edgeCosts = this.graph.getEdgeCostsH();
    // Hours are the default cost; findShortestPath switches to kilometres, so maxCost is read in
    // the same unit.
    if (findShortestPath) {
      edgeCosts = this.graph.getEdgeCostsKm();
    }

    pqSize = 0;
    pqCapacity = PQ_INITIAL_CAPACITY;
    pqEdgeIdxs = new int[pqCapacity];
    pqCosts = new double[pqCapacity];

    int nVertices = this.graph.getEdgeEntries().length;
    wgbs = new int[nVertices];
    bCosts = new float[nVertices];

    // Vertex 0 is pre-settled so no edge to it is ever queued, and the scans in getVisited,
    // isVisited and getCost start at 1.
    wgbs[0] = -1; // -> marks 'visited' and 'don't proceed edges to vertex id 0 '
  }

  // ------------------------------------------------------------------------

  @Override
  public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
    traverse(graph, sourceId, targetId, maxCost, params);
    // Gives null when the target was not settled, for example because every route to it costs at
    // least maxCost.
    if (!isVisited(targetId)) {
      return null;
    }
    return makePath(targetId);
  }

  @Override
  public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost,
      Properties params) {
    return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
  }

  @Override
  public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
    traverse(graph, sourceId, new int[] { targetId }, maxCost, params);
  }

  @Override
  public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost,
      Properties params) {
    traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
  }

  @Override
  public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties params) {
    init(graph, maxCost, params);
    startWithVertex(sourceId);
    traverseInternal(targetIds);
  }

  @Override
  public void traverse(OverlayGraph overlayGraph, int sourceId, int[] targetIds, float maxCost,
      Properties params) {
    traverse(overlayGraph.getGraph(), sourceId, targetIds, maxCost, params);
  }

  private void startWithVertex(int sourceId) {

    int[] edgeEntries = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();

    // -1 marks the source settled without an edge; makePath masks it to Integer.MAX_VALUE and
    // stops there.
    wgbs[sourceId] = -1;

    // Outgoing edges of a vertex are stored consecutively from edgeEntries[sourceId], and the loop
    // ends at the first edge with another source. No turn check applies here because no edge
    // arrives at the source.
    for (int edgeIdx = edgeEntries[sourceId]; edgeSourceIds[edgeIdx] == sourceId; ++edgeIdx) {
      int targetId = edgeTargetIds[edgeIdx];
      if (wgbs[targetId] >= 0) {
        // Edges whose id has the sign bit set and the low bit clear are skipped unless
        // ignoreOneWays is set.
        boolean isWrongWay = ((edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE);
        if (isWrongWay && !ignoreOneWays) {
          continue;
        }
        double cost = calcEdgeCost(edgeIdx);
        // A negative cost drops the edge; the bound is strict, so a cost equal to maxCost is
        // dropped too.
        if (cost >= 0 && (cost < maxCost)) {
          pqInsertOrUpdate(edgeIdx, cost, targetId);
        }
      }
    }
  }

  private void traverseInternal(int[] targetIds) {

    // nOpen counts targets not yet settled; settling a pre-marked vertex decrements it.
    int nOpen = targetIds.length;
    for (int i = 0; i < nOpen; ++i) {
      bCosts[targetIds[i]] = Float.MIN_VALUE;
    }

    int[] vertexEdges = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();
    byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

    while (pqSize > 0) {

      // get the next elem 'r' with min /cost/ from the priority queue
      pqRemove();
      int sourceId;
      int targetId = edgeTargetIds[pqrEdgeIdx];

      // check if we've reached one of the targets.
      if (bCosts[targetId] == Float.MIN_VALUE) {
        --nOpen;
        // The heap settles vertices by non-decreasing cost, so the last target reached carries the
        // highest route cost, which getMaxCost reports.
        maxRouteCost = pqrCost;
      }

      // mark 'r' -> targetId as settled and store the preceding r -> sourceId edge
      wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE;
      bCosts[targetId] = (float) pqrCost;

      if (nOpen == 0) {
        return;
      }

      // expand the r -> targetId paths
      sourceId = targetId;

      // The arriving edge's no-turn byte is tested against a one-bit mask that shifts left once
      // per outgoing edge, so bit k governs the k-th outgoing edge in storage order; bits 0b010
      // forbid only the second edge.
      for (int edgeIdx = vertexEdges[sourceId], noTurnBit = 1, noTurnBits = edgeNoTurnBits[pqrEdgeIdx];; ++edgeIdx, noTurnBit <<= 1) {

        targetId = edgeTargetIds[edgeIdx];
        if (wgbs[targetId] >= 0) {

          boolean mayTurn = true;
          if (noTurnBits != 0 && !ignoreRestrictions) {
            mayTurn &= ((noTurnBits & noTurnBit) == 0);
          }

          if (!ignoreOneWays) {
            mayTurn &= ((edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE);
          }

          if (mayTurn) {
            double cost = calcEdgeCost(edgeIdx);
            if (cost >= 0) {
              cost += pqrCost;
              if (cost < maxCost) {
                pqInsertOrUpdate(edgeIdx, cost, targetId);
              }
            }
          }
        }

        // Stops once the following edge belongs to another source vertex.
        if (sourceId != edgeSourceIds[edgeIdx + 1]) {
          break;
        }
      } // for
    } // while
  }

  // ------------------------------------------------------------------------

  @Override
  public int[] makePath(int toTargetId) {

    if (!isVisited(toTargetId)) {
      return null;
    }

    int[] edgeSourceIds = graph.getEdgeSourceIds();

    final int INITIAL_CAPACITY = 1000;
    int[] pathIds = new int[INITIAL_CAPACITY];
    int n = 0;

    // Walks backwards from the target, reading each vertex's arriving edge and moving to that
    // edge's source; source to a via edge 5 and a to b via edge 9 yields 9, 5, reversed below to
    // 5, 9.
    for (int targetId = toTargetId;;) {

      if (pathIds.length == n) {
        pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
      }

      // Masking drops the settled sign bit; the source's -1 becomes Integer.MAX_VALUE and ends the
      // walk.
      int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;
      if (edgeIdx == Integer.MAX_VALUE) {
        break;
      }

      int sourceId = edgeSourceIds[edgeIdx];
      pathIds[n++] = edgeIdx;
      targetId = sourceId;
    }

    // cut unused tail
    pathIds = Arrays.copyOf(pathIds, n);

    // reverse
    for (int i = 0, j = n - 1; i < j; ++i, --j) {
      int z = pathIds[i];
      pathIds[i] = pathIds[j];
      pathIds[j] = z;
    }

    return pathIds;
  }

  @Override
  public int[] getVisited() {

    int len = wgbs.length;
    // Collects every settled vertex id from 1 upward, the source included.
    int[] buffer = new int[len / 2];
    int n = 0;

    for (int vertexId = 1; vertexId < len; ++vertexId) {
      int edgeIdx = wgbs[vertexId];
      if (edgeIdx < 0) {
        // n is below vertexId here, so a buffer at least vertexId long still has room; with 10
        // vertices the buffer starts at 5 and grows to 8 when vertex 6 is settled.
        if (buffer.length < vertexId) {
          buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
        }
        buffer[n++] = vertexId;
      }
    }
    return Arrays.copyOf(buffer, n);
  }

  @Override
  public boolean isVisited(int vertexId) {
    return (vertexId >= 1) && vertexId <= wgbs.length-1 && (wgbs[vertexId] < 0);
  }

  @Override
  public float getCost(int vertexId) {
    // Settled vertices give their route cost, an unsettled target still gives the Float.MIN_VALUE
    // marker, other unsettled vertices give 0, and out-of-range ids give 0.
    return (vertexId >= 1) && vertexId <= wgbs.length-1 ? bCosts[vertexId] : 0.0f;
  }

  @Override
  public float getMaxCost() {
    return (float) maxRouteCost;
  }

  // ------------------------------------------------------------------------
  // internal
  // ------------------------------------------------------------------------

  protected double calcEdgeCost(final int edgeIdx) {
    // Overridable hook returning one edge's cost from the array chosen in init; a negative result
    // makes both search loops skip the edge.
    return edgeCosts[edgeIdx];
  }

  private void pqGrow() {
    pqCapacity += PQ_INITIAL_CAPACITY;
    pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
    pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
    log.debug("Priority queue capacity increased to " + pqCapacity);
  }

  /**
   * A vertex not yet queued gets a new slot at the heap end; a queued one is replaced only when
   * the new cost is strictly lower, then moved toward the root. Callers pass only unsettled
   * vertices.
   */
  private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {
    int pqPos;
    pqPos = wgbs[targetId];
    if (0 == pqPos) {
      pqPos = ++pqSize;
      // Grows before writing, since pqPos equals pqSize and must stay below the array length.
      if (pqSize >= pqCapacity) {
        pqGrow();
      }
      pqEdgeIdxs[pqPos] = edgeIdx;
      pqCosts[pqPos] = cost;
      wgbs[targetId] = pqPos;
    } else {
      if (pqCosts[pqPos] > cost) {
        pqEdgeIdxs[pqPos] = edgeIdx;
        pqCosts[pqPos] = cost;
      } else {
        return;
      }
    }
    pqUpheap(pqPos);
  }

  private void pqRemove() {
    // Takes the root, moves the last entry to the root and restores order downward; with one entry
    // the swap changes nothing.
    pqrEdgeIdx = pqEdgeIdxs[1];
    pqrCost = pqCosts[1];
    pqSwap(1, pqSize);
    --pqSize;
    pqDownheap(1);
  }

  /**
   * Rewrites wgbs for both target vertices so each still points at its own slot after the swap.
   */
  private void pqSwap(int pos1, int pos2) {
    final int[] edgeTargetIds = graph.getEdgeTargetIds();
    int edgeIdx1 = pqEdgeIdxs[pos1];
    double cost1 = pqCosts[pos1];
    int edgeIdx2 = pqEdgeIdxs[pos2];
    double cost2 = pqCosts[pos2];
    pqEdgeIdxs[pos1] = edgeIdx2;
    pqCosts[pos1] = cost2;
    pqEdgeIdxs[pos2] = edgeIdx1;
    pqCosts[pos2] = cost1;
    int targetId1 = edgeTargetIds[edgeIdx1];
    int targetId2 = edgeTargetIds[edgeIdx2];
    wgbs[targetId1] = pos2;
    wgbs[targetId2] = pos1;
  }

  private void pqUpheap(int pos) {

    int parentPos;

    while (pos != 1) {
      parentPos = pos >> 1;
      // Stops only when the parent is strictly cheaper, so an entry with equal cost moves up.
      if (pqCosts[parentPos] < pqCosts[pos]) {
        break;
      }
      pqSwap(pos, parentPos);
      pos = parentPos;
    }

  }

  private void pqDownheap(int pos) {

    int childPos;
    int childRightPos;

    childPos = pos << 1;
    while (childPos <= pqSize) {
      childRightPos = childPos + 1;
      // Picks the cheaper child so the parent ends up no costlier than either child.
      if (childRightPos <= pqSize && pqCosts[childRightPos] < pqCosts[childPos]) {
        childPos = childRightPos;
      }
      if (pqCosts[pos] < pqCosts[childPos]) {
        break;
      }
      pqSwap(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }

  }

}
