package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * Builds a convex hull around a set of vertices using the Graham scan.
 */
public class ConvexHull {

	private Log log;

	private float[] lats; 
	private float[] lons;

	/**
	 * @param graph The Graph.
	 * @param log The Logger.
	 */
	public ConvexHull(Graph graph, Log log) {
		lats = graph.getLats();
		lons = graph.getLons();

		this.log = null == log ? Log.empty() : log;
	}
	
	/**
	 * @param vids The vertex-Identifiers to build the hull from.
	 * @return A Vertex-Id array containing the hull.
	 */
	public int[] build(int[] vids) {
		return buildConvexHull(vids);
	}

	private int[] buildConvexHull(int[] vids) {
		// Works on a copy, so the caller's array is not reordered.
		int[] hull = Arrays.copyOf(vids, vids.length);
		int n = hull.length;
		log.note("Building convex hull of " + Utils.DF(n) + " vertices");
		
		// First we find the pivot-point p.
		// This vertex with the lowest lat and the highest lon
		// becomes first vertex of the hull.
		int x = 0;
		log.progress("Looking for pivot point");
		for (int i = 1; i < n; i++) {
			// The pivot has the lowest lat, with ties going to the highest lon. This keeps every
			// other angle within 0..pi.
			if (lats[hull[i]] < lats[hull[x]] || (lats[hull[i]] == lats[hull[x]] && lons[hull[i]] > lons[hull[x]])) {
				x = i;
			}
		}
		
		//swap first and pivot point
		int min = hull[x];
		hull[x] = hull[0];
		hull[0] = min;
		final float minLat = lats[min];
		final float minLon = lons[min];
		
		// Now we are looking for the vector from pivot-point to any other point
		// and build the angles of those vectors (radians, see Math.atan2()):
		// East is 0, North is pi/2, West is pi.
		log.progress("Calculating thetas");
		double[] thetas = new double[n];
		for (int i = 1; i < n; i++) {
			double lat = lats[hull[i]];
			double lon = lons[hull[i]];
			thetas[i] = StrictMath.atan2(lat - minLat, lon - minLon);
		}
		
		// Sorting the thetas, we iterate from smallest to largest angle, means we iterate
		// counterclockwise from east over north to west.
		log.progress("Sorting thetas");
		// Starts at index 1 so the pivot stays at index 0.
		quicksortHull(1, n - 1, hull, thetas);
		
		log.progress("Applying Graham Scan");
		
		// The Graham Scan --------------------------------------------------------
		// For each new point we check the orientation of the last two hull points
		// and the new point. As long as it is not a left turn, the last hull point
		// is dropped. Finally the new point is appended to the hull.
		int m = 1;
		for (int i = 2; i < n; i++) {
			while(true) {
				int h1 = hull[m - 1];
				int h2 = hull[m];
				int h3 = hull[i];
				double y1 = lats[h1];
				double x1 = lons[h1];
				double y2 = lats[h2];
				double x2 = lons[h2];
				double y3 = lats[h3];
				double x3 = lons[h3];
				if (!(GeoUtils.ccw(y1, x1, y2, x2, y3, x3) <= 0.0)) {break;} //left turn, keep vertex
				// With m at 1 the pivot can't be popped. Because of the sort, the new point then
				// lies on the same ray as hull[1].
				if (m != 1) {m--; continue;}
				if (StrictMath.hypot(x3 - x1, y3 - y1) > StrictMath.hypot(x2 - x1, y2 - y1)) { //keep the farther one of a line through the pivot
					int h = hull[m];
					hull[m] = hull[i];
					hull[i] = h;
				}
				if (++i >= n) {return Arrays.copyOf(hull, m + 1);} //all on one line through the pivot
			}
			m++;
			// Swapping instead of overwriting keeps every id in the array.
			int h = hull[m];
			hull[m] = hull[i];
			hull[i] = h;
		}
		
		return Arrays.copyOf(hull, m + 1);
	}

	private void quicksortHull(int low, int high, int[] hull, double[] thetas) {
		int i = low;
		int j = high;
		// Hoare partition with the middle element as pivot. hull is swapped alongside thetas so
		// both stay aligned.
		double pt = thetas[low + (high - low) / 2];
		while(i <= j) {
			while (thetas[i] < pt) {i++;}
			while (thetas[j] > pt) {j--;}
			if (i <= j) {
				double t = thetas[i];
				thetas[i] = thetas[j];
				thetas[j] = t;
				
				int h = hull[i];
				hull[i] = hull[j];
				hull[j] = h;
				
				i++;
				j--;
			}
		}
		if (low < j) {quicksortHull(low, j, hull, thetas);}
		if (i < high) {quicksortHull(i, high, hull, thetas);}
	}

}
