/*
 * Computes shortest or fastest routes on a Graph with a Dijkstra search over edges, optionally
 * guided by an A* distance estimate and pruned by per-edge levels from an MlgExtension. traverse
 * runs init, initPqAndWgb, initAStarAndLevels, startWithVertex and traverseInternal in that order,
 * and findPath then calls makePath to read the route back. The search shares the wgbs array with a
 * 1-based binary heap of edges kept in three parallel arrays. Each vertex entry holds its heap
 * slot while queued and its settling edge afterwards. One router serves one search until reset()
 * is called.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.postp.MlgExtensionBuilder;

import java.util.Arrays;
import java.util.Properties;

/**
 * Router implementation using Dijkstra as base algorithm.
 * Supports A-Star and locality diminishing by using the 
 * edge level byte array of the MlgExtension.
 */
public class MlgRouter implements MultiPathRouter {

	private Log log = new Log();
	
    private static final int PQ_INITIAL_CAPACITY = 10000;
	
	// Priority-Queue
	private int pqSize;
	private int pqCapacity;
	private int[] pqEdgeIdxs;
	/**
	 * Cost accumulated along the path to the edge's target, in km or hours.
	 */
	private double[] pqCostsR;
	/**
	 * Heap key: the path cost plus the A* estimate; heap order uses only this array.
	 */
	private double[] pqCostsH;
	
	// per vertex: 0 = not reached, > 0 = position in the priority queue,
	// < 0 = settled (reaching edgeIdx with sign bit set)
	private int[] wgbs;
	
	/**
	 * Entry last taken from the heap root by pqRemove, read by traverseInternal.
	 */
	private int pqrEdgeIdx;
	private double pqrCostR;
	
	private Graph graph;
	private float[] edgeCosts;
	
	private float[] lats;
	private float[] lons;

	private float targetLat;
	private float targetLon;
	
	private double heuristicFactor = 0D;
	
	private byte[] edgeLevels;
	private double sourceLat;
	private double sourceLon;
	private double level1CellSize;
	private double localityFactor = 0D;
	
	private boolean findShortestPath;
	private boolean ignoreRestrictions;
	private boolean ignoreOneWays;
	
	private double maxCost;
	
	/**
	 * Set by init and cleared only by reset, so a second traverse without reset throws.
	 */
	private boolean dirty;
	
	@Override
	public void reset() {
		// Clearing dirty lets init accept a new search; the next traverse rebuilds the dropped
		// arrays.
		dirty = false;
		pqEdgeIdxs = null;
		pqCostsR = null;
		pqCostsH = null;
		wgbs = null;
		edgeLevels = null;
	}
	
	@Override
	public void setLog(Log log) {
		this.log = log;
	}
	
	private void initPqAndWgb() {
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;		
		pqEdgeIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];
		
