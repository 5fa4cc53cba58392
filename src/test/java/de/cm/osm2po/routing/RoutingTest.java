/*
 * Builds the graph of routes.osm once, with eight multi-level extensions, and resolves the
 * lettered coordinates to vertex ids. Each route call makes a fresh OverlayGraph, inserts source
 * and target, runs a fresh router and prints the path as vertex letters. Most tests loop over
 * every router class and expect the letters its family should give, so a change in oneway,
 * restriction, cost limit or shortest-path handling shows up as a wrong string. Other tests
 * compare multi-level routers with their plain forms, check a TSP matrix against single routes,
 * and check the CSV, GeoJSON, stream and SOAP output of a route.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.tsp.TspDefaultMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routes on the graph of routes.osm, driven as RouteHandler drives them. Vertices are named by letters:
 * A-B-C primary, B-D secondary, D->E oneway, C-E primary, B-E slow diagonal, no straight on A-B-C, F-G island.
 */
public class RoutingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The array index is the vertex letter: index 0 is A and index 6 is G. The last two lie far
	 * off as the F-G island.
	 */
	private static final String[] LAT_LONS = {"50.00,10.00", "50.00,10.03", "50.00,10.06", "50.02,10.03",
			"50.02,10.06", "50.20,10.20", "50.20,10.23"};
	/** vertex ids, as the service takes them besides lat,lon */
	private static String A, B, C, D, E, F;
	/** points on A-B and on C-E */
	private static final String AB = "50.00,10.015", CE = "50.01,10.06";

	/**
	 * Each looping test runs all 13 routers, so a router added here must give the same letters as
	 * its family.
	 */
	private static final List<Class<? extends SingleTargetRouter>> ALL = Arrays.asList(DefaultRouter.class,
			DefaultBidiRouter.class, EdgeRouter.class, FuzzyRouter.class, MinimalRouter.class, PoiRouter.class,
			OvlRouter.class, OvlEdgeRouter.class, OvlPoiRouter.class, MlgRouter.class, MlgRevRouter.class,
			MlgBidiRouter.class, MlgOvlEdgeRouter.class);
	/** read no oneway or restriction option: oneways always hold, restrictions never */
	private static final List<?> PLAIN = Arrays.asList(FuzzyRouter.class, MinimalRouter.class);
	/** join their two searches at a vertex; to get round a forbidden turn they may turn back there */
	private static final List<?> BIDI = Arrays.asList(DefaultBidiRouter.class, MlgBidiRouter.class);

	private static File graphFile;
	private static Graph graph;

	@BeforeClass
	public static void build() throws Exception {
		// One command key plus three keys for each of 8 extensions makes 25.
		String[] keys = new String[25];
		keys[0] = "cmd=tjsgp";
		// The 8 ids match the 8 combinations of the three options that
		// mlgRoutersAgreeWithTheirPlainForms selects from the bits of id.
		for (int id = 0; id < 8; id++) { // one MlgExtension per option set
			keys[1 + id * 3] = "postp." + id + ".class=de.cm.osm2po.postp.MlgExtensionBuilder";
			keys[2 + id * 3] = "postp." + id + ".maxLevel=3,0.1";
			keys[3 + id * 3] = "postp." + id + ".id=" + id;
		}
		graphFile = TestGraphs.build(tmp.getRoot(), "routes.osm", keys);
		graph = new Graph(graphFile, Log.empty(), 0xbf, false, new Properties());
		String[] ids = new String[LAT_LONS.length];
		// Resolves each lat,lon pair to a vertex id through parseNode and keeps it as a string,
		// the form route() takes besides coordinates.
		for (int i = 0; i < ids.length; i++) ids[i] = "" + ServiceHelpers.parseNode(graph, LAT_LONS[i], false, true).getId();
		A = ids[0]; B = ids[1]; C = ids[2]; D = ids[3]; E = ids[4]; F = ids[5];
	}

	@AfterClass
	public static void close() {
		graph.close();
	}

	private static String name(int vertexId) {
		// Ids past the vertex arrays, such as nodes inserted into an OverlayGraph, print as *.
		if (vertexId >= graph.getLats().length) return "*";
		// Formats the vertex coordinates to two decimals in Locale.ROOT so they match LAT_LONS.
		// For example, 50.0, 10.03 becomes 50.00,10.03 at index 1, giving B. A coordinate not in
		// the list gives indexOf -1 and the character before A.
		return "" + (char) ('A' + Arrays.asList(LAT_LONS).indexOf(String.format(Locale.ROOT, "%.2f,%.2f",
				graph.getLats()[vertexId], graph.getLons()[vertexId])));
	}

	private static String names(OverlayEdge[] route) {
		String s = name(route[0].getSourceId());
		for (int i = 0; i < route.length; i++) {
			// Fails unless consecutive edges share a vertex, so every returned string is a
			// connected walk.
			if (i > 0) assertEquals(route[i - 1].getTargetId(), route[i].getSourceId());
			s += name(route[i].getTargetId());
		}
		return s;
	}

	/** @return the route's vertices as RouteHandler finds it, null if none */
	private static String route(Class<? extends SingleTargetRouter> routerClass, String source, String target,
			String... params) throws Exception {
		SingleTargetRouter router = routerClass.newInstance();
		boolean isOverlayRouter = router instanceof OverlayAware;
		OverlayGraph ol = new OverlayGraph(graph);
		int sourceId = ol.insertNode(ServiceHelpers.parseNode(graph, source, isOverlayRouter, true)).getId();
		int targetId = ol.insertNode(ServiceHelpers.parseNode(graph, target, isOverlayRouter, false)).getId();
		Properties props = Utils.readArgsIntoProps(params);
		// A maxCost of 0 or none means no limit and is passed as Float.MAX_VALUE.
		float maxCost = (float) ServiceHelpers.parseDoubleProperty(props, "maxCost", 0);
		int[] path = router.findPath(ol, sourceId, targetId, maxCost == 0 ? Float.MAX_VALUE : maxCost, props);
		// A null path means no route. translatePath turns the path into overlay edges whose end
		// vertices name() turns into letters.
		return null == path ? null : names(ol.translatePath(path));
	}

	@Test
	public void onewayForcesADetourUnlessIgnored() throws Exception {
		for (Class<? extends SingleTargetRouter> r : ALL) {
			// D->E is oneway, so from E the route must go round via C and B. Only the PLAIN
			// routers keep that detour when told to ignore oneways.
			assertEquals(r.getSimpleName(), "ECBD", route(r, E, D));
			assertEquals(r.getSimpleName(), PLAIN.contains(r) ? "ECBD" : "ED", route(r, E, D, "ignoreOneWays=true"));
		}
	}

	@Test
	public void turnRestrictionForcesADetourUnlessIgnored() throws Exception {
		for (Class<? extends SingleTargetRouter> r : ALL) {
			// Going straight on through B from A to C is forbidden. Most routers detour over E,
			// BIDI routers go B-D and back to B, and PLAIN routers read no restriction.
			assertEquals(r.getSimpleName(), PLAIN.contains(r) ? "ABC" : BIDI.contains(r) ? "ABDBC" : "ABEC", route(r, A, C));
			assertEquals(r.getSimpleName(), "ABC", route(r, A, C, "ignoreRestrictions=true"));
		}
	}

	@Test
	public void unreachableOrTooExpensiveTargetsHaveNoRoute() throws Exception {
		for (Class<? extends SingleTargetRouter> r : ALL) {
			assertNull(r.getSimpleName(), route(r, A, F));
			// E-C-B-D takes 0.0995 h
			assertNull(r.getSimpleName(), route(r, E, D, "maxCost=0.099"));
			// 0.1 h is just above the 0.0995 h of E-C-B-D, so the same route now fits.
			assertEquals(r.getSimpleName(), "ECBD", route(r, E, D, "maxCost=0.1"));
		}
	}

	@Test
	public void shortestPathMayBeSlower() throws Exception {
		for (Class<? extends SingleTargetRouter> r : ALL) {
			// B-C-E along primaries is quickest, while the B-E diagonal is shorter but slow.
			assertEquals(r.getSimpleName(), "BCE", route(r, B, E));
			assertEquals(r.getSimpleName(), "BE", route(r, B, E, "findShortestPath=true"));
		}
	}

	@Test
	public void overlayRoutersRunBetweenSnappedPoints() throws Exception {
		for (Class<? extends SingleTargetRouter> r : ALL) {
			if (!OverlayAware.class.isAssignableFrom(r)) continue;
			// Both ends lie on edges, so each route starts and ends at an inserted vertex shown as
			// *. The A-B-C restriction turns the route at B towards E unless it is ignored.
			assertEquals(r.getSimpleName(), "*BE*", route(r, AB, CE));
			assertEquals(r.getSimpleName(), "*BC*", route(r, AB, CE, "ignoreRestrictions=true"));
		}
	}

	private static int[] path(SingleTargetRouter router, int x, int y, Properties props) {
		return router.findPath(new OverlayGraph(graph), x, y, Float.MAX_VALUE, props);
	}

	@Test
	public void bidiRoutersGiveAnEmptyPathFromAVertexToItself() throws Exception {
		int b = Integer.parseInt(B);
		// A source equal to the target yields an empty, non-null path.
		assertEquals(0, path(new DefaultBidiRouter(), b, b, null).length);
		assertEquals(0, path(new MlgBidiRouter(), b, b, null).length);
	}

	/** A virtual edge from a real vertex is taken only to a vertex not settled yet and only within maxCost. */
	@Test
	public void ovlRouterTakesVirtualEdgesFromRealVertices() throws Exception {
		int a = Integer.parseInt(A), b = Integer.parseInt(B), f = Integer.parseInt(F);
		OverlayGraph ol = new OverlayGraph(graph);
		// Adds virtual edges of cost 1 from B back to A and on to the island vertex F; the one to
		// A leads to the already settled source.
		ol.insertEdge(new OverlayEdge(b, a, 1f, 1f, null));
		ol.insertEdge(new OverlayEdge(b, f, 1f, 1f, null));
		assertEquals("ABF", names(ol.translatePath(new OvlRouter().findPath(ol, a, f, Float.MAX_VALUE, null))));
		// The cost of A-B plus the virtual edge's 1 exceeds maxCost 1, so F is not reached.
		assertNull(new OvlRouter().findPath(ol, a, f, 1f, null));
		// two points on A-B, 1.4 km apart
		assertNull(route(OvlRouter.class, "50.00,10.005", "50.00,10.025", "maxCost=0.01"));
	}

	@Test
	public void mlgRoutersAgreeWithTheirPlainForms() throws Exception {
		String[] options = {"findShortestPath", "ignoreOneWays", "ignoreRestrictions"};
		for (int id = 0; id < 8; id++) {
			assertNotNull(graph.getExtension((byte) id, (byte) -128));
			Properties props = new Properties();
			// Bit 0 of id sets findShortestPath, bit 1 sets ignoreOneWays and bit 2 sets
			// ignoreRestrictions; for id 5 the first and third are true.
			for (int bit = 0; bit < 3; bit++) props.setProperty(options[bit], "" + ((id >> bit & 1) != 0));
			// Vertex ids run from 1 to getLats().length - 1, and every ordered pair of distinct
			// vertices is routed.
			for (int x = 1; x < graph.getLats().length; x++) {
				for (int y = 1; y < graph.getLats().length; y++) {
					if (x == y) continue;
					String at = id + ": " + x + "->" + y;
					int[] expected = path(new DefaultRouter(), x, y, props);
					assertArrayEquals(at, expected, path(new MlgRouter(), x, y, props));
					assertArrayEquals(at, expected, path(new MlgRevRouter(), x, y, props));
					assertArrayEquals(at, expected, path(new MlgOvlEdgeRouter(), x, y, props));
					// MlgBidiRouter is compared with DefaultBidiRouter because bidirectional
					// routes may turn back where DefaultRouter detours, as ABDBC against ABEC.
					assertArrayEquals(at, path(new DefaultBidiRouter(), x, y, props), path(new MlgBidiRouter(), x, y, props));
				}
			}
		}
		// reverse: the route from the target to the source
		assertEquals("DE", route(MlgRevRouter.class, E, D, "reverse=true"));
		// With reverse, D to E gives E-C-B-D, the oneway detour, while E to D gives the direct
		// D-E.
		assertEquals("ECBD", route(MlgRevRouter.class, D, E, "reverse=true"));
	}

	/** Near the source, the locality of the source lets MlgOvlEdgeRouter down to lower levels. */
	@Test
	public void mlgOvlEdgeRouterStepsDownNearTheSource() throws Exception {
		// Uses a separate graph from locality.osm with one extension, on which MlgOvlEdgeRouter
		// must give DefaultRouter's path for every ordered pair.
		Graph chain = new Graph(TestGraphs.build(tmp.newFolder(), "locality.osm", "cmd=tjsgp",
				"postp.0.class=de.cm.osm2po.postp.MlgExtensionBuilder", "postp.0.maxLevel=3,0.1"),
				Log.empty(), 0xbf, false, new Properties());
		try {
			for (int x = 1; x < chain.getLats().length; x++) {
				for (int y = 1; y < chain.getLats().length; y++) {
					if (x == y) continue;
					assertArrayEquals(x + "->" + y,
							new DefaultRouter().findPath(new OverlayGraph(chain), x, y, Float.MAX_VALUE, new Properties()),
							new MlgOvlEdgeRouter().findPath(new OverlayGraph(chain), x, y, Float.MAX_VALUE, new Properties()));
				}
			}
		} finally {
			chain.close();
		}
	}

	/** Without coordinates there is no locality, so MlgOvlEdgeRouter uses all levels. */
	@Test
	public void mlgOvlEdgeRouterRoutesWithoutCoordinates() throws Exception {
		// Opens the same graph file without SUPPORT_LATLON; the expected paths still come from the
		// graph that has coordinates.
		Graph noLatLon = new Graph(graphFile, Log.empty(), 0xbf & ~Graph.SUPPORT_LATLON, false, new Properties());
		try {
			for (int x = 1; x < graph.getLats().length; x++) {
				for (int y = 1; y < graph.getLats().length; y++) {
					if (x == y) continue;
					assertArrayEquals(x + "->" + y, path(new DefaultRouter(), x, y, null),
							new MlgOvlEdgeRouter().findPath(noLatLon, x, y, Float.MAX_VALUE, null));
				}
			}
		} finally {
			noLatLon.close();
		}
	}

	@Test
	public void visitedVerticesOfTheSmallestGraph() throws Exception {
		// pair.osm yields vertices 1 and 2. Every router must return a one-edge path and have
		// visited 2 as its highest vertex.
		Graph pair = new Graph(TestGraphs.build(tmp.newFolder(), "pair.osm"), Log.empty(), 0xbf, false, new Properties());
		try {
			for (Class<? extends SingleTargetRouter> r : ALL) {
				SingleTargetRouter router = r.newInstance();
				assertEquals(r.getSimpleName(), 1, router.findPath(new OverlayGraph(pair), 1, 2, Float.MAX_VALUE, null).length);
				int[] visited = router.getVisited();
				Arrays.sort(visited);
				assertEquals(r.getSimpleName(), 2, visited[visited.length - 1]);
			}
		} finally {
			pair.close();
		}
	}

	@Test
	public void ovlPoiRouterFillsTheTspMatrix() throws Exception {
		OverlayGraph ol = new OverlayGraph(graph);
		// F lies on the unreachable island, so cost column 3 is NaN for the other three nodes.
		String[] nodes = {AB, E, CE, F};
		int[] ids = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			ids[i] = ol.insertNode(ServiceHelpers.parseNode(graph, nodes[i], true, false)).getId();
		}
		TspDefaultMatrix matrix = new TspDefaultMatrix(ol, ids, Float.MAX_VALUE, Log.empty(), new Properties());
		// Only rows 0..2 are checked. Each off-diagonal entry must hold OvlRouter's path between
		// the same inserted nodes, with its time within 1e-6.
		for (int y = 0; y < 3; y++) {
			assertEquals(0f, matrix.getCosts()[y][y], 0f);
			assertEquals(0, matrix.getPaths()[y][y].length);
			assertTrue(Float.isNaN(matrix.getCosts()[y][3]));
			for (int x = 0; x < 3; x++) {
				if (x == y) continue;
				int[] path = new OvlRouter().findPath(ol, ids[y], ids[x], Float.MAX_VALUE, null);
				assertEquals(names(ol.translatePath(path)), names(ol.translatePath(matrix.getPaths()[y][x])));
				assertEquals(ol.calcPathTime(path), matrix.getCosts()[y][x], 1e-6);
			}
		}
	}

	private static OverlayEdge[] defaultRoute(String source, String target) {
		OverlayGraph ol = new OverlayGraph(graph);
		// source and target are vertex id strings, not coordinates.
		int[] path = new DefaultRouter().findPath(ol, Integer.parseInt(source), Integer.parseInt(target), Float.MAX_VALUE, null);
		return ol.translatePath(path);
	}

	@Test
	public void writerWritesTheRouteInTravelOrder() throws Exception {
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		RoutingResultWriter.writePathAsCsv(csv, graph, defaultRoute(E, D));
		// Each edge writes its source and then its target as lat,lon. So E, C, B, D appear with C
		// and B twice, for E-C, C-B and B-D.
		assertEquals("50.02,10.06,50.0,10.06,50.0,10.06,50.0,10.03,50.0,10.03,50.02,10.03", csv.toString());

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		RoutingResultWriter.writePathAsFeatureCollection(json, graph, defaultRoute(E, D));
		String[] features = json.toString().split("\n");
		assertEquals(5, features.length);
		assertTrue(features[1], features[1].contains("[[10.06,50.02],[10.06,50.0]]}"));
		assertTrue(features[1], features[1].contains("\"pos\":1,\"name\":\"East Road\""));
		assertTrue(features[1], features[1].contains("\"source\":" + E + ",\"target\":" + C
				+ ",\"oneway\":false,\"reverse\":true,\"wrongway\":false}"));

		json.reset();
		RoutingResultWriter.writePathAsFeatureCollection(json, graph, defaultRoute(D, E));
		// D to E runs along the oneway in its allowed direction: oneway is true but neither
		// reverse nor wrongway.
		assertTrue(json.toString(), json.toString().contains("\"oneway\":true,\"reverse\":false,\"wrongway\":false}"));
	}

	private static List<?> fields(RoutingResultSegment rrs) {
		return Arrays.asList(rrs.getId(), rrs.isOneWay(), rrs.isReverse(), rrs.isWrongWay(), rrs.getKm(), rrs.getH(),
				rrs.getSourceId(), rrs.getTargetId(), rrs.getNoTurnBits(), rrs.getFlags(), rrs.getName().toString(),
				rrs.getCoords());
	}

	@Test
	public void segmentsSurviveTheirStreamAndSoap() throws Exception {
		int nEdges = graph.getEdgeIds().length - 1;
		// Each edge's segment is written and read back into a fresh instance made from its type
		// id; all fields must match, name text and coordinates included.
		for (int edgeIdx = 1; edgeIdx < nEdges; edgeIdx++) {
			RoutingResultSegment rrs = graph.lookupSegment(edgeIdx);
			RandomAccessArray raa = new RandomAccessArray();
			rrs.writeToStream(raa);
			RoutingResultSegment copy = ((RoutingResultSegment) VarTypeDesk.newInstanceOf((byte) -21)).readFromStream(raa);
			assertEquals(fields(rrs), fields(copy));
		}

		// findRoute's answer, marshalled as JAX-WS does
		RoutingResult result = new RoutingResult();
		// E to D gives three segments, E-C, C-B and B-D, the count checked after unmarshalling.
		result.setRoute(ServiceHelpers.createResult(graph, defaultRoute(E, D)));
		result.setErrorLevel(900);
		result.setErrorMessage("none");
		JAXBContext jaxb = JAXBContext.newInstance(RoutingResult.class);
		StringWriter xml = new StringWriter();
		// The JAXBElement supplies the root element name RoutingResult, and the unmarshaller is
		// told the same class to read it back.
		jaxb.createMarshaller().marshal(new JAXBElement<>(new QName("RoutingResult"), RoutingResult.class, result), xml);
		RoutingResult back = jaxb.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())),
				RoutingResult.class).getValue();
		assertEquals(900, back.getErrorLevel());
		assertEquals("none", back.getErrorMessage());
		assertEquals(3, back.getRoute().length);
		assertEquals(result.getRoute()[2].getTargetId(), back.getRoute()[2].getTargetId());
		// The hours of the last segment must come back from XML exactly, with zero tolerance.
		assertEquals(result.getRoute()[2].getH(), back.getRoute()[2].getH(), 0f);
	}
}
