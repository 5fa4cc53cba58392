/*
 * Runs Main end to end for each command and option, each test in its own subfolder of the
 * temporary folder. Most tests check the resulting graph as a vertices/edges string, and others
 * check the text dumps printed to standard out or the written log and bean files. copyDemo copies
 * demo.osm into the temporary folder before each test. For multistep commands, later calls reuse
 * the same folder name so that they find the earlier output.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.routing.Graph;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of Main on demo.osm (6 vertices, 7 segments in both directions), run as a user runs them.
 */
public class MainJobsTest {

	/**
	 * Package prefix for the parser and handler class names passed as keys.
	 */
	private static final String P = "de.cm.osm2po.converter.parser.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File demo;

	@Before
	public void copyDemo() throws Exception {
		demo = new File(tmp.getRoot(), "demo.osm");
		try (InputStream is = getClass().getResourceAsStream("/demo.osm")) {
			Files.copy(is, demo.toPath());
		}
	}

	/** Runs Main with prefix=dir workDir=tmp/dir, @return the graph file */
	private File main(String dir, String... args) {
		// The folder keys go first, ahead of the test's own arguments.
		String[] dirArgs = {"prefix=" + dir, "workDir=" + new File(tmp.getRoot(), dir)};
		Main.main(ArrayUtils.stringArrayConcat(dirArgs, args));
		return new File(tmp.getRoot(), dir + "/" + dir + "_2po.gph");
	}

	/** @return "vertices/edges" without the sentinels */
	private static String net(File graphFile) {
		Graph graph = new Graph(graphFile);
		// Subtracts the vertex slot 0 and the two sentinel edges, so demo.osm gives 6/14.
		String net = (graph.getLats().length - 1) + "/" + (graph.getEdgeIds().length - 2);
		graph.close();
		return net;
	}

