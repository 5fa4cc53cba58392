/*
 * Assigns each edge of an existing graph a level and appends the levels as an extension block to
 * the graph file. For each level, from the smallest cells to the largest, vertices are rastered
 * into square lat/lon cells. The vertices just outside each cell are collected as exits. A router
 * run from each exit through the cell marks the edges on paths to the other reached exits one
 * level higher. Only edges already at or above the current level are followed, so each level works
 * on the edges the previous one raised.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.util.Arrays;

/**
 * An <i>osm2po</i> module, that <i>appends</i> a new Extension
 * to an existing .gar-file.<br> Reads a native <i>osm2po</i>-.gar-file,
 * prepares, performs and stores enhanced routing meta data<br>
 * <b>Prerequisites:</b><br>
 * 1. A valid .gar must already exist.<br>
 * 2. The .gar must not contain an Extension-Block for this ID.<br>
 * <b>Config:</b><br>
 * See osm2po.properties
 */
public class MlgExtensionBuilder implements PostProcessor {

	/**
	 * Class byte of the extension block; as a byte it equals -128, so the log label built in run
	 * reads, for id 3, "#3(-128)".
	 */
	public static final byte EXTENSION_CLAZZ = (byte) 0x80;

	/**
	 * Bit flags taken from the configured id: 1 selects km costs instead of hour costs, 2 lets
	 * routing run against oneway direction, 4 ignores turn restrictions; 0 sets none.
	 */
	public static final byte ID_MASK_BASE = 0x00;
	public static final byte ID_MASK_FIND_SHORTEST = 0x01;
	public static final byte ID_MASK_IGNORE_ONEWAYS = 0x02;
	public static final byte ID_MASK_IGNORE_RESTRICTIONS = 0x04;

	private Log log;

	private Graph graph;

	/**
	 * Cell id to vertex ids for the level being processed; cleared and refilled by createRaster on
	 * every level.
	 */
	private IntIntBag cellVertexBag;
	/**
	 * Cell id of each vertex at the current level, indexed by vertex id; sized like the edge
	 * entries array, which this code treats as one slot per vertex.
	 */
	private int vertexCells[];

	/**
	 * Level of each edge by edge index; starts at 0 and is only ever set to level + 1, so after
	 * the last level it holds values 0 to nLevels.
	 */
	private byte[] edgeLevels;

	private short nLevels;

	private float maxCellSize;

	@Override
	public void run(Config config, int index) throws Exception {
		log = config.getLog();

		File graphFile = config.findGraphFile();
		if (null == graphFile)
			return;

		String maxLevelKey = Config.POSTP(index) + ".maxLevel";
		// The value must hold two comma-separated parts, the level count and the cell size of the
		// top level; a missing second part fails at rasts[1].
		String rasts[] = config.getProperty(maxLevelKey, "3,1.0").split(",");
		nLevels = Short.valueOf(rasts[0].trim());
		maxCellSize = Float.valueOf(rasts[1].trim());

		String idKey = Config.POSTP(index) + ".id";
		String strId = config.getProperty(idKey, "0");
		// Byte.parseByte throws for ids outside -128 to 127; the id's bits also select the routing
		// options below.
		byte id = Byte.parseByte(strId);

		String mli = "#" + id + "(" + EXTENSION_CLAZZ + ")";
		log.info("Building MultiLevels " + Arrays.toString(rasts) + " " + mli + " for " + graphFile.getName());

		// An extension with the same id and class already in the file ends the run before the
		// graph is loaded.
		if (new GraphHeader(graphFile).isExtensionExist(id, EXTENSION_CLAZZ)) {
			log.error("Extension " + mli + " already exists");
			return;
		}

		boolean findShortest = (id & MlgExtensionBuilder.ID_MASK_FIND_SHORTEST) != 0;
		boolean ignoreOneWays = (id & MlgExtensionBuilder.ID_MASK_IGNORE_ONEWAYS) != 0;
		boolean ignoreRestrictions = (id & MlgExtensionBuilder.ID_MASK_IGNORE_RESTRICTIONS) != 0;

		graph = new Graph(graphFile, log, 3, false, config.getProps());
		cellVertexBag = new IntIntBag();
		vertexCells = new int[graph.getEdgeEntries().length];
		edgeLevels = new byte[graph.getEdgeIds().length];

		// Levels must run in ascending order, since each level routes only over edges that the
		// previous level raised to it.
		for (byte level = 0; level < nLevels; level++) {
			runLevel(level, findShortest, ignoreOneWays, ignoreRestrictions);
		}

		// The graph is closed before the extension is written into the same file.
		graph.close();

		log.info("Writing MultiLevel-Extension to " + graphFile.getName());

		MlgExtension extension = new MlgExtension((byte) nLevels, maxCellSize, edgeLevels);

		GraphBuilder.addExtension(graphFile, id, EXTENSION_CLAZZ, extension);

		if (log.isEnabled(Log.LEVEL_DEBUG)) {
			logStatistics();
		}

		// The large arrays are released after writing, so getEdgeLevels returns null once run has
		// completed.
		edgeLevels = null;
		vertexCells = null;
		cellVertexBag.clear();
	}

