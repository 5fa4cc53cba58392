package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.VarBooleanArray;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Builds a concave hull by starting with the convex hull and repeatedly
 * splitting the longest segments at the closest inner vertex, using a raster
 * of the vertices to find candidates.
 */
public class ConcaveHull {

	private Log log;

	private float[] lats; 
	private float[] lons;

	private ConvexHull convexHull;
	private HullRaster hullRaster;
	private PriorityQueue<HullSegment> pq;
	private VarBooleanArray vidSet;
	
	private float alpha;

	/**
	 * @param graph The Graph.
	 * @param log The Logger.
	 */
	public ConcaveHull(Graph graph, Log log) {
		this.convexHull = new ConvexHull(graph, log);
		this.hullRaster = new HullRaster(graph, log);
		this.pq = new PriorityQueue<HullSegment>();
		this.lats = graph.getLats();
		this.lons = graph.getLons();
		this.log = null == log ? Log.empty() : log;
	}


	public HullRaster getHullRaster() {
		return hullRaster;
	}

	/**
	 * @param vids The vertex-Identifiers to build the hull from.
	 * @param alpha The alpha parameter defining how aggressive the hull building will be.
	 * @return A Vertex-Id array containing the hull.
	 */
	public int[] build(int[] vids, float alpha) {
		return build(vids, alpha, 0);
	}

	/**
	 * @param vids The vertex-Identifiers to build the hull from.
	 * @param alpha The alpha parameter defining how aggressive the hull building will be.
	 * @param maxSteps Limits the number of building iterations.
	 * @return A Vertex-Id array containing the hull.
	 */
	public int[] build(int[] vids, float alpha, int maxSteps) {
		// maxSteps <= 0 means no limit.
		if (maxSteps <= 0) {maxSteps = Integer.MAX_VALUE;}
		pq.clear(); //drop what a build stopped by maxSteps left over

		//TODO: Implement as parameter or auto-detect ?
		final float gridSize = 0.01f; // roughly 1km

		log.note("Building concave hull of " + Utils.DF(vids.length) + " vertices");
		log.debug("with alpha " + alpha + " and gridSize " + gridSize);
		long ts = System.currentTimeMillis();
		
		log.progress("Building initial hull");
		int[] convexHull = this.convexHull.build(vids);
		
		// With alpha 0 the raster is not built and the convex hull is returned unchanged.
		if (0 == alpha) {return convexHull;} //for alpha 0 there is nothing to do anymore

		log.progress("Building grid");
		hullRaster.build(vids, gridSize);

		//We use an VarBooleanArray as an efficient vid lookup table
		this.vidSet = new VarBooleanArray(hullRaster.getMaxVertexId() + 1);

		this.alpha = alpha;
		
		//setting up initial Segments forming a ring around the convexHull anchors
		log.progress("Building initial convex ring of segments");
		HullSegment hs = null;
		for (int i = 0, vid; i < convexHull.length; i++) { 
			vid = convexHull[i];
			vidSet.set(vid, true);
			// hs ends up as the node of the last convex hull vertex, so the output starts there.
			hs = null == hs ? new HullSegment(vid) : hs.insertNext(vid);
		}
		
		//calculate segment Priorities
		log.progress("Calculating initial hull priority");
		if (hs != null) {
			// Each node's segment runs to its successor's vertex, and the last one closes the ring
			// back to the first.
			for (HullSegment h : hs) {
				int vs = h.getVertexId();
				int vt = h.getNext().getVertexId();
				h.setPriority(calcLength(vs, vt));
				pq.add(h);
			}
		}
		
		log.progress("Building concave hull");
		for (int i = 0; i < maxSteps; i++) {
			if (!processNext()) {break;}
		}

		ts = System.currentTimeMillis() - ts;
		log.note("Concave Hull built in " + Utils.DF(ts / 1000.0) + "s");
		log.progress("Builing Vertex-List of concave hull");

		int[] concaveHull = new int[256];
		int n = 0;
		if (hs != null) {
			for (HullSegment h : hs) {
				if (concaveHull.length == n) {
					concaveHull = Arrays.copyOf(concaveHull, n * 2);
				}
				concaveHull[n++] = h.getVertexId();
			}
		}
		// The ring is returned open, so the first vertex is not repeated at the end.
		return Arrays.copyOf(concaveHull, n);
	}


	/**
	 * Returns the longest pending segment without removing it, or null when none is pending.
	 */
	public HullSegment peekNext() {
		if (pq.isEmpty()) {return null;}
		return pq.peek();
	}

	/**
	 * Takes the longest pending segment. A segment that is dropped here and not re-queued is
	 * final. Returning true keeps the build loop running until the queue is empty.
	 */
	private boolean processNext() {
		if (pq.isEmpty()) {return false;}
		HullSegment h = pq.remove();
		// Priority is the segment length in degrees, so alpha is a length threshold in the same
		// units.
		if (h.getPriority() < alpha) {return true;}

		// A result of 0 means no candidate was found, and the segment stays as it is.
		int v = findClosestVertexId(h);
		if (v <= 0) {
			return true;
		}
		// If either new edge would cross the ring, the segment is dropped for good.
		if (probeHullIntersection(h, v)) {
			return true;
		}
		// Marking v as an anchor keeps it from being picked for another segment.
		vidSet.set(v, true);
		int v1 = h.getVertexId();
		// Read v2 before insertNext, because afterwards h.getNext() is the new vertex.
		int v2 = h.getNext().getVertexId();
		// The priority must be set before re-adding, because PriorityQueue orders elements only
		// when they are inserted.
		h.setPriority(calcLength(v1, v));
		pq.add(h);
		
		h = h.insertNext(v);
		h.setPriority(calcLength(v, v2));
		pq.add(h);

		return true; 
	}