	private static String stdout(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush ensures every println reaches the buffer. The finally block restores the old
		// stream even when run throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void readsOsmXmlFromStdin() throws Exception {
		InputStream in = System.in;
		System.setIn(new FileInputStream(demo));
		try {
			// No file argument is given, so the XML comes from the replaced System.in, which is
			// restored afterwards.
			assertEquals("6/14", net(main("in", "cmd=tjsg")));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void completeCmdBuildsTheGraph() {
		assertEquals("6/14", net(main("c", "cmd=c", demo.getPath())));
	}

	@Test
	public void readsRemoteFile() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/demo.osm", exchange -> {
			// The content length is set to the file length before the body is copied.
			exchange.sendResponseHeaders(200, demo.length());
			Files.copy(demo.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/demo.osm";
			assertEquals("6/14", net(main("remote", "cmd=tjsg", url)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void compressorDropsInvalidWaysAsTheDumpShows() {
		// disablePreFilter keeps way 109 in tw_raw.2po, so the dump before cmd=z still shows it.
		main("z", "cmd=t", "disablePreFilter=true", demo.getPath());
		String ways = new File(tmp.getRoot(), "z/tw_raw.2po").getPath();
		String before = stdout(() -> main("z", "cmd=d", ways));
		main("z", "cmd=z");
		String after = stdout(() -> main("z", "cmd=d", ways));
		// The trailing space keeps Id:101 from matching longer ids such as Id:1010.
		assertTrue(before.contains("Id:109 ") && before.contains("Id:101 "));
		assertFalse(after.contains("Id:109 "));
		assertTrue(after.contains("Id:101 ") && after.contains("Id:108 "));
	}

	@Test
	public void dumpOfSegmentedWaysListsTheirSegments() {
		main("sw", "cmd=tjs", demo.getPath());
		String out = stdout(() -> main("sw", "cmd=d", new File(tmp.getRoot(), "sw/sw_all.2po").getPath()));
		// Passes the dump as the failure message. Segment[1] must start a line, so at least an
		// index-1 segment is printed.
		assertTrue(out, out.contains("Id:102 Name:'North Street'") && out.contains("\nSegment[1] Id:"));
	}

	@Test
	public void mergesTwoConvertedFolders() throws Exception {
		main("a", "cmd=tj", demo.getPath());
		// The offsets keep b's node, way and relation ids apart from a's, so the merge holds both
		// copies: 12 vertices and 28 edges.
		main("b", "cmd=tj", "nodeIdOffset=100", "wayIdOffset=1000", "relationIdOffset=1000", demo.getPath());
		assertEquals("12/28", net(main("ab", "cmd=msg", "dirs=*" + tmp.getRoot() + ",a,b")));
		// both hold the way over the tile border at lat 50 among their shared ways: it is merged once
		File border = tmp.newFile("border.osm");
		Files.write(border.toPath(), ("<osm><node id=\"1\" lat=\"49.99\" lon=\"10\"/><node id=\"2\" lat=\"50.01\" lon=\"10\"/>"
				+ "<way id=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"primary\"/></way></osm>").getBytes());
		main("c", "cmd=tj", border.getPath());
		main("d", "cmd=tj", border.getPath());
		// One way gives 2 vertices and an edge in each direction.
		assertEquals("2/2", net(main("cd", "cmd=msg", "dirs=*" + tmp.getRoot() + ",c,d")));
	}

	@Test
	public void jobsRunEachCaseAsItsOwnConversion() {
		String root = tmp.getRoot() + "/";
		// log.1.file: the Config that reads the jobs would log into ./osm otherwise
		Main.main(new String[] {"jobs=a,b", "cmd=tjsg", demo.getPath(), "log.1.file=" + root + "jobs.log",
				".a.prefix=a", ".a.workDir=" + root + "a", ".b.prefix=b", ".b.workDir=" + root + "b",
				".b.joinFilter.class=de.cm.osm2po.converter.joiner.ClazzJoinFilter", ".b.joinFilter.clazzes=15"});
		assertEquals("6/14", net(new File(root + "a/a_2po.gph")));
		// Job b's join filter with clazzes=15 leaves a smaller net than job a's full 6/14.
		assertEquals("3/4", net(new File(root + "b/b_2po.gph")));
	}

	@Test
	public void debugHandlerPrintsTheParsedElements() {
		String out = stdout(() -> main("dbg", "cmd=t", "parser.handler.class=" + P + "OsmDebugParserHandler",
				demo.getPath()));
		for (String line : new String[] {"NODE 5 50.01 10.01", "WAY 104", "    REF 5", "    TAG oneway = yes",
				"RELATION 201", "    MEMBER node via 2", "    TAG restriction = no_left_turn"}) {
			// Wrapping in line breaks forces each expected line to match a whole line, including
			// its four-space indent.
			assertTrue(line, out.contains("\n" + line + "\n"));
		}
	}

	@Test
	public void quickNetWritesItsBeanAndLoadbeanReadsIt() throws Exception {
		File osm = tmp.newFile("quick.osm"), bean = new File(tmp.getRoot(), "qn/net.bean");
		Files.write(osm.toPath(), ("<osm><node id=\"1\" lat=\"50\" lon=\"10\"/><node id=\"2\" lat=\"50\" lon=\"11\"/>"
				+ "<way id=\"7\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"primary\"/></way></osm>")
				.getBytes());
		main("qn", "cmd=t", "parser.handler.class=" + P + "QuickNet", "parser.handler.beanFile=" + bean, osm.getPath());
		// loadbean.net makes the Config load the bean file under the name net.
		Config config = new Config("workDir=" + tmp.getRoot(), "loadbean.net=" + bean);
		QuickNet net = (QuickNet) config.getBean("net").get();
		QuickNet.QuickWay way = net.ways().iterator().next();
		assertEquals(2, net.nodes().size());
		assertEquals(7, way.id);
		// ndRefs[1] is node 2, at lon 11.
		assertEquals(11f, net.node(way.ndRefs[1]).lon, 0);
		// The way's tags are held as indexes that getTag turns back into key=value.
		assertEquals("highway=primary", net.getTag(way.tags[0]));
		// nodes without tags keep an empty array
		assertEquals(0, net.node(way.ndRefs[0]).tags.length);
		config.close();
	}

	@Test
	public void emptyGraphParserGivesAGraphWithoutVertices() {
		assertEquals("0/0", net(main("empty", "cmd=tjsg", "parser.class=" + P + "EmptyGraphParser")));
	}

	@Test
	public void arbitraryParserTakesWaysBeforeNodes() throws Exception {
		List<String> lines = Files.readAllLines(demo.toPath());
		// nodes 4, 5 and 6 after the ways: without the key the first way ends the nodes, these are lost
		List<String> nodes = lines.stream().filter(l -> l.contains("lat=\"50.010\"")).collect(Collectors.toList());
		lines.removeAll(nodes);
		// Inserts the moved nodes before the last line, ahead of the closing tag.
		lines.addAll(lines.size() - 1, nodes);
		File osm = tmp.newFile("arbitrary.osm");
		Files.write(osm.toPath(), lines);
		assertEquals("6/14", net(main("arb", "cmd=tjsg", "parser.arbitrary=true", osm.getPath())));
	}

	@Test
	public void joinRereaderReplaysTheJoinedWaysThroughItsFilter() throws Exception {
		main("rr", "cmd=tj", demo.getPath());
		// The postprocessor runs on the rr folder written by the previous call.
		main("rr", "cmd=p", "postp.0.class=de.cm.osm2po.postp.JoinRereader",
				"postp.0.joinFilter.class=de.cm.osm2po.converter.joiner.DisconnectorJoinFilter",
				"postp.0.joinFilter.disco.level=1");
		// the 13 nodes of the 6 joined ways
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "rr/rr_2po.log").toPath()));
		assertTrue(log.contains("13 nodes diconnected."));
	}
}