	private void logStatistics() {
		// One slot more than nLevels, because edges on paths found at the top level get the value
		// nLevels.
		int ls[] = new int[nLevels + 1];

		for (int i = 0; i < edgeLevels.length; i++) {
			ls[edgeLevels[i]]++;
		}

		String s = "Distribution of " + nLevels + " levels:";
		for (int i = 0; i < ls.length; i++) {
			s += "\n[" + i + "] : " + Utils.DF(ls[i]) + " edges";
		}
		log.debug(s);
	}

	private void runLevel(byte level, boolean findShortest, boolean ignoreOneWays, boolean ignoreRestrictions) {
		MlgExtensionBuilderRouter router = new MlgExtensionBuilderRouter();

		createRaster(level);

		int nAllExits = 0;
		// Made distinct so each cell is processed once.
		int cellIds[] = ArrayUtils.intArrayDistinct(cellVertexBag.getKeys().toPrimitive());
		int nCells = cellIds.length;

		log.info(Utils.DF(cellVertexBag.getSize()) + " Vertices rastered into " + nCells + " cells");

		for (int c = 0; c < nCells; c++) {

			int cellId = cellIds[c];

			int exitVertexIds[] = findExits(cellId);

			int nExits = exitVertexIds.length;
			nAllExits += nExits;

			log.progress("Level " + (level + 1) + ": Cell " + Utils.DF(c + 1) + " of " + Utils
					.DF(nCells) + " #" + cellId + " :" + Utils.DF(nExits) + " Exits");

			for (int s = 0; s < nExits; s++) {

				int sourceId = exitVertexIds[s];

				// reset must come before every traverse, because init throws while the router is
				// still marked in use.
				router.reset();
				// Starts on the exit's edges into this cell and expands only from vertices inside
				// it, over edges whose level is at least level; exits outside the cell are marked
				// visited but not expanded.
				router.traverse(graph, cellId, vertexCells, level, edgeLevels, sourceId, findShortest, ignoreOneWays,
						ignoreRestrictions);

				for (int t = 0; t < nExits; t++) {
					if (t != s) {

						int targetId = exitVertexIds[t];

						// Exits the router did not reach yield no path; a reached one gives the
						// edges from the source exit through the cell to this exit.
						if (router.isVisited(targetId)) {

							int path[] = router.makePath(targetId);
							for (int p = 0; p < path.length; p++) {
								int edgeIdx = path[p];

								// edges connecting two exits of this cell
								// are raised to the next level
								edgeLevels[edgeIdx] = (byte) (level + 1);
							}
						}
					}
				}
			}
		}
		log.info("Level " + (level + 1) + ": " + Utils.DF(nAllExits)
				+ " exits found for " + Utils.DF(graph.getEdgeIds().length) + " Edges");
	}