	private int findClosestVertexId(HullSegment hs) {
		int sourceId = hs.getVertexId();
		int targetId = hs.getNext().getVertexId();

		double y1 = lats[sourceId];
		double x1 = lons[sourceId];
		double y2 = lats[targetId];
		double x2 = lons[targetId];

		// Example: a segment of length 0.05 gives a maxDepth of 0.15, so the depths tried are
		// 0.01, 0.02, 0.04 and 0.08.
		float maxDepth = hs.getPriority() * 3;
		int closestVid = 0;
		double minDist = Integer.MAX_VALUE;

		// Iterating the Search with a doubling search depth until a vertex is found,
		// capping the depth to 3 times the priority (length) of that segment.
		for (float depth = 0.01f; 0 == closestVid && depth < maxDepth; depth *= 2) {
			int[] searchAreaCells = hullRaster.rasterLine(y1, x1, y2, x2, depth);

			for (int i0 = 0; i0 < searchAreaCells.length; i0++) {
				int cellId = searchAreaCells[i0];
				int[] vids = hullRaster.getCell(cellId);
				if (null == vids) {continue;}

				for (int j = 0, vid; j < vids.length; j++) {
					vid = vids[j];
					if (vidSet.get(vid)) {continue;} //skip if vid is anchor

					double y3 = lats[vid];
					double x3 = lons[vid];
					// the check: is vertex v inside the angle of s1 -> s2 ?
					double ay = y2 - y1; //templine s1 -> s2
					double ax = x2 - x1;
					double by = y3 - y1; //templine s1 -> v
					double bx = x3 - x1;
					double ccw = ax * by - ay * bx; // wary float error here!
					// Only vertices strictly left of s1 -> s2 count. On the counterclockwise ring
					// this is the inner side.
					if (ccw <= 0.0) {continue;}

					double aa = ax * ax + ay * ay;
					double ab = ax * bx + ay * by;
					// e is the position of v's foot point along the segment, for example 0.5 at
					// its midpoint. Coinciding endpoints make e NaN or infinite, and the negated
					// test below rejects that.
					double e = ab / aa; // wary zero division here
					if (!(e >= 0.0 && e <= 1.0)) {continue;}

					double y4 = y1 + ay * e;
					double x4 = x1 + ax * e;
					// Perpendicular distance from v to the segment. It must also be within the
					// current depth.
					double dist = StrictMath.hypot(x3 - x4, y3 - y4);
					if (dist < depth && dist < minDist) {
						minDist = dist;
						closestVid = vid;
					}
				}
			}
		}
		return closestVid;
	}

	private float calcLength(int v1, int v2) {
		double y1 = lats[v1];
		double x1 = lons[v1];
		double y2 = lats[v2];
		double x2 = lons[v2];
		return (float) StrictMath.hypot(x2 - x1, y2 - y1);
	}

	private boolean probeHullIntersection(HullSegment hs, int v) {
		//TODO: Rasterquery, this may become slow with increasing nVertices
		int vs1 = hs.getVertexId();
		int vt1 = hs.getNext().getVertexId();
		
		double ys1 = lats[vs1];
		double xs1 = lons[vs1];
		double yv1 = lats[v];
		double xv1 = lons[v];
		double yt1 = lats[vt1];
		double xt1 = lons[vt1];
		
		// Tests every ring segment, including h and its neighbours. Shared endpoints do not count,
		// because intersects ignores endpoints.
		for (HullSegment h : hs) {
			int vs2 = h.getVertexId();
			int vt2 = h.getNext().getVertexId();
			
			double ys2 = lats[vs2];
			double xs2 = lons[vs2];
			double yt2 = lats[vt2];
			double xt2 = lons[vt2];

			if (intersects(xs1, ys1, xv1, yv1, xs2, ys2, xt2, yt2)) {return true;}

			if (intersects(xv1, yv1, xt1, yt1, xs2, ys2, xt2, yt2)) {return true;}
		}
		return false;
	}
	
	
	/**
	 * Checks whether two line segments cross each other in their inner parts.
	 * @return true if the segments intersect, false otherwise.
	 */
	private static boolean intersects(
		double l1x1, double l1y1, double l1x2, double l1y2,
		double l2x1, double l2y1, double l2x2, double l2y2
	) {
		double denom = (l2y2 - l2y1) * (l1x2 - l1x1) - (l2x2 - l2x1) * (l1y2 - l1y1);
		if (denom == 0) {return false;} //Lines parallel or coincident

		double ua = ((l2x2 - l2x1) * (l1y1 - l2y1) - (l2y2 - l2y1) * (l1x1 - l2x1)) / denom;
		double ub = ((l1x2 - l1x1) * (l1y1 - l2y1) - (l1y2 - l1y1) * (l1x1 - l2x1)) / denom;
		// The strict bounds exclude touching at an endpoint.
		return (0 < ua && ua < 1 && 0 < ub && ub < 1);
	}
}
