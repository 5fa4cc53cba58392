/*
 * Buckets vertex ids into a grid of square lat/lon cells, so that a search near a segment only
 * tests vertices in nearby cells. build must run first, because it fixes the cell size, the padded
 * bounding box and the grid size that every cell-id method uses. A cell id is y * nX + x, counted
 * row by row from the south-west corner, and getCell returns the vertices stored under it.
 */
package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * A simple raster of square cells holding the ids of the vertices inside them.
 */
public class HullRaster {

	private Log log;

	private int nY;
	private int nX;

	private float[] lats; 
	private float[] lons;
	/**
	 * Largest vertex id passed to build so far; it starts at 0 and is only ever raised.
	 */
	private int maxVertexId;

	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;

	private double cellSize;
	private double cellSizeHalf;
	

	// raster[y][x], each cell holds the vertex ids inside it
	private int[][][] raster;
	public HullRaster(Graph graph, Log log) {
		super();

		this.lats = graph.getLats();
		this.lons = graph.getLons();

		this.log = null == log ? Log.empty() : log;
	}

	public int getMaxVertexId() {
		return this.maxVertexId;
	}

	/**
	 * @param cellId
	 * @return A Vertex-id array or null if cellId is invalid
	 */
	public int[] getCell(int cellId) {
		int y = cellId / nX;
		int x = cellId % nX;
		// The modulo keeps x below nX, so only a row past the grid is rejected here; a cell inside
		// the grid that holds no vertices also returns null.
		if (y >= nY || x >= nX) {return null;}
		int[] cell = raster[y][x];
		return cell;
	}

	public LatLon getAnchor(int cellId) {
		int y = cellId / nX;
		int x = cellId % nX;
		double lat = y * cellSize + minLat;
		double lon = x * cellSize + minLon;
		return new LatLon(lat, lon);
	}

	public LatLons toRect(int cellId) {
		LatLon a = getAnchor(cellId);
		LatLon b = new LatLon(a.getLat() + cellSize, a.getLon() + cellSize);

		// The cell's south-west anchor is the first corner. The ring has five corners, going east,
		// north, then west, and it is closed by ending on the anchor again.
		return new LatLons()
			.append(a.getLat(), a.getLon())
			.append(a.getLat(), b.getLon())
			.append(b.getLat(), b.getLon())
			.append(b.getLat(), a.getLon())
			.append(a.getLat(), a.getLon());
	}

