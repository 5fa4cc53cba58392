/*
 * Runs the join filters in the order the Joiner calls them and checks which ways they keep and how
 * they change node ids. Each test opens a filter on a Config built by config(), which adds a test
 * prefix and the temporary work dir and records the Config so closeConfigs can close it. Ways come
 * from way(), whose predictable node ids let assertions name nodes such as 11 or 22. The proximity
 * and poi tests first write a small POI file and build a bean from it with PoiExtensionBuilder2po.
 * The filters load that bean through the key that loadPois returns.
 */
package de.cm.osm2po.converter.joiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PoiExtensionBuilder2po;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The join filters as the Joiner calls them: open, validate per way, tiledInto, close.
 */
public class JoinFiltersTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; it serves as workDir, so
	 * output files such as test_poi.osm and test_pois.2po land here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps every Config made during a test so all of them get closed, even when an assertion
	 * fails halfway through.
	 */
	private final List<Config> configs = new ArrayList<Config>();

	@After
	public void closeConfigs() {
		for (Config config : configs) config.close();
	}

	private Config config(String... keys) {
		// The fixed keys come first and the test's keys follow; "prefix=test" is why the output
		// files are named test_...
		Config config = new Config(ArrayUtils.stringArrayConcat(
				new String[] {"prefix=test", "workDir=" + tmp.getRoot()}, keys));
		configs.add(config);
		return config;
	}

	private JoinFilter open(JoinFilter filter, String... keys) {
		// The second argument of open is passed as null; returning the filter lets a test open and
		// assign it in one line.
		filter.open(config(keys), null);
		return filter;
	}

	/** A way whose nodes have the ids 10 * id + 1, 10 * id + 2, ... */
	private static Way way(long id, int clazz, int flags, double... latLons) {
		Way way = new Way();
		way.setId(id);
		way.setClazz((byte) clazz);
		way.setFlags(flags);
		// The values are lat/lon pairs, so four values give two nodes, and integer division drops
		// an unpaired last value.
		Node[] nodes = new Node[latLons.length / 2];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node();
			// For way 2 this gives nodes 21 and 22, the ids the assertions below compare against.
			nodes[i].setId(10 * id + i + 1);
			nodes[i].setLatLon(latLons[2 * i], latLons[2 * i + 1]);
		}
		way.setNodes(nodes);
		return way;
	}

	@Test
	public void clazzFilterKeepsValidWaysOfAListedClazzWithOneOfTheFlags() {
		// Flags 6 covers the bits 2 and 4. Way 1 (clazz 21, flags 2) passes, way 2 fails on flags
		// 1, way 3 fails on clazz 41, and way 4 fails only because it is marked invalid.
		JoinFilter filter = open(new ClazzJoinFilter(), "joinFilter.clazzes=15,21", "joinFilter.flags=6");
		assertTrue(filter.validate(way(1, 21, 2, 50, 10, 50, 10.01)));
		assertFalse(filter.validate(way(2, 15, 1, 50, 10, 50, 10.01)));
		assertFalse(filter.validate(way(3, 41, 2, 50, 10, 50, 10.01)));
		Way invalid = way(4, 15, 2, 50, 10, 50, 10.01);
		invalid.setInvalid(true);
		assertFalse(filter.validate(invalid));
		filter.close();
	}

	@Test
	public void disconnectorMovesTheNodesOfMatchingWaysToALevelOrByAnOffsetAndKeepsAllWays() {
		// Only clazz 15 is listed, so the clazz 41 way passes validate but keeps its node ids.
		JoinFilter level = open(new DisconnectorJoinFilter(), "joinFilter.clazzes=15", "joinFilter.disco.level=1");
		Way primary = way(1, 15, 1, 50, 10, 50, 10.01);
		Way residential = way(2, 41, 1, 50, 10, 50.01, 10);
		assertTrue(level.validate(primary));
		assertTrue(level.validate(residential));
		// Node 12 of the primary way now carries level 1 in its id, the form OsmNode.setIdLevel
		// gives.
		assertEquals(OsmNode.setIdLevel(12, 1), primary.getNodes()[1].getId());
		assertEquals(22, residential.getNodes()[1].getId());
		level.close();

		// No clazzes key is given here, yet the clazz 41 way is shifted all the same: 22 + 1000 =
		// 1022.
		JoinFilter offset = open(new DisconnectorJoinFilter(), "joinFilter.disco.offset=1000");
		offset.validate(residential);
		assertEquals(1022, residential.getNodes()[1].getId());
		// a node on a level already stays where it is
		offset.validate(primary);
		assertEquals(OsmNode.setIdLevel(12, 1), primary.getNodes()[1].getId());
		offset.close();
	}

	/** @return the key that loads a PoiExtension bean 'pois': fuel (clazz 1) near 50,10.01; parking (2) near 50.01,10.02 */
	private String loadPois() throws Exception {
		// The file is one type byte followed by the serialized OsmNodes, the layout that the
		// builder below reads.
		File poisFile = tmp.newFile("test_pois.2po");
		OutStreamDisk os = new OutStreamDisk(poisFile);
		os.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
		// Each POI sits about 11 m from a way node used in the tests, so the 50 m distance below
		// separates near from far.
		double[][] pois = {{50.0001, 10.0101}, {50.0099, 10.0201}};
		for (int i = 0; i < pois.length; i++) {
			OsmNode poi = new OsmNode(pois[i][0], pois[i][1]);
			// Ids 11 and 12 and clazzes 1 and 2 match the fuel and parking named in the javadoc.
			poi.setId(11 + i);
			poi.setClazz((byte) (1 + i));
			poi.setName(new VarString("Poi " + (11 + i)));
			poi.writeToStream(os);
		}
		os.close();
		// The index 0 in "postp.0" matches the 0 passed to run and the "_0" in the bean file name
		// below.
		new PoiExtensionBuilder2po().run(config("postp.0.file=" + poisFile, "postp.0.isolate=true"), 0);
		return "loadbean.pois=" + new File(tmp.getRoot(), "test_2po_geo_0.bean");
	}

	@Test
	public void proximityKeepsMatchingWaysOnlyWithinTheDistanceOfAPoiOfTheListedClazzes() throws Exception {
		// The loadbean key from loadPois is handed to the same Config, so the bean 'pois' that
		// proxi.bean names is present when the filter opens; dist 0.05 km is 50 m.
		JoinFilter filter = open(new ProximityJoinFilter(), loadPois(), "joinFilter.proxi.bean=pois",
				"joinFilter.proxi.dist=0.05", "joinFilter.proxi.clazzes=1", "joinFilter.clazzes=15",
				"joinFilter.proxi.else=false");
		// 13 m from the fuel station (dist is in km)
		assertTrue(filter.validate(way(1, 15, 1, 50.01, 10.01, 50, 10.01)));
		// 730 m from it
		assertFalse(filter.validate(way(2, 15, 1, 50, 10, 50.01, 10)));
		// 13 m from the parking, which is not of a listed clazz
		assertFalse(filter.validate(way(3, 15, 1, 50, 10.02, 50.01, 10.02)));
		// another clazz gets the else value
		assertFalse(filter.validate(way(4, 41, 1, 50.01, 10.01, 50, 10.01)));
		filter.close();
	}

	@Test
	public void poiFilterLinksEachPoiToTheNearestOfTheNodesOfMatchingWaysThatHaveItAsClosestPoi() throws Exception {
		String pois = loadPois();
		JoinFilter filter = open(new PoiJoinFilter(), pois, "joinFilter.link.bean=pois",
				"joinFilter.link.poiIdOffset=1000", "joinFilter.clazzes=15");
		// all ways are kept; the fuel station is linked to node 11, the nearer of the primary's nodes, though
		// the other clazz is nearer still; every node has the fuel station as closest, so the parking stays alone
		assertTrue(filter.validate(way(1, 15, 1, 50, 10.01, 50, 10)));
		// Way 2's nodes lie about 7 m from the fuel station, closer than node 11, but clazz 41 is
		// not listed, so they take no link.
		assertTrue(filter.validate(way(2, 41, 1, 50.0001, 10.0102, 50.0001, 10.0103)));
		filter.close();
		// close writes test_poi.osm, and the second part of this test reads the same path again.
		String osm = new String(Files.readAllBytes(new File(tmp.getRoot(), "test_poi.osm").toPath()), "UTF-8");
		// The linked way runs from node 11 to 1011, which is the fuel station's id 11 plus
		// poiIdOffset 1000.
		assertTrue(osm, osm.matches("(?s).*<nd ref=\"11\"/>\\s*<nd ref=\"1011\"/>.*"));
		// Splitting on "<way " and subtracting one counts the way elements, and exactly one means
		// the parking got no link.
		assertEquals(osm, 1, osm.split("<way ").length - 1);

		// no matching way: nothing linked, and close does not fail
		filter = open(new PoiJoinFilter(), pois, "joinFilter.link.bean=pois", "joinFilter.clazzes=99");
		assertTrue(filter.validate(way(1, 15, 1, 50, 10.01, 50, 10)));
		filter.close();
		osm = new String(Files.readAllBytes(new File(tmp.getRoot(), "test_poi.osm").toPath()), "UTF-8");
		assertFalse(osm, osm.contains("<way "));
	}

	@Test
	public void rewriterWritesTheMatchingWaysToItsDirAndDropsThemWhenExtracting() {
		File dir = new File(tmp.getRoot(), "extract");
		// With extract=true, a matching way is written to the work dir and then dropped from the
		// join.
		JoinFilter filter = open(new RewriterJoinFilter(), "joinFilter.clazzes=15",
				"joinFilter.work.dir=" + dir, "joinFilter.work.extract=true");
		Way primary = way(1, 15, 1, 50, 10, 50, 10.01);
		// The clazz 15 way is taken out of the join, so validate returns false.
		assertFalse(filter.validate(primary));
		// tiledInto follows each validate, as the Joiner calls it.
		filter.tiledInto(-1, false);
		assertTrue(filter.validate(way(2, 41, 1, 50, 10, 50.01, 10)));
		filter.tiledInto(-1, true);
		filter.close();
		// The leading type byte is skipped, like the one loadPois writes first, and then exactly
		// one way must follow.
		InStreamDisk is = new InStreamDisk(new File(dir, "jw_shared.2po"));
		is.readByte();
		assertEquals(1, new Way().readFromStream(is).getId());
		// Reaching the end proves that way 2, of clazz 41, was not written.
		assertTrue(is.isEof());
		is.close();
	}

	@Test
	public void forkRunsItsFiltersInOrderAndStopsAtAShortEvalOrSkipsAnAlternative() {
		String clazzFilter = ClazzJoinFilter.class.getName();
		// The names in the fork list are separated by ", " and both are found; filter a stops the
		// chain on failure, and filter b sets level 1 on every way that reaches it.
		JoinFilter and = open(new ForkJoinFilter(), "joinFilter.fork=a, b",
				"a.joinFilter.class=" + clazzFilter, "a.joinFilter.clazzes=15", "a.joinFilter.shortEval=true",
				"b.joinFilter.class=" + DisconnectorJoinFilter.class.getName(), "b.joinFilter.disco.level=1");
		Way primary = way(1, 15, 1, 50, 10, 50, 10.01);
		Way residential = way(2, 41, 1, 50, 10, 50.01, 10);
		assertTrue(and.validate(primary));
		// The clazz 41 way fails a, and shortEval keeps b from running on it, as the node ids show
		// below.
		assertFalse(and.validate(residential));
		// b ran only where a passed
		assertTrue(OsmNode.hasIdLevel(primary.getNodes()[0].getId()));
		assertFalse(OsmNode.hasIdLevel(residential.getNodes()[0].getId()));
		and.close();

		// Marking b as an alternative makes the fork accept a way that passes either a (clazz 15)
		// or b (clazz 21).
		JoinFilter or = open(new ForkJoinFilter(), "joinFilter.fork=a,b",
				"a.joinFilter.class=" + clazzFilter, "a.joinFilter.clazzes=15",
				"b.joinFilter.class=" + clazzFilter, "b.joinFilter.clazzes=21", "b.joinFilter.alternative=true");
		assertTrue(or.validate(way(1, 15, 1, 50, 10, 50, 10.01)));
		assertTrue(or.validate(way(2, 21, 1, 50, 10, 50, 10.01)));
		// Clazz 41 passes neither filter, so the fork rejects it.
		assertFalse(or.validate(way(3, 41, 1, 50, 10, 50, 10.01)));
		or.close();
	}
}