		// edgeEntries has one start index per vertex, so its length is the vertex count including
		// the unused id 0.
		int nVertices = graph.getEdgeEntries().length;
		wgbs = new int[nVertices];
		// Vertex 0 is marked settled so it is never queued; isVisited likewise treats ids from 1
		// upward as valid.
		wgbs[0] = -1;
	}	
	
	@Override
	public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		init(graph, maxCost, params);
		initPqAndWgb();
		initAStarAndLevels(sourceId, targetId);
		startWithVertex(sourceId);
		traverseInternal(targetId);
	}
	
	@Override
	public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}
	
	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(graph, sourceId, targetId, maxCost, params);
		// Only settled vertices count, so a target that is unreachable or cut off by maxCost
		// yields null.
		if (!isVisited(targetId)) {
			return null;
		}
		return makePath(targetId);
	}
	
	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}
	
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
		
		// Boolean.valueOf yields true only for "true" in any case; any other value counts as
		// false, while an unparsable number makes parseDouble throw.
		findShortestPath  = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
		localityFactor = Double.parseDouble(params.getProperty("localityFactor", "0"));
		
		if (findShortestPath) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			edgeCosts = this.graph.getEdgeCostsH();
			// costs are hours, so scale the distance based heuristic by 110 km/h
			heuristicFactor = heuristicFactor / 110D;
		}
	}
	
	private void initAStarAndLevels(int sourceId, int targetId) {
		if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
			throw new IllegalStateException("Graph does not support LatLon");
		}
		
        // Each enabled option sets its bit, and the combined id selects the extension variant
        // built for these options.
        byte extensionId = 0b00000000;
        
        if (findShortestPath) {
        	extensionId |= MlgExtensionBuilder.ID_MASK_FIND_SHORTEST;
        }
        if (ignoreOneWays) {
        	extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_ONEWAYS;
        }
        if (ignoreRestrictions) {
        	extensionId |= MlgExtensionBuilder.ID_MASK_IGNORE_RESTRICTIONS;
        }
        
        String idc = "#" + extensionId + "(" + MlgExtensionBuilder.EXTENSION_CLAZZ + ")";
        MlgExtension mlx = (MlgExtension) graph.getExtension(extensionId, MlgExtensionBuilder.EXTENSION_CLAZZ);
        
        if (null == mlx) {
        	log.warn("Graph does not support Extension " + idc);
        	// A zero-filled array puts every edge on level 0.
        	edgeLevels = new byte[graph.getEdgeIds().length];
        } else {
        	edgeLevels = mlx.getBytes();
        	// Cell size of the finest level: a max cell of 8.0 with 4 levels gives 8 / 2^3 = 1.0.
        	level1CellSize = mlx.getMaxCellSize() / Math.pow(2D, mlx.getNumberOfLevels()-1);
        	log.info("MultiLevelExtension " + idc + " loaded");
        	log.debug(mlx.toString());
        }
        
        lats = graph.getLats();
        lons = graph.getLons();
        
        sourceLat = lats[sourceId];
        sourceLon = lons[sourceId];
        
        targetLat = lats[targetId];
        targetLon = lons[targetId];
	}
	
	private void startWithVertex(int fromSourceId) {
    	final int[] edgeEntries = graph.getEdgeEntries();
    	final int[] edgeSourceIds = graph.getEdgeSourceIds();
    	final int[] edgeTargetIds = graph.getEdgeTargetIds();
    	final int[] edgeIds = graph.getEdgeIds();
    	
    	// -1 marks the source as settled with no incoming edge; makePath stops there because -1 &
    	// 0x7fffffff is Integer.MAX_VALUE.
    	wgbs[fromSourceId] = -1;
    	
    	// Outgoing edges of a vertex are stored contiguously from edgeEntries[v], and the scan
    	// ends at the first edge with another source. These first edges skip the level and turn
    	// checks.
    	for (int edgeIdx = edgeEntries[fromSourceId]; edgeSourceIds[edgeIdx] == fromSourceId; edgeIdx++) {
    		int targetId = edgeTargetIds[edgeIdx];
    		if (wgbs[targetId] >= 0) {
            	// An edge id that is negative with its lowest bit clear is treated as driven
            	// against its direction.
            	boolean isWrongWay = (edgeIds[edgeIdx] & 0b10000000000000000000000000000001) == 0b10000000000000000000000000000000;
    			if (!isWrongWay || ignoreOneWays) {
    				double cost = edgeCosts[edgeIdx];
    				// Edges whose cost reaches maxCost are never queued, which bounds the search.
    				if (cost < maxCost) {
    					pqInsertOrUpdate(edgeIdx, cost, targetId);
    				}
    			}
    		}
    	}
	}
	
	private void traverseInternal(int toTargetId) {
    	final int[] edgeEntries = graph.getEdgeEntries();
    	final int[] edgeSourceIds = graph.getEdgeSourceIds();
    	final int[] edgeTargetIds = graph.getEdgeTargetIds();
    	final int[] edgeIds = graph.getEdgeIds();
    	final byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();
		
		while (pqSize > 0) {
			pqRemove();
			int targetId = edgeTargetIds[pqrEdgeIdx];
			// Must follow pqRemove, whose swap last wrote this vertex's heap slot; the sign bit
			// now marks it settled and keeps the reaching edge for makePath.
			wgbs[targetId] = pqrEdgeIdx | 0x80000000;
			if (targetId == toTargetId) {
				return;
			}

			final int fromLevel;
			// Edges are expanded only if their level is at least the smaller of the locality level
			// here and the arriving edge's level, so far from both ends only higher-level edges
			// remain.
			final int maxLevel = localityLevel(targetId);
			
			int level = edgeLevels[pqrEdgeIdx];
			if (maxLevel < level) {
				fromLevel = maxLevel;
			} else {
				fromLevel = level;
			}
			
			final int sourceId = targetId;
			int edgeIdx = edgeEntries[sourceId];
			// Bit i of the arriving edge's no-turn bits forbids the i-th outgoing edge of this
			// vertex; noTurnBit shifts in step with edgeIdx.
			final int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			int noTurnBit = 1;
			
	        do {
	        	targetId = edgeTargetIds[edgeIdx];
	        	
	        	int toLevel = edgeLevels[edgeIdx];
	        	
	        	// wgbs >= 0 excludes settled vertices, including the source and vertex 0.
	        	if (toLevel >= fromLevel && wgbs[targetId] >= 0) {
	        		boolean mayTurn = true;
	        		
	        		if (noTurnBits != 0 && !ignoreRestrictions) {
	        			mayTurn &= ((noTurnBits & noTurnBit) == 0);
	        		}
	        		if (!ignoreOneWays) {
	        			mayTurn &= ((edgeIds[edgeIdx] & 0b10000000000000000000000000000001) != 0b10000000000000000000000000000000);
	        		}
					if (mayTurn) {    					
						// Adds to the real cost of the settled entry, not to its heuristic key.
						double cost = pqrCostR + edgeCosts[edgeIdx];
						if (cost < maxCost) {
							pqInsertOrUpdate(edgeIdx, cost, targetId);
    					}
    				}
    			}
    			edgeIdx++;
    			noTurnBit<<=1;
            } while (sourceId == edgeSourceIds[edgeIdx]);
		}
	}
	
	private int localityLevel(int vertexId) {
		double lat = lats[vertexId];
		double lon = lons[vertexId];
		
		// Distances are Manhattan sums of degree differences to the source and to the target, and
		// the smaller one decides.
		double deltaLatSource = sourceLat - lat;
		double deltaLonSource = sourceLon - lon;
		double deltaLatTarget = targetLat - lat;
		double deltaLonTarget = targetLon - lon;
		
		// abs
		double deltaLatSourceAbs = (deltaLatSource <= 0D) ? 0D - deltaLatSource : deltaLatSource;
		double deltaLonSourceAbs = (deltaLonSource <= 0D) ? 0D - deltaLonSource : deltaLonSource;
		double deltaLatTargetAbs = (deltaLatTarget <= 0D) ? 0D - deltaLatTarget : deltaLatTarget;
		double deltaLonTargetAbs = (deltaLonTarget <= 0D) ? 0D - deltaLonTarget : deltaLonTarget;

		double distSource = deltaLatSourceAbs + deltaLonSourceAbs;
		double distTarget = deltaLatTargetAbs + deltaLonTargetAbs;
		
		double dist = (distSource < distTarget) ? distSource : distTarget;
		
		if (localityFactor != 0D) {
			dist = dist * localityFactor;
		}
		
		long EXP_BIT_MASK = 0x7FF0000000000000L;
		int EXP_BIAS = 1023;
		int SIGNIFICAND_WIDTH_MINUS_ONE = Double.SIZE - 12; // 52 bits
		
		// 1 + floor(log2(dist / level1CellSize)), read from the exponent bits
		long rawBits = Double.doubleToRawLongBits(dist / level1CellSize);
		// For a normal positive double, the exponent bits minus 1023 equal floor(log2(x)): x = 5
		// gives 2 and level 3, x = 1 gives level 1, x = 0.5 gives level 0. A distance of 0 gives
		// -1022.
		int level = 1 + (int)(((rawBits & EXP_BIT_MASK) >> SIGNIFICAND_WIDTH_MINUS_ONE) - EXP_BIAS);
		
		return level;
	}

	@Override
	public final int[] makePath(int toTargetId) {
    	if (!isVisited(toTargetId)) {
    		return null;
    	}
    	
    	final int[] edgeSourceIds = graph.getEdgeSourceIds();
    	
		final int INITIAL_CAPACITY = 1000;
    	
		int[] pathIds = new int[INITIAL_CAPACITY];
		
		int n = 0;
		int targetId = toTargetId;
		int edgeIdx;		
		
		while (true) {
			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}			
			
			// Clearing the sign bit recovers the edge that settled this vertex.
			edgeIdx = wgbs[targetId] & 0x7fffffff;
			
			if (edgeIdx == Integer.MAX_VALUE) {
				break; // we've reached the source ;-)
			}
			
			int sourceId = edgeSourceIds[edgeIdx];
			// Edges are collected from target back to source and reversed below, so [e3, e2, e1]
			// becomes [e1, e2, e3].
			pathIds[n++] = edgeIdx;
			targetId = sourceId;
		}		
		
		pathIds = Arrays.copyOf(pathIds, n);
		
		int j = n - 1;
		for (int i=0; i<j; i++, j--) {
			int z = pathIds[i];
			pathIds[i] = pathIds[j];
			pathIds[j] = z;
		}
		
		return pathIds;
	}

	@Override
	public final int[] getVisited() {
		final int len = wgbs.length;
		int [] buffer = new int[len/2];
		int n = 0;
		
		// Starts at 1 so vertex 0 is left out; the source is included.
		for (int vertexId = 1; vertexId < len; vertexId++) {
			int edgeIdx = wgbs[vertexId];
			if (edgeIdx < 0) {
				// Growing whenever the buffer is shorter than vertexId keeps room, since n is
				// always below vertexId.
				if (buffer.length < vertexId) {
					buffer = Arrays.copyOf(buffer, (int)(buffer.length * 1.5D) + 1);
				}
				buffer[n++] = vertexId;
			}
		}
		
		return Arrays.copyOf(buffer, n);
	}
	
	@Override
	public final boolean isVisited(int vertexId) {
		if (vertexId < 1 || vertexId > wgbs.length - 1) {
			return false;
		}
		return (wgbs[vertexId] < 0);
	}
	
	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}
	
    private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
    	int pqPos = wgbs[targetId];
    	
    	if (0 == pqPos) {
    		// The estimate is computed once, when a vertex is first queued; an update below keeps
    		// it by subtracting the old real cost from the old key.
    		double h = 0D;
    		if (heuristicFactor != 0D) {
        		h = GeoUtils.calcDistanceEuklidCoarse(lats[targetId], lons[targetId], targetLat, targetLon);
        		h *= heuristicFactor;
    		}
    		
    		// Slot 0 is unused; growing once pqSize reaches capacity keeps index pqSize in range.
    		pqPos = ++pqSize;
        	if (pqSize >= pqCapacity) {
        		pqGrow();
        	}
 		
    		pqEdgeIdxs[pqPos] = edgeIdx;
    		pqCostsR[pqPos] = costR;
    		pqCostsH[pqPos] = costR + h;
    		wgbs[targetId] = pqPos;
    	} else {
    		// Only a strictly cheaper cost replaces a queued entry.
    		if (!(pqCostsR[pqPos] > costR)) {
    			return;
    		}
    		
    		double costH = pqCostsH[pqPos] - pqCostsR[pqPos]; // = h
    		pqEdgeIdxs[pqPos] = edgeIdx;
    		pqCostsR[pqPos] = costR;
    		pqCostsH[pqPos] = costR + costH;
    	}
    	
    	// Keys only shrink here, so sifting up alone restores the heap.
    	pqUpheap(pqPos);
    }
    
    /**
     * Always removes pq[1].
     */
    private void pqRemove() {
    	pqrEdgeIdx = pqEdgeIdxs[1];
    	pqrCostR   = pqCostsR  [1];
    	
    	// The last entry moves to the root and sinks back down. The removed entry's vertex keeps
    	// its old slot number until traverseInternal marks it settled.
    	pqSwap(1, pqSize);
    	pqSize--;
    	pqDownheap(1);
    }
    
    private void pqSwap(int pos1, int pos2) {
    	final int[] edgeTargetIds = graph.getEdgeTargetIds();
    	
    	int   edgeIdx1 = pqEdgeIdxs[pos1];
    	double  costR1 = pqCostsR  [pos1];
    	double  costH1 = pqCostsH  [pos1];
    	
    	int   edgeIdx2 = pqEdgeIdxs[pos2];
    	double  costR2 = pqCostsR  [pos2];
    	double  costH2 = pqCostsH  [pos2];
    
    	pqEdgeIdxs[pos1] = edgeIdx2;
    	pqCostsR  [pos1] = costR2;
    	pqCostsH  [pos1] = costH2;
    	
    	pqEdgeIdxs[pos2] = edgeIdx1;
    	pqCostsR  [pos2] = costR1;
    	pqCostsH  [pos2] = costH1;
    	
    	int targetId1 = edgeTargetIds[edgeIdx1];
    	int targetId2 = edgeTargetIds[edgeIdx2];
    	
    	// Keeps each queued vertex's wgbs entry pointing at its current heap slot.
    	wgbs[targetId1] = pos2;
    	wgbs[targetId2] = pos1;
	}
    
    private void pqUpheap(int pos) { 
    	while (pos != 1) {
    		int parentPos = pos >> 1;
    		// Equal keys still swap upward; only a strictly smaller parent stops the climb.
    		if (pqCostsH[parentPos] < pqCostsH[pos]) {
    			break; // Da richtig sortiert
    		} else {
    			pqSwap(pos, parentPos);
    			pos = parentPos;
    		}
    	}
    }
    
    private void pqDownheap(int pos) { 
    	int childPos = pos << 1;
	   	while (childPos <= pqSize) {
    		int childRightPos = childPos + 1;
    		if (childRightPos <= pqSize) {
    			// Picks the smaller child so the parent ends up no larger than either.
    			if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
    				childPos = childRightPos;
    			}
			}
    		
    		if (pqCostsH[pos] < pqCostsH[childPos]) {
    			break; // da richtig sortiert
    		}

    		pqSwap(pos, childPos);
    		pos = childPos;
    		childPos = pos << 1;
    	}
    }    
}
