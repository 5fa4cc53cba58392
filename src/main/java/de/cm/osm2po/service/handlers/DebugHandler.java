/*
 * Serves debug commands for a routing graph and returns their output as an HTTP 200 text response.
 * handle picks a branch by the command string, reads "lat", "lon" or "debugValue" from the request
 * (0 when absent), and mostly writes a GeoJSON feature collection of edges into an in-memory
 * buffer. The helpers snap a point to the graph and collect outgoing edges, nearby edges on one
 * level, or convex and concave hulls over every vertex. A command that matches no branch leaves
 * the response null, so handle returns null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.hull.ConvexHull;
import de.cm.osm2po.hull.HullSegment;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

public class DebugHandler implements ServiceHandler {

	@Override
	public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resc)
			throws Exception {
		
		byte[] response = null;
		
		Log       log = config.getLog();
		
		if ("click".equals(cmd)) {
			
			response = new byte[0]; // empty but non-null response
			
		} else if ("clickCS".equals(cmd)) {
			
			float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0);

			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			debugVertex(baos, graph, lat, lon);
			response = baos.toByteArray();
			
		} else if ("clickAS".equals(cmd)) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0);
			
			debugEdge(baos, graph, log, lat, lon);
			response = baos.toByteArray();
			
		} else if ("clickA".equals(cmd)) {
			
			// The value is truncated to an int and later caps the steps of the concave hull build.
			int maxSteps = (int) ServiceHelpers.parseDoubleProperty(request, "debugValue", 0);
			response = debugExpansion(maxSteps, graph, log);
			
		} else if ("clickC".equals(cmd)) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// The cast to byte wraps values outside -128..127, so a debugValue of 300 selects
			// level 44.
			byte level = (byte) ServiceHelpers.parseDoubleProperty(request, "debugValue", 0);
			
			float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0);

			debugLevel(baos, graph, log, lat, lon, level);
			response = baos.toByteArray();
					
		} else if ("gp".equals(cmd)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// Byte.parseByte throws NumberFormatException for non-numeric or out-of-range text
			// such as "200".
			byte clazz = Byte.parseByte(request.getProperty("clazz", String.valueOf(-128)));
			int[] vids = graph.findVerticesByClazz(clazz);
			
			baos = new ByteArrayOutputStream(65536);
			RoutingResultWriter.writeVerticesAsCsv(baos, graph, vids);
			response = baos.toByteArray();
		}
		
		// A null response means this handler did not recognise the command.
		if (null == response) {
			return null;
		} else {
			return new ServiceResponse(HTTP_200, MIME_TEXT, response);
		}
	}
	
	
	/**
	 * Snaps the point to the graph. On a vertex, its outgoing edges are written. Otherwise the
	 * snapped edge is split at the point into a source-to-point and a point-to-target overlay
	 * edge.
	 */
	private void debugEdge(OutputStream os, Graph graph, Log log, float lat, float lon) throws Exception {
		OverlayNode tp = new OverlayNode(lat, lon);
		// A failed snap becomes a service error instead of an empty result.
		if (!tp.snap(graph, null)) {
			throw new ServiceException(ErrorEnum.ERR_CLOSEST_OVERLAYNODE_NOT_FOUND);
		}
		log.debug(tp.toString());
		
		OverlayEdge[] overlayEdges = new OverlayEdge[0];
		if (tp.isOnVertex()) {
			int[] edgeIdxs = graph.findOutgoingEdges(tp.getId());
			overlayEdges = OverlayGraph.translatePath(graph, edgeIdxs);
		} else {
			int edgeIdx = tp.getEdgeIdx();
			int sourceId = graph.getEdgeSourceIds()[edgeIdx];
			int targetId = graph.getEdgeTargetIds()[edgeIdx];
			OverlayNode ndSource = new OverlayNode(sourceId);
			OverlayNode ndTarget = new OverlayNode(targetId);
			OverlayEdge overlayEdgeIn = OverlayNode.createOverlayEdge(graph, ndSource, tp);
			OverlayEdge overlayEdgeOut = OverlayNode.createOverlayEdge(graph, tp, ndTarget);
			// If either half cannot be built, the empty array stays and an empty collection is
			// written.
			if ((overlayEdgeIn != null) && (overlayEdgeOut != null)) {
				overlayEdges = new OverlayEdge[] { overlayEdgeIn, overlayEdgeOut };
			}			
		}
		RoutingResultWriter.writePathAsFeatureCollection(os, graph, overlayEdges);
	}
	
	
	private void debugVertex(OutputStream os, Graph graph, float lat, float lon) throws Exception {
		int fromVertexIdx = graph.findClosestVertexId(lat, lon);
		// Ids below 1 count as not found, matching debugExpansion, where vertex ids start at 1.
		if (fromVertexIdx < 1) {
			throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
		}
		int[] edges = graph.findOutgoingEdges(fromVertexIdx);
		RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);		
	}
	
	
	/**
	 * Collects edges near the point whose stored level equals the requested one and fails if none
	 * match. The search distance grows with the level: level 0 uses 1024 and level 2 uses 3072.
	 * Negative levels give zero or less.
	 */
	private void debugLevel(OutputStream os, Graph graph, Log log, float lat, float lon, byte level)
			throws Exception {
		// The extension under key (0, -128) must be a VarByteArray holding one level byte per edge
		// index.
		VarByteArray vba = (VarByteArray) graph.getExtension((byte) 0, (byte) -128);
		if (null == vba) {
			throw new UnsupportedOperationException("Graph does not contain MultiLevels");
		}
		byte[] edgeLevels = vba.getBytes();
		int[] edges = new int[4096];
		int n = 0;
		for (int edgeIdx : graph.findCloseEdges(lat, lon, (level + 1) * 1024)) {
			if (edgeLevels[edgeIdx] == level) {
				// The buffer starts at 4096 and doubles whenever it is full, so any number of
				// matches fits.
				if (n == edges.length) {
					edges = Arrays.copyOf(edges, n * 2);
				}
				edges[n++] = edgeIdx;
			}
		}
		log.debug(Utils.DF(n) + " Streets on level " + level + " found");
		
		// Trimming to n keeps unused zero slots, which would read as edge 0, out of the output.
		edges = Arrays.copyOf(edges, n);
		if (n > 0) {
			RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
		} else {
			throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND, "No street on level " + level);
		}
	}
	
	/**
	 * Draws the graph's bounding box, its convex hull, its concave hull after maxSteps steps, and
	 * the segment the concave hull would process next with its raster cells.
	 */
	private byte[] debugExpansion(int maxSteps, Graph graph, Log log) throws Exception {
		
		float[] lats = graph.getLats();
		float[] lons = graph.getLons();

		// Index 0 is skipped, so lats of length 5 give vids {1,2,3,4}. An empty lats array makes
		// the size negative and throws.
		int[] vids = new int[lats.length - 1];
		for (int i = 1; i < lats.length; i++) {
			vids[i - 1] = i;
		}
		
		float minLat = graph.getMinLat();
		float minLon = graph.getMinLon();
		float maxLat = graph.getMaxLat();
		float maxLon = graph.getMaxLon();
		
		// The first corner is repeated so the rectangle is drawn closed.
		LatLons boundingRect = new LatLons()
				.append( new LatLon(minLat, minLon) )
				.append( new LatLon(minLat, maxLon) )
				.append( new LatLon(maxLat, maxLon) )
				.append( new LatLon(maxLat, minLon) )
				.append( new LatLon(minLat, minLon) );
		
		ConvexHull convexHull = new ConvexHull(graph, log);
		int[] convexPoints = convexHull.build(vids);
		LatLons convexLatLons = vertexIdsToRing(convexPoints, lats, lons);
		
		ConcaveHull concaveHull = new ConcaveHull(graph, log);
		int[] concavePoints = concaveHull.build(vids, 0.05f, maxSteps);
		LatLons  concaveLatLons = vertexIdsToRing(concavePoints, lats, lons);
		
		LatLons nextSegment = new LatLons();
		int[] nextRasterCells = new int[] {};
		// A null segment leaves the red line empty and draws no green cells.
		HullSegment hsNext = concaveHull.peekNext();
		if (hsNext != null) {
			nextSegment = hsNext.toLine(lats, lons);
			// Cells are rasterised along the line between the segment's two vertices at a step of
			// 0.01.
			nextRasterCells = concaveHull.getHullRaster().rasterLine(hsNext.getVertexId(), hsNext.getNext().getVertexId(), 0.01f);
		}

		Properties blue = new Properties();
		blue.setProperty("color", "blue");
		Properties black = new Properties();
		black.setProperty("color", "black");
		Properties gray = new Properties();
		gray.setProperty("color", "gray");
		Properties red = new Properties();
		red.setProperty("color", "red");
		Properties green = new Properties();
		green.setProperty("color", "green");
		
		GeoJsonBuilder geoJson = new GeoJsonBuilder();
		
		GeoJsonBuilder.FeatureCollection fc = geoJson
				.featureCollection()
				.addLine(concaveLatLons).with("style", blue).with("name", "ConcaveHull").endWith()
				.addLine(convexLatLons).with("style", black).with("name", "ConvexHull").endWith()
				.addLine(boundingRect) .with("style", gray).with("name", "BoundingBox").endWith()
				.addLine(nextSegment)  .with("style", red).with("name", "NextSegment").endWith();
		
		for (int i = 0; i < nextRasterCells.length; i++) {
			LatLons rect = concaveHull.getHullRaster().toRect(nextRasterCells[i]);
			// Each cell rectangle is drawn green but gets no name.
			fc.addLine(rect).with("style", green);
		}
		
		return geoJson.flush().getBytes();
	}
	
	private LatLons vertexIdsToRing(int[] vids, float[] lats, float[] lons) {
		LatLons ring = new LatLons();
		// The loop runs one step past the end, and the modulo wraps back to the first id to close
		// the ring: {7,3,9} gives 7,3,9,7. An empty array throws ArithmeticException.
		for (int i = 0; i <= vids.length; i++) {
			int vid = vids[i % vids.length];
			ring.append(new LatLon(lats[vid], lons[vid]));
		}
		return ring;
	}
}