	/**
	 * Exits are the vertices in other cells joined to this cell's vertices by an outgoing or
	 * incoming edge; a cell with no vertices yields an empty array.
	 */
	private int[] findExits(int cellId) {
		int n = 0;
		int vertexIds[] = cellVertexBag.getAll(cellId);
		// Starts with room for 1000 exits and doubles whenever it is full.
		int exitVertexIds[] = new int[1000];

		if (vertexIds != null) {

			int edgeTargetIds[] = graph.getEdgeTargetIds();
			int edgeSourceIds[] = graph.getEdgeSourceIds();

			for (int vx = 0; vx < vertexIds.length; vx++) {
				int vertexId = vertexIds[vx];

				// find exits (forward)
				int outEdgeIdxs[] = graph.findOutgoingEdges(vertexId);

				for (int ex = 0; ex < outEdgeIdxs.length; ex++) {
					int edgeIdx = outEdgeIdxs[ex];
					int targetId = edgeTargetIds[edgeIdx];
					int targetCellId = vertexCells[targetId];

					if (targetCellId != cellId) {
						if (exitVertexIds.length == n) {
							exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
						}
						exitVertexIds[n++] = targetId;
					}
				}

				// find exits (backward)
				int inEdgeIdxs[] = graph.findIncomingEdges(vertexId);

				for (int ex = 0; ex < inEdgeIdxs.length; ex++) {
					int edgeIdx = inEdgeIdxs[ex];
					int sourceId = edgeSourceIds[edgeIdx];
					int sourceCellId = vertexCells[sourceId];

					if (sourceCellId != cellId) {
						if (exitVertexIds.length == n) {
							exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
						}
						exitVertexIds[n++] = sourceId;
					}
				}
			}
		}
		// A vertex reached through several edges is added several times, so duplicates are removed
		// here.
		return ArrayUtils.intArrayDistinct(Arrays.copyOf(exitVertexIds, n));
	}

	/**
	 * Example with cellSize 1.0: lat 52.5 and lon 13.4 give row 142 and column 193, so the id is
	 * 142 << 16 | 193 = 9306305.
	 */
	private int calcCellId(double lat, double lon, double cellSize) {
		double y = StrictMath.floor((lat + 90) / cellSize);
		double x = StrictMath.floor((lon + 180) / cellSize);

		int ilat = (int) y;
		int ilon = (int) x;

		return ((ilat << 16) | ilon);
	}

	private void createRaster(byte level) {
		cellVertexBag.clear();

		float lats[] = graph.getLats();
		float lons[] = graph.getLons();

		// With 3 levels and maxCellSize 1.0, level 0 uses 0.25, level 1 uses 0.5 and level 2 uses
		// 1.0 degrees.
		float cellSize = maxCellSize;

		// cells double in size per level,
		// reaching maxCellSize at the top level
		cellSize /= Math.pow(2, (nLevels) - level - 1);
		log.info("Rastering Level " + (level + 1) + " (" + cellSize + ")");

		int nVertices = vertexCells.length;

		// Vertex ids start at 1; slot 0 is never rastered.
		for (int vertexId = 1; vertexId < nVertices; vertexId++) {

			int cellId = calcCellId(lats[vertexId], lons[vertexId], cellSize);
			cellVertexBag.add(cellId, vertexId);
			vertexCells[vertexId] = cellId;

			if (vertexId % 1000000 == 0) {
				log.progress(Utils.DF(vertexId) + " of " + Utils.DF(nVertices - 1) + " vertices rastered.");
			}
		}
		log.progress("Sorting");
		// Sorted once all vertices are added, before findExits looks cells up with getAll.
		cellVertexBag.sort();
	}


	public byte[] getEdgeLevels() {
		return edgeLevels;
	}
}