	public LatLons toPoints(int cellId) {
		LatLons points = new LatLons();
		int[] ids = getCell(cellId);
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				points.append(lats[ids[i]], this.lons[ids[i]]);
			}
		}
		return points;
	}

	public int cellIdOf(double lat, double lon) {
		// The cast truncates, so with minLat 50.0 and cellSize 0.01 a lat of 50.034 lands in row
		// 3.
		int y = (int) ((lat - minLat) / cellSize);
		int x = (int) ((lon - minLon) / cellSize);
		if (y >= nY || x >= nX) {return -1;}

		int id = y * nX + x;
		return id;
	}
	
	public int[] getCells(int sourceId, int targetId, float depth) {
		return rasterLine(sourceId, targetId, depth);
	}

	public int[] getCells(LatLon c1, LatLon c2, float depth) {
		return rasterLine(c1.getLat(), c1.getLon(), c2.getLat(), c2.getLon(), depth);
	}

	public int[] rasterLine(int sourceId, int targetId, float depth) {
		return rasterLine(lats[sourceId], lons[sourceId], lats[targetId], lons[targetId], depth);
	}

	/**  
	 * Returns all cells hit by the line y1/x1 to y2/x2 with the given depth in the search area.
	 */
	public int[] rasterLine(double y1, double x1, double y2, double x2, float depth) {
		int[] cellIds = new int[1024];
		int nCellIds = 0;

		double wh = cellSize;
		double vx = x2 - x1;
		double dxAbs = Math.abs(vx);
		double vy = y2 - y1;
		double dyAbs = Math.abs(vy);

		int n = 0;
		if (dxAbs > dyAbs) {
			// Each step moves exactly one cell along the longer axis and a matching amount along
			// the shorter one. The two extra steps reach the partial cells at both ends.
			n = (int) (dxAbs / wh) + 2;
			vy *= (wh / dxAbs);
			vx = wh * Math.signum(vx);
		} else {
			n = (int) (dyAbs / wh) + 2;
			vx *= (wh / dyAbs);
			vy = wh * Math.signum(vy);
		}

		// Example: depth 0.02 with cellSize 0.01 gives d = 4, so j runs from -1 to 3, which makes
		// five lines.
		int d = (int) ((depth / cellSize) + 2); // number of parallel lines forming the strip
		for (int j = -1; j < d; j++) {
			// (-vy, vx) is the step turned a quarter turn counterclockwise, so the strip grows to
			// the left of the line, plus one line to the right at j = -1. Cells crossed by several
			// lines appear more than once in the result.
			double x = x1 + (j * -vy);
			double y = y1 + (j * vx);
			for (int i = 0; i < n; i++) {
				int cellId = cellIdOf(y, x);
				if (cellId >= 0) {
					if (cellIds.length == nCellIds) {
						cellIds = Arrays.copyOf(cellIds, nCellIds * 2);
					}
					cellIds[nCellIds++] = cellId;
				}
				x += vx;
				y += vy;
			}
		}

		return Arrays.copyOf(cellIds, nCellIds);
	}

	public void build(int[] vids, float gridSize) {
		cellSize = Utils.roundE5(gridSize);
		cellSizeHalf = cellSize / 2;

		//calculate the bounding box, extended by half a cell on each side

		log.progress("Calculating BoundingBox");
		minLat = 90;
		minLon = 180;
		maxLat = -90;
		maxLon = -180;
		for (int i = 0; i < vids.length; i++) {
			int vid = vids[i];
			if (vid > maxVertexId) {maxVertexId = vid;}
			double lat = Utils.roundE5(lats[vid]);
			double lon = Utils.roundE5(lons[vid]);
			if (lat < minLat) {minLat = lat;}
			if (lon < minLon) {minLon = lon;}
			if (lat > maxLat) {maxLat = lat;}
			if (lon > maxLon) {maxLon = lon;}
		}

		// Padding by half a cell keeps vertices off the outer edges. The +1 in nY and nX adds a
		// row and a column for the remainder cut off by truncation.
		minLat -= cellSizeHalf;
		minLon -= cellSizeHalf;
		maxLat += cellSizeHalf;
		maxLon += cellSizeHalf;
			
		log.progress("Creating raster with cells of size " + cellSize);
		double h = maxLat - minLat;
		double w = maxLon - minLon;
		nY = (int) ((h / cellSize) + 1);
		nX = (int) ((w / cellSize) + 1);
		raster = new int[nY][][];
		for (int y = 0; y < nY; y++) {
			raster[y] = new int[nX][];
		}

		log.progress("Rastering vertices");
		for (int i = 0, vid, y, x; i < vids.length; i++) {
			vid = vids[i];

			double lat = lats[vid] - minLat;
			double lon = lons[vid] - minLon;
			
			y = (int) (lat / cellSize);
			x = (int) (lon / cellSize);

			int[] cell = raster[y][x];
			if (null == cell)  {
				// cell[0] = current index
				cell = new int[8]; 
				raster[y][x] = cell;
			}
			
			cell[0]++;
			if (cell.length == cell[0]) {
				cell = Arrays.copyOf(cell, cell.length * 2);
				raster[y][x] = cell;
			}
			cell[cell[0]] = vid;
		}

		log.progress("Compressing to standard arrays");
		for (int y = 0; y < nY; y++) {
			for (int x = 0; x < nX; x++) {
				int[] cell = raster[y][x];
				if (cell != null) {
					// Drops the counter slot and the unused tail, so each non-empty cell holds
					// exactly its vertex ids; empty cells stay null.
					cell = Arrays.copyOfRange(cell, 1, cell[0] + 1);
					raster[y][x] = cell;
				}
			}
		}
	}

}
