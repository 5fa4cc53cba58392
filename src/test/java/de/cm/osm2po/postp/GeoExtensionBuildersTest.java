package de.cm.osm2po.postp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.handlers.GeoHandler;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Snd, Bnd and Poi extensions built by Main from geo.osm and read back through the graph
 * by the service's GeoHandler.
 */
public class GeoExtensionBuildersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Config config;
	private Graph graph;

	/**
	 * Runs one GeoHandler command with the given geocode and returns the response body as UTF-8
	 * text.
	 */
	private String fg(String cmd, String geocode) throws Exception {
		Properties request = new Properties();
		request.setProperty("geocode", geocode);
		byte[] body = new GeoHandler().handle(cmd, config, graph, request, null).responseBody;
		return new String(body, StandardCharsets.UTF_8);
	}

	@Test
	public void geoCommandsAnswerFromTheBuiltExtensions() throws Exception {
		File workDir = new File(tmp.getRoot(), "test");
		// postp.1 reads the POIs from test_pois.2po in workDir; ntr.clazz 1 and 2 take pubs and
		// cafes as POIs.
		File graphFile = TestGraphs.build(tmp.getRoot(), "geo.osm", "cmd=tzjsgp",
				"rtr.support.boundaries=true", "disablePreFilter=true",
				"nodeTagResolver.class=de.cm.osm2po.converter.tiler.Poi2poWriterTagResolver",
				"ntr.clazz.1=amenity/pub", "ntr.clazz.2=amenity/cafe",
				"postp.0.class=de.cm.osm2po.postp.BndExtensionBuilder",
				"postp.1.class=de.cm.osm2po.postp.PoiExtensionBuilder2po", "postp.1.extensionId=1",
				"postp.1.file=" + new File(workDir, "test_pois.2po").getAbsolutePath(),
				"postp.2.class=de.cm.osm2po.postp.SndExtensionBuilder");
		// A Config of its own for the service side; postp.0.isolate is read by the
		// SndExtensionBuilder run with index 0 below.
		config = new Config("prefix=test", "workDir=" + workDir.getAbsolutePath(), "service.handler.poiExtensionId=1",
				"postp.0.isolate=true");
		graph = new Graph(graphFile, config.getLog(), Graph.SUPPORT_LATLON | Graph.SUPPORT_EXTENSIONS, false, config.getProps());
		try {
			// street names: prefix search, case-insensitive; the other street is not found
			String streets = fg("fgsn", "main");
			assertTrue(streets.contains("Main Street"));
			assertFalse(streets.contains("Side Street"));
			// isolated: the names still come from the graph, into a file of its own
			new SndExtensionBuilder().run(config, 0);
			assertTrue(new File(workDir, "test_2po_snd.ext").isFile());

			// boundaries: by name, and at a point inside both, inside the outer only, outside
			assertTrue(fg("fgbn", "altst").contains("Altstadt"));
			String both = fg("fgbc", "50.0,10.005");
			assertTrue(both.contains("Altstadt") && both.contains("Landkreis"));
			String outer = fg("fgbc", "50.0,10.018");
			assertTrue(outer.contains("Landkreis") && !outer.contains("Altstadt"));
			// No boundary at the point is an error, not an empty answer.
			try {
				fg("fgbc", "50.05,10.05");
				fail("a point outside every boundary");
			} catch (ServiceException e) {
				assertEquals(ErrorEnum.ERR_NO_DATA_FOUND, e.getError());
			}

			// POIs from the _pois.2po: the closest one, and one by name
			String closest = fg("fgpc", "50.0,10.017");
			assertTrue(closest.contains("Corner Cafe") && !closest.contains("Blue Anchor"));
			assertTrue(fg("fg", "*blue").contains("Blue Anchor"));
		} finally {
			graph.close();
			config.close();
		}
	}
}
