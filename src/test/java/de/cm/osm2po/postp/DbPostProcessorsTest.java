/*
 * Creates and fills five scratch tables, then runs Main once with properties that wire SQL
 * statements, table views, a database network parser, and boundary and POI builders. It then opens
 * the resulting graph, routes over it and queries each extension. The tables must exist before
 * Main starts, because the first post processors insert into and read from the shop table.
 * Finally, one byte of the stored view class name is altered and the graph is opened again, to
 * check that a view whose class is missing does not disturb the view after it.
 */
package de.cm.osm2po.postp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Main;
import de.cm.osm2po.annotations.DbColumn;
import de.cm.osm2po.annotations.DbSource;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.DbExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One run of Main against the PostgreSQL of Config's defaults (.ci/run starts it): SqlExecutor and
 * DbExtensionBuilder before the conversion, SimpleDbNetParser as input, the Db geo builders after it.
 */
public class DbPostProcessorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A view row; note must not be null. */
	@DbSource(sql = "SELECT id, name, rating, note FROM osm2po_test_shop", alias = "shops")
	public static class Shop implements Var<Shop> {
		/**
		 * Binds the column name to this field, which has a different name.
		 */
		@DbColumn("name")
		public String title;
		public int rating;
		/**
		 * Declared not nullable, so a row whose note is NULL does not reach the extension.
		 */
		@DbColumn(nullable = false)
		private String note;

		@Override
		public void writeToStream(OutStream os) {
			// Fields are written in the order title, rating, note, and readFromStream must take
			// them in the same order.
			new VarString(title).writeToStream(os);
			os.writeInt(rating);
			new VarString(note).writeToStream(os);
		}

		@Override
		public Shop readFromStream(InStream is) {
			title = new VarString().readFromStream(is).toString();
			rating = is.readInt();
			note = new VarString().readFromStream(is).toString();
			return this;
		}
	}

	/** A second view, behind the shops in the bean. */
	@DbSource(sql = "SELECT id, rating FROM osm2po_test_shop", alias = "ratings")
	public static class Rating implements Var<Rating> {
		/**
		 * Read in the last part of the test, after the shop class has been made unloadable.
		 */
		public int rating;

		@Override
		public void writeToStream(OutStream os) {
			os.writeInt(rating);
		}

		@Override
		public Rating readFromStream(InStream is) {
			rating = is.readInt();
			return this;
		}
	}

	/**
	 * Writes two lower-case hex digits for every byte of the whole backing array, so callers
	 * allocate exactly the size they need.
	 */
	private static String hex(ByteBuffer bb) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bb.array()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String wkbPoint(double lat, double lon) {
		// 21 bytes: order byte 0 for big-endian, which is also the ByteBuffer default, point type
		// 1, then x = lon and y = lat.
		return hex(ByteBuffer.allocate(21).put((byte) 0).putInt(1).putDouble(lon).putDouble(lat));
	}

	private static String wkbSquare(double lat0, double lon0, double lat1, double lon1) {
		// The size adds up as follows: the multipolygon order byte, type and polygon count take 9
		// bytes; the polygon order byte, type and ring count take 9; the point count takes 4; and
		// five points take 16 bytes each, the first repeated to close the ring.
		ByteBuffer bb = ByteBuffer.allocate(9 + 9 + 4 + 5 * 16).put((byte) 0).putInt(6).putInt(1)
				.put((byte) 0).putInt(3).putInt(1).putInt(5);
		double[][] ring = {{lat0, lon0}, {lat0, lon1}, {lat1, lon1}, {lat1, lon0}, {lat0, lon0}};
		for (double[] p : ring) {
			bb.putDouble(p[1]).putDouble(p[0]);
		}
		return hex(bb);
	}

	private static void insert(Connection con, String sql, Object[]... rows) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					// JDBC parameters count from 1, so element i goes to parameter i + 1; one
					// prepared statement is reused for every row.
					ps.setObject(i + 1, row[i]);
				}
				ps.executeUpdate();
			}
		}
	}

	private static int vertexAt(Graph graph, double lat, double lon) {
		// A linear search over the graph's coordinate arrays with a tolerance of 1e-5 degrees,
		// starting at index 1.
		for (int i = 1; i < graph.getLats().length; i++) {
			if (Math.abs(graph.getLats()[i] - lat) < 1e-5 && Math.abs(graph.getLons()[i] - lon) < 1e-5) return i;
		}
		throw new AssertionError("no vertex at " + lat + "," + lon);
	}

	@Test
	public void dbInputAndDbExtensionsEndUpInTheGraph() throws Exception {
		// fails here when no database is reachable
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/osm2po", "postgres", "postgres");
				Statement stm = con.createStatement()) {
			// Dropped first so that a rerun against the same database starts from empty tables.
			for (String t : new String[] {"nodes", "edges", "mp", "poi", "shop"}) {
				stm.execute("DROP TABLE IF EXISTS osm2po_test_" + t);
			}
			stm.execute("CREATE TABLE osm2po_test_nodes (id bigint, geom text)");
			stm.execute("CREATE TABLE osm2po_test_edges (id bigint, source bigint, target bigint, name text)");
			stm.execute("CREATE TABLE osm2po_test_mp (id bigint, clazz int, flags int, name text, geom text)");
			stm.execute("CREATE TABLE osm2po_test_poi (id bigint, clazz int, flags int, name text, geom text)");
			stm.execute("CREATE TABLE osm2po_test_shop (id bigint, name text, rating int, note text)");
			// 1 -> 2 -> 3 is shorter than 1 -> 4 -> 3
			insert(con, "INSERT INTO osm2po_test_nodes VALUES (?, ?)", new Object[] {1L, wkbPoint(50.0, 10.0)},
					new Object[] {2L, wkbPoint(50.0, 10.01)}, new Object[] {3L, wkbPoint(50.01, 10.01)},
					new Object[] {4L, wkbPoint(50.02, 10.0)});
			// 1 to 2 covers 0.01 degrees of longitude at 50 degrees north, about 0.71 km, and 2 to
			// 3 covers 0.01 degrees of latitude, about 1.11 km, for about 1.83 km in total. 1 to 4
			// alone covers 0.02 degrees of latitude, about 2.22 km. Edge 13 has no name.
			insert(con, "INSERT INTO osm2po_test_edges VALUES (?, ?, ?, ?)", new Object[] {11L, 1L, 2L, "South"},
					new Object[] {12L, 2L, 3L, "East"}, new Object[] {13L, 3L, 4L, null},
					new Object[] {14L, 1L, 4L, "West"});
			// The square spans latitudes 49.995 to 50.005 and longitudes 9.995 to 10.012, so it
			// holds the point 50.0/10.005 queried later but not 50.0/10.018.
			insert(con, "INSERT INTO osm2po_test_mp VALUES (?, ?, ?, ?, ?)",
					new Object[] {7L, 8, 0, "Dbstadt", wkbSquare(49.995, 9.995, 50.005, 10.012)});
			insert(con, "INSERT INTO osm2po_test_poi VALUES (?, ?, ?, ?, ?)",
					new Object[] {31L, 1, 0, "Blue Anchor", wkbPoint(50.001, 10.001)},
					new Object[] {32L, 2, 0, "Corner Cafe", wkbPoint(50.001, 10.019)});
		}

		File workDir = new File(tmp.getRoot(), "test");
		File beanFile = new File(workDir, "dbviews.bean");
		// The two numbers after the bean file in graph.build.addex.0, 3 and 1, are the ones later
		// passed to getExtension for the views. postp.1.extensionId=1 matches the first number
		// used to fetch the POI extension.
		Main.main(new String[] {"cmd=tjsgp", "prefix=test", "workDir=" + workDir.getAbsolutePath(),
				"postp.-3.class=de.cm.osm2po.postp.SqlExecutor",
				"postp.-3.sql.0=INSERT INTO osm2po_test_shop VALUES (5, ''Baker'', 4, ''fresh''), (5, ''Baker2'', 3, ''old'')",
				"postp.-3.sql.1=SELEC 1",
				"postp.-3.sql.2=INSERT INTO osm2po_test_shop VALUES (6, ''Butcher'', 2, NULL)",
				"postp.-2.class=de.cm.osm2po.postp.DbExtensionBuilder", "postp.-2.classes=" + Shop.class.getName() + "," + Rating.class.getName(),
				"graph.build.addex.0=" + beanFile.getAbsolutePath() + ",3,1",
				"parser.class=de.cm.osm2po.converter.parser.SimpleDbNetParser",
				"parser.sql.nodes=SELECT id, geom FROM osm2po_test_nodes",
				"parser.sql.edges=SELECT id, source, target, name FROM osm2po_test_edges",
				"parser.tag.edges=highway/primary",
				"postp.0.class=de.cm.osm2po.postp.BndExtensionBuilderDb",
				"postp.0.sql=SELECT id, clazz, flags, name, geom FROM osm2po_test_mp",
				"postp.1.class=de.cm.osm2po.postp.PoiExtensionBuilderDb", "postp.1.extensionId=1",
				"postp.1.sql=SELECT id, clazz, flags, name, geom FROM osm2po_test_poi"});

		// a wrong statement is logged and the following ones still run
		String log = new String(Files.readAllBytes(new File(workDir, "test_2po.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("Failed to execute SELEC 1"));
		assertFalse(log.contains("Failed to execute INSERT"));

		// Like the log, the graph file is named after prefix=test and placed in the work
		// directory.
		File graphFile = new File(workDir, "test_2po.gph");
		// Lat/lon support is needed by vertexAt; the second opening below asks only for
		// extensions.
		Graph graph = new Graph(graphFile, Log.empty(),
				Graph.SUPPORT_LATLON | Graph.SUPPORT_EXTENSIONS, false, null);
		try {
			int[] path = new DefaultRouter().findPath(graph, vertexAt(graph, 50.0, 10.0), vertexAt(graph, 50.01, 10.01),
					Float.MAX_VALUE, null);
			assertEquals(2, path.length);
			assertEquals("South", graph.lookupEdgeName(path[0]).toString());
			assertEquals("East", graph.lookupEdgeName(path[1]).toString());

			// both rows of id 5; the row of id 6 lacks its not-null note
			DbExtension dbx = (DbExtension) graph.getExtension((byte) 3, (byte) 1);
			Var<?>[] shops = dbx.get("shops", 5);
			assertArrayEquals(new String[] {"Baker", "Baker2"},
					new String[] {((Shop) shops[0]).title, ((Shop) shops[1]).title});
			assertEquals("fresh", ((Shop) shops[0]).note);
			assertNull(dbx.get("shops", 6));

			BndExtension bnd = (BndExtension) graph.getExtension((byte) 0, (byte) -127);
			assertEquals("Dbstadt", bnd.findByCoordinate(50.0, 10.005, null)[0].getName().toString());
			assertEquals(0, bnd.findByCoordinate(50.0, 10.018, null).length);
			// Dbstadt is of clazz 8, the filter asks for clazz 9
			assertEquals(0, bnd.findByCoordinate(50.0, 10.005, new ClazzFlagPredicate(0, (byte) 9)).length);

			PoiExtension poi = (PoiExtension) graph.getExtension((byte) 1, (byte) -127);
			// The query point 50.0/10.017 is 0.002 degrees of longitude from POI 32 at 10.019 and
			// 0.016 from POI 31 at 10.001.
			assertEquals(32, poi.findClosestPoiByCoordinate(50.0, 10.017, null).getId());
		} finally {
			graph.close();
		}

		// the class of the shops is missing when the graph is read again: the ratings behind them still read right
		byte[] gph = Files.readAllBytes(graphFile.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so the string index is also the byte
		// index. Offset 4 from the $ hits the final p, which turns $Shop into $Shoq.
		gph[new String(gph, StandardCharsets.ISO_8859_1).indexOf("$Shop") + 4] = 'q';
		Files.write(graphFile.toPath(), gph);
		graph = new Graph(graphFile, Log.empty(), Graph.SUPPORT_EXTENSIONS, false, null);
		try {
			DbExtension dbx = (DbExtension) graph.getExtension((byte) 3, (byte) 1);
			assertNull(dbx.get("shops", 5));
			Var<?>[] ratings = dbx.get("ratings", 5);
			// The ratings of id 5 keep insertion order: 4 for Baker, then 3 for Baker2.
			assertArrayEquals(new int[] {4, 3}, new int[] {((Rating) ratings[0]).rating, ((Rating) ratings[1]).rating});
		} finally {
			graph.close();
		}
	}
}
