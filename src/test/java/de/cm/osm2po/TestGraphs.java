package de.cm.osm2po;

import de.cm.osm2po.misc.ArrayUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Builds a graph for a test as a user does: Main with cmd=tjsg on an OSM file of the test resources.
 */
public final class TestGraphs {

	private TestGraphs() {}

	/** @return dir/test/test_2po.gph, built from the resource; the keys given override the defaults */
	public static File build(File dir, String osmResource, String... keys) throws Exception {
		File osmFile = new File(dir, osmResource);
		try (InputStream is = TestGraphs.class.getResourceAsStream("/" + osmResource)) {
			Files.copy(is, osmFile.toPath());
		}
		String[] args = {"cmd=tjsg", "prefix=test", "workDir=" + new File(dir, "test").getAbsolutePath(),
				osmFile.getAbsolutePath()};
		Main.main(ArrayUtils.stringArrayConcat(args, keys));
		return new File(dir, "test/test_2po.gph");
	}
}
