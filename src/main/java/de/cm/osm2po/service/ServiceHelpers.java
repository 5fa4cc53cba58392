package de.cm.osm2po.service;

import de.cm.osm2po.Version;
import de.cm.osm2po.misc.Code32;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Help functions for routing service implementations. */
public class ServiceHelpers {

	private ServiceHelpers() {
	}

	/** File name to persist UI state settings. */
	public static final String SERVICESTATE_FILENAME = ".osm2po." + Version.getVersion() + ".server.states";

	/** Create routing result segments from given OverlayEdge array. */
	public static RoutingResultSegment[] createResult(Graph graph, OverlayEdge[] overlayEdges) {
		RoutingResultSegment[] rrs = new RoutingResultSegment[overlayEdges.length];
		for (int i = 0; i < overlayEdges.length; i++) {
			rrs[i] = createRRS(graph, overlayEdges[i]);
		}
		return rrs;
	}

	/** Create one RoutingResultSegment from an OverlayEdge. */
	public static RoutingResultSegment createRRS(Graph graph, OverlayEdge overlayEdge) {
		if (null == overlayEdge) return null;
		RoutingResultSegment rrs = graph.lookupSegment(overlayEdge.getEdgeIdx());
		if (null == rrs) return null;
		LatLons coords = overlayEdge.getGeometry();
		if (coords != null) {
			rrs.setCoords(coords);
			rrs.setH(overlayEdge.getH());
			rrs.setKm(overlayEdge.getKm());
		}
		return rrs;
	}

	/**
	 * Build an OverlayNode from a Code32 encoded node, a lat,lon pair or a vertex id.
	 *
	 * @param strNode Code32 encoded node (starting with "A"), lat,lon or vertex id.
	 * @param forOverlayRouting If true, lat,lon is snapped onto the graph instead of using the closest vertex.
	 * @param forSource Selects source or target errors.
	 * @return The parsed OverlayNode.
	 * @throws ServiceException if the node is invalid or cannot be found.
	 */
	public static OverlayNode parseNode(Graph graph, String strNode, boolean forOverlayRouting, boolean forSource) throws ServiceException {

		ErrorEnum errNotFound = forSource ? ErrorEnum.ERR_SOURCE_NOT_FOUND : ErrorEnum.ERR_TARGET_NOT_FOUND;
		ErrorEnum errInvalid = forSource ? ErrorEnum.ERR_SOURCE_INVALID : ErrorEnum.ERR_TARGET_INVALID;

		if (strNode.startsWith("A")) {
			byte[] olnBytes = Code32.decode(strNode);
			RandomAccessArray raa = new RandomAccessArray();
			raa.writeBytes(olnBytes, olnBytes.length);
			OverlayNode oln = new OverlayNode().readFromStream(raa);
			if (forOverlayRouting) {
				return oln;
			} else {
				strNode = oln.getLat() + "," + oln.getLon();
			}
		}

		String[] arrStrLatLon = strNode.split(",");

		if (arrStrLatLon.length == 2) {

			/*
			 *  The node looks like a lat,lon pair ...
			 *  Snap it onto the graph for overlay routing or use the closest vertex otherwise.
			 */

			float lat;
			float lon;
			try {
				lat = Float.parseFloat(arrStrLatLon[0]);
				lon = Float.parseFloat(arrStrLatLon[1]);
			} catch (NumberFormatException e) {
				throw new ServiceException(errInvalid);
			}
			if (forOverlayRouting) {
				OverlayNode tp = new OverlayNode(lat, lon);
				if (!tp.snap(graph, null)) {
					throw new ServiceException(errNotFound);
				}
				return tp;
			} else {
				int vertexId = graph.findClosestVertexId(lat, lon);
				if (vertexId < 0) {
					throw new ServiceException(errNotFound);
				}
				return new OverlayNode(vertexId);
			}
		}

		/* Fallback: Param looks like a VertexId as an int. We use it as is. */
		int vertexId = 0;
		try {
			vertexId = Integer.parseInt(strNode);
		} catch (NumberFormatException e) {
			throw new ServiceException(errInvalid);
		}

		int maxVertexId = graph.getEdgeEntries().length - 1;
		if (vertexId < 0 || vertexId > maxVertexId) {
			throw new ServiceException(errInvalid);
		}
		return new OverlayNode(vertexId);
	}

	public static double parseDoubleProperty(Properties props, String key, double defaultValue) throws ServiceException {
		String strNum = props.getProperty(key);
		if (null == strNum) return defaultValue;
		try {
			return Double.parseDouble(strNum);
		} catch (Exception e) {
			throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, key, strNum);
		}
	}

	/**
	 * Parse the bounds parameter into a Bounding.
	 * @param props
	 * @return The parsed Bounding, or the whole world if bounds is missing or invalid.
	 */
	public static Bounding parseBounding(Properties props) {
		try {
			String uiBounds[] = props.getProperty("bounds").split(",");
			return new Bounding(Double.parseDouble(uiBounds[1].trim()), Double.parseDouble(uiBounds[0].trim()),
					Double.parseDouble(uiBounds[3].trim()), Double.parseDouble(uiBounds[2].trim()));
		} catch (Exception e) {
			return new Bounding(-90.0, -180.0, 90.0, 180.0);
		}
	}

	public static void saveUiState(String key, String value) throws Exception {
		Properties props = new Properties();

		File jarDir = Utils.getJarDir();
		File propsFile = new File(jarDir, SERVICESTATE_FILENAME);
		if (propsFile.exists()) {
			InputStream is = new FileInputStream(propsFile);
			props.load(is);
			is.close();
		}
		props.setProperty(key, value);
		OutputStream os = new FileOutputStream(propsFile);
		props.store(os, "Osm2poService saved states");
		os.close();
	}

	public static String loadUiState(String key) throws Exception {
		Properties props = new Properties();

		File jarDir = Utils.getJarDir();
		File propsFile = new File(jarDir, SERVICESTATE_FILENAME);
		if (propsFile.exists()) {
			InputStream is = new FileInputStream(propsFile);
			props.load(is);
			is.close();
		}
		return props.getProperty(key);
	}
}
