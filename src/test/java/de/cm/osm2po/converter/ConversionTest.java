/*
 * Builds real graphs and resolver results from small inputs and checks the exact numbers they
 * produce. The first test runs the full conversion on demo.osm through TestGraphs, opens the
 * resulting graph, and locates vertices by coordinate and edges by their endpoints. It also reads
 * the first orphan way the conversion writes. The other tests drive DefaultWayTagResolver and
 * TileManager directly, each with its own Config on the temporary folder.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Scans from index 1, since slot 0 of the coordinate arrays holds no vertex. Matches within
	 * 1e-5 degrees on both axes and fails the test if nothing is close enough.
	 */
	private static int vertexAt(Graph graph, double lat, double lon) {
		for (int i = 1; i < graph.getLats().length; i++) {
			if (Math.abs(graph.getLats()[i] - lat) < 1e-5 && Math.abs(graph.getLons()[i] - lon) < 1e-5) return i;
		}
		throw new AssertionError("no vertex at " + lat + "," + lon);
	}

	/**
	 * Returns the first outgoing edge of sourceId that ends at targetId. Returns 0 when there is
	 * none, so callers read 0 as no edge.
	 */
	private static int edge(Graph graph, int sourceId, int targetId) {
		for (int edgeIdx : graph.findOutgoingEdges(sourceId)) {
			if (graph.getEdgeTargetIds()[edgeIdx] == targetId) return edgeIdx;
		}
		return 0;
	}

	@Test
	public void mainBuildsTheGraphOfDemoOsm() throws Exception {
		File graphFile = TestGraphs.build(tmp.getRoot(), "demo.osm", "graph.build.excludeWrongWays=true");
		Graph graph = new Graph(graphFile);
		// The finally block closes the graph even when an assertion fails, before the orphan file
		// is read.
		try {
			// 6 vertices; 7 segments (the residential way split at the oneway's end) in both directions,
			// but the oneway only forward; plus two sentinels
			assertEquals(6 + 1, graph.getLats().length);
			assertEquals(7 * 2 - 1 + 2, graph.getEdgeIds().length);

			int v1 = vertexAt(graph, 50.0, 10.0), v2 = vertexAt(graph, 50.0, 10.01);
			int v5 = vertexAt(graph, 50.01, 10.01);
			// The oneway runs from v2 to v5, so only the forward edge exists.
			assertTrue(edge(graph, v2, v5) > 0);
			assertEquals(0, edge(graph, v5, v2));
			assertTrue(edge(graph, vertexAt(graph, 50.01, 10.0), v5) > 0);

			// Turning from v1->v2 onto the oneway is restricted, while going straight on to lat
			// 50.0, lon 10.02 is not.
			assertTrue(graph.isTurnRestricted(edge(graph, v1, v2), edge(graph, v2, v5)) > 0);
			assertEquals(0, graph.isTurnRestricted(edge(graph, v1, v2), edge(graph, v2, vertexAt(graph, 50.0, 10.02))));
		} finally {
			graph.close();
		}

		InStreamDisk orphans = new InStreamDisk(new File(tmp.getRoot(), "test/jw_orphans.2po"));
		// Skips one leading byte before the first way record.
		orphans.readByte();
		OsmWay orphan = new OsmWay().readFromStream(orphans);
		orphans.close();
		assertEquals(108, orphan.getId());
	}

	/**
	 * Reuses one resolver for each tag set: onTags opens it, each key/value pair is fed in order,
	 * and onTagsComplete settles it. keyValues must have an even length. The resolver is returned
	 * so the getters read this set's result.
	 */
	private static DefaultWayTagResolver tags(DefaultWayTagResolver wtr, String... keyValues) {
		wtr.onTags(1);
		for (int i = 0; i < keyValues.length; i += 2) {
			wtr.onTag(keyValues[i], keyValues[i + 1]);
		}
		wtr.onTagsComplete();
		return wtr;
	}

	@Test
	public void wayTagsDecideClazzSpeedFlagsAndOneway() {
		// osm2po.config: car=1, bike=2, foot=4; primary = 1, 15, 70, car|bike
		Config config = new Config("workDir=" + tmp.getRoot(), "wtr.tag.route.ferry=2,1,10,foot");
		DefaultWayTagResolver wtr = new DefaultWayTagResolver();
		wtr.open(config);
		// the lower level sets clazz and speed, every level adds its flags
		tags(wtr, "route", "ferry", "highway", "primary");
		assertEquals(15, wtr.getClazz());
		assertEquals(70, wtr.getSpeedInKmh());
		// 7 = foot (4) from the ferry plus car|bike (3) from primary.
		assertEquals(7, wtr.getFlags());
		// allowed minus denied
		assertEquals(6, tags(wtr, "highway", "residential", "motorcar", "no").getFlags());
		assertTrue(!tags(wtr, "highway", "residential", "access", "no").isValid());
		assertTrue(!tags(wtr, "building", "yes").isValid());
		// 30 mph becomes 48 km/h.
		assertEquals(48, tags(wtr, "highway", "primary", "maxspeed", "30 mph").getSpeedInKmh());
		// The maxspeed tag counts even when it comes before highway.
		assertEquals(50, tags(wtr, "maxspeed", "50", "highway", "primary").getSpeedInKmh());
		assertArrayEquals(new int[] {1, 1, -1, -2, 0, 2}, new int[] {
				tags(wtr, "oneway", "yes").getOneWayType(), tags(wtr, "oneway", "true").getOneWayType(),
				tags(wtr, "oneway", "-1").getOneWayType(), tags(wtr, "oneway", "yes;no").getOneWayType(),
				tags(wtr, "oneway", "no").getOneWayType(), tags(wtr, "junction", "roundabout").getOneWayType()});
		config.close();
	}

	/**
	 * Node ids are i + 1, giving 1, 3, 5 and so on. Each tile is reported as name:nodeCount, and
	 * the list is sorted so tile order does not matter.
	 */
	private String tile(String tileSize, double... latLons) {
		Config config = new Config("workDir=" + tmp.getRoot(), "tileSize=" + tileSize);
		TileManager tileManager = new TileManager(config);
		for (int i = 0; i < latLons.length; i += 2) {
			OsmNode node = new OsmNode(latLons[i], latLons[i + 1]);
			node.setId(i + 1);
			tileManager.tileNode(node);
		}
		tileManager.closeNodeTiling();
		String[] tiles = new String[tileManager.getNumberOfTiles()];
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = tileManager.getTile(i);
			tiles[i] = Tile.getTileName(tile.getId()) + ":" + tile.getNumberOfNodes();
		}
		config.close();
		Arrays.sort(tiles);
		return String.join(" ", tiles);
	}

	@Test
	public void nodesAreTiledIntoTheirTileAndTheBufferOfTheNext() {
		// With buffer 0 each node lies only in its own tile. With buffer 1 the nodes at lon 19.5
		// and 20.5 both reach into the neighbouring tile, giving 2 each.
		assertEquals("N050E010:1 N050E020:1", tile("10x10,0", 50.5, 19.5, 50.5, 20.5));
		assertEquals("N050E010:2 N050E020:2", tile("10x10,1", 50.5, 19.5, 50.5, 20.5));
		assertEquals("S010W010:1 Z000Z000:1", tile("10x10,0", -0.5, -0.5, 0.5, 0.5));
		// Tile size x puts both nodes into one tile.
		assertEquals("S090W180:2", tile("x", 50.5, 19.5, -0.5, -0.5));
		// at lat 65 the x-buffer is taken at lat 75: 1 / cos(75) = 3.9 degrees reach over lon 20
		assertEquals("N060E010:1 N060E020:2", tile("10x10,1", 65, 17.8, 65, 25));
	}
}
