/*
 * Drives the node and relation tag resolvers with the call order the Tiler uses: onTags with an
 * id, a coordinate for node resolvers, one onTag per key and value, and onTagsComplete. After that
 * the getters are read. Each test opens a resolver on a Config with the test prefix and the
 * temporary workDir and closes both itself.
 */
package de.cm.osm2po.converter.tiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Node and relation tag resolvers as the Tiler calls them.
 */
public class TagResolversTest {

	/**
	 * A fresh folder per test that JUnit deletes afterwards; the poi writer puts test_pois.2po
	 * here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Config config(String... keys) {
		// Unlike the joiner tests, these Configs are not collected, so each test closes its own.
		return new Config(ArrayUtils.stringArrayConcat(new String[] {"prefix=test", "workDir=" + tmp.getRoot()}, keys));
	}

	private static TagResolver tags(TagResolver resolver, long id, String... keyValues) {
		resolver.onTags(id);
		// The longitude is 10 + id / 1000, so node 11 sits at 50, 10.011, the value the poi2po
		// test expects in toString.
		if (resolver instanceof NodeTagResolver) ((NodeTagResolver) resolver).onCoordinate(50, 10 + id / 1000.0);
		// keyValues must come in key/value pairs; an odd count reads past the end of the array.
		for (int i = 0; i < keyValues.length; i += 2) {
			resolver.onTag(keyValues[i], keyValues[i + 1]);
		}
		resolver.onTagsComplete();
		return resolver;
	}

	@Test
	public void simpleNodeResolverGivesTheClazzOfExactlyTheConfiguredTagsFound() {
		// Clazz 3 reads as two alternatives split by ';': the set shop/yes plus amenity/fuel, or
		// shop/kiosk alone.
		Config config = config("ntr.clazz.1=amenity/fuel", "ntr.clazz.3=shop/yes, amenity/fuel;shop/kiosk");
		SimpleNodeTagResolver ntr = new SimpleNodeTagResolver();
		ntr.open(config);
		// The extra fee tag is not configured and does not stop amenity/fuel from giving clazz 1.
		assertEquals(1, tags(ntr, 1, "amenity", "fuel", "fee", "no").getClazz());
		// Both tags of the first clazz 3 set are present, and the result is 3 rather than the 1 of
		// amenity/fuel.
		assertEquals(3, tags(ntr, 2, "amenity", "fuel", "shop", "yes").getClazz());
		assertEquals(3, tags(ntr, 3, "shop", "kiosk").getClazz());
		// a part of a set is not enough
		assertEquals(0, tags(ntr, 4, "shop", "yes").getClazz());
		// A clazz tag sets the clazz directly, with no configured entry needed, and the name tag
		// feeds getName.
		assertEquals(7, tags(ntr, 5, "clazz", "7", "name", "Seven").getClazz());
		assertEquals("Seven", ntr.getName());
		ntr.close();
		config.close();
	}

	@Test
	public void poi2poWriterWritesTheNodesThatGotAClazz() {
		Config config = config("ntr.clazz.2=amenity/parking");
		Poi2poWriterTagResolver ntr = new Poi2poWriterTagResolver();
		ntr.open(config);
		// Only this node matches a configured tag and gets clazz 2; the bench gets none.
		tags(ntr, 11, "amenity", "parking", "name", "Park");
		tags(ntr, 12, "amenity", "bench");
		ntr.close();
		config.close();
		InStreamDisk is = new InStreamDisk(new File(tmp.getRoot(), "test_pois.2po"));
		// Skips the leading type byte; exactly one OsmNode must follow it.
		is.readByte();
		OsmNode poi = new OsmNode().readFromStream(is);
		assertTrue(is.isEof());
		is.close();
		assertEquals("Id:11 LatLon:(50.0 10.011) Name:'Park' Clazz:2 Flags:0", poi.toString());
	}

	@Test
	public void relationResolverKeepsRoutesBoundariesAndPolygonsOnlyOfTheSupportedTypes() {
		// With no rtr keys, restrictions are kept while bus routes and administrative boundaries
		// are not.
		Config config = config();
		DefaultRelationTagResolver rtr = new DefaultRelationTagResolver();
		rtr.open(config);
		assertTrue(tags(rtr, 1, "type", "restriction", "restriction", "no_left_turn").isValid());
		assertFalse(tags(rtr, 2, "type", "route", "route", "bus").isValid());
		assertFalse(tags(rtr, 3, "type", "boundary", "boundary", "administrative", "admin_level", "6").isValid());
		config.close();

		config = config("rtr.support.route.types=road, bus", "rtr.support.boundaries=true",
				"rtr.support.polygon.type.5=landuse/forest", "rtr.support.restrictions=false");
		rtr = new DefaultRelationTagResolver();
		rtr.open(config);
		assertFalse(tags(rtr, 1, "type", "restriction", "restriction", "no_left_turn").isValid());
		assertEquals((byte) 0x97, tags(rtr, 2, "type", "route", "route", "bus").getClazz());
		// isValid is read from the resolver itself after onTagsComplete and reflects the last
		// relation.
		assertTrue(rtr.isValid());
		// Hiking is not in the route types list, so that route is dropped.
		assertFalse(tags(rtr, 3, "type", "route", "route", "hiking").isValid());
		assertEquals((byte) 0xc8, tags(rtr, 4, "type", "boundary", "boundary", "administrative", "admin_level", "6").getClazz());
		assertTrue(rtr.isValid());
		tags(rtr, 5, "type", "multipolygon", "landuse", "forest");
		assertEquals((byte) 0xd0, rtr.getClazz());
		assertEquals(5, rtr.getFlags());
		assertTrue(rtr.isValid());
		config.close();
	}
}
