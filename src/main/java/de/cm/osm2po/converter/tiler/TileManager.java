/*
 * Splits OSM nodes into one disk file per tile, chosen from each node's lat and lon, then offers
 * the kept tiles as a sorted list and in memory-sized batches. Nodes go through tileNode into
 * streams owned by tileMap. closeNodeTiling closes those streams, deletes unwanted files and moves
 * the remaining tiles into tileArray. getTile, compressTiles, createTileFromNodeIds and the
 * iterator all read tileArray, so closeNodeTiling must run before them. compressTiles and
 * createTileFromNodeIds rescan each node file against a set of node ids. writeToFile and
 * readFromFile keep the settings, counters and tile list in tm_info.2po inside the work directory.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntTHashMap;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.SortableTArray;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Var supplies the writeToStream/readFromStream pair; Iterable hands out batches of tiles whose
 * nodes are cached in memory.
 */
public class TileManager implements Var<TileManager>, Iterable<List<Tile>> {

	/**
	 * Initial capacity of tileMap and default value of the maxTilesPerLoop property.
	 */
	public static final int MAX_EXPECTED_TILES = 1024;

	public static final String FILENAME = "tm_info.2po";

	/**
	 * Each tile's node file; tiling, compressTiles, createTileFromNodeIds and the iterator find a
	 * tile's nodes only through this name, so it must stay the same between writing and reading.
	 */
	public static String TILED_NODES_FILENAME(int tileId) {
		return "tn_" + Tile.getTileName(tileId) + ".2po";
	}

	public static String TILED_WAYS_FILENAME(int tileId) {
		return "jw_" + Tile.getTileName(tileId) + ".2po";
	}

	private String prefix;

	private boolean singleTileMode;
	private boolean checkId62;
	private Tile singleTile;
	private int tileSizeY;
	private int tileSizeX;
	private int tileThreshold;
	private double tileBuffer;
	private long nWays;
	private long nRelations;
	private long nSharedWays;
	private long nSharedWaysNodes;
	private long nSharedSegments;

	/**
	 * Transient fields are not written by writeToStream; createFromFile sets only log and workDir,
	 * so reservedXmx and maxTilesPerLoop stay 0 there.
	 */
	private transient long reservedXmx;
	private transient Log log;
	private transient File workDir;
	private transient int maxTilesPerLoop;
	/**
	 * Holds tiles by id only while nodes are being tiled; closeNodeTiling clears it.
	 */
	private transient IntTHashMap<Tile> tileMap = new IntTHashMap<Tile>(MAX_EXPECTED_TILES);
	/**
	 * Sorted tiles set by closeNodeTiling, setTiles or readFromStream; null before any of them,
	 * which getNumberOfTiles reports as -1.
	 */
	private transient SortableTArray<Tile> tileArray;

	public TileManager() {
		// EMPTY
	}

	public TileManager(Config config) {
		log = config.getLog();
		workDir = config.getWorkDir();
		prefix = config.getPrefix();
		reservedXmx = config.getReservedXmx();
		// A missing property falls back to 1024 tiles; a non-numeric one throws
		// NumberFormatException.
		maxTilesPerLoop = Integer.parseInt(config.getProperty("maxTilesPerLoop", String.valueOf(MAX_EXPECTED_TILES)));
		// With the default 0 no tile is dropped for its count, since a node count can't fall below
		// 0.
		tileThreshold = Integer.parseInt(config.getProperty("tileThreshold", "0"));

		tileSizeY = 10;
		tileSizeX = 10;
		tileBuffer = 1.0;
		singleTileMode = false;
		checkId62 = Boolean.valueOf(config.getProperty("checkId62", "true"));

		// Comma-separated tokens, applied left to right so later ones win: "20x30" sets
		// tileSizeY=20 and tileSizeX=30; a token with "x" that does not split into exactly two
		// parts, such as "x", turns on single tile mode; any other token is tried as the tile
		// buffer, e.g. "0.5".
		String strTileMode = config.getProperty("tileSize");
		if (strTileMode != null) {
			String[] params = strTileMode.split(",");
			for (int i = 0; i < params.length; i++) {
				params[i] = params[i].trim();

				if (params[i].indexOf("x") != -1) {
					String[] yx = params[i].split("x");
					if (yx.length == 2) {
						tileSizeY = Integer.parseInt(yx[0]);
						tileSizeX = Integer.parseInt(yx[1]);
						singleTileMode = false;
					} else {
						singleTileMode = true;
					}
				} else {
					try {
						tileBuffer = Double.parseDouble(params[i]);
					}

					catch (NumberFormatException ignore) {
						// Unparsable tokens are dropped silently unless they contain "c", which
						// only logs a warning.
						if (params[i].indexOf("c") != -1) {
							log.warn("tileSize switch 'c' is deprecated");
						}
					}
				}
			}

		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public void setTileSizeY(int tileSizeY) {
		this.tileSizeY = tileSizeY;
	}

	public int getTileSizeX() {
		return tileSizeX;
	}

	public void setTileSizeX(int tileSizeX) {
		this.tileSizeX = tileSizeX;
	}

	public double getTileBuffer() {
		return tileBuffer;
	}

	public void setTileBuffer(double tileBuffer) {
		this.tileBuffer = tileBuffer;
	}

	public boolean isSingleTileMode() {
		return singleTileMode;
	}

	public boolean isCheckId62() {
		return checkId62;
	}

	public void setSingleTileMode(boolean singleTileMode) {
		this.singleTileMode = singleTileMode;
	}

	public File getWorkDir() {
		return workDir;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	public long getNumberOfWays() {
		return nWays;
	}

	public void setNumberOfWays(long wayCounter) {
		this.nWays = wayCounter;
	}

	public long getNumberOfRelations() {
		return nRelations;
	}

	public void setNumberOfRelations(long relationCounter) {
		this.nRelations = relationCounter;
	}

	public long getNumberOfSharedWays() {
		return nSharedWays;
	}

	public void setNumberOfSharedWays(long nSharedWays) {
		this.nSharedWays = nSharedWays;
	}

	public long getNumberOfSharedWaysNodes() {
		return nSharedWaysNodes;
	}

	public void setNumberOfSharedWaysNodes(long nSharedWaysNodes) {
		this.nSharedWaysNodes = nSharedWaysNodes;
	}

	public long getNumberOfSharedSegments() {
		return nSharedSegments;
	}

	public void setNumberOfSharedSegments(long nSharedSegments) {
		this.nSharedSegments = nSharedSegments;
	}

	/**
	 * In single tile mode tile 0 is created on the first node, marked relevant at once and fed
	 * every node; its file, like every node file, starts with the OsmNode type byte.
	 */
	public void tileNode(OsmNode osmNode) {
		if (singleTileMode) {
			if (null == singleTile) {
				singleTile = new Tile(0);
				singleTile.setRelevantTile(true);
				File tileFile = new File(workDir, TILED_NODES_FILENAME(0));
				singleTile.setOutStreamDisk(new OutStreamDisk(tileFile));
				singleTile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
				tileMap.put(0, singleTile);
			}
			singleTile.incNodeCounter(osmNode.isLatLonOnly());
			osmNode.writeToStream(singleTile.getOutStreamDisk());
		} else {
			tileNodeIntern(osmNode);
		}
	}

	/**
	 * The node is written to every tile returned for its position and tileBuffer, but only the
	 * tile whose id equals tileId is marked relevant. A tile that never holds such a node stays
	 * not relevant, and closeNodeTiling deletes its file.
	 */
	private void tileNodeIntern(OsmNode osmNode) {
		double lat = osmNode.getLat();
		double lon = osmNode.getLon();

		int tileId = Tile.getTileId(lat, lon, tileSizeY, tileSizeX);
		int[] tileIds = Tile.getTileIds(lat, lon, tileSizeY, tileSizeX, tileBuffer, true);

		for (int i = 0; i < tileIds.length; i++) {

			Tile tile = tileMap.get(tileIds[i]);
			if (null == tile) {
				// A new tile writes the leading type byte before any node; compressTiles copies
				// that byte and createTileFromNodeIds skips it.
				tile = new Tile(tileIds[i]);
				File tileFile = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
				OutStreamDisk sod = new OutStreamDisk(tileFile);
				sod.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
				tile.setOutStreamDisk(sod);
				tileMap.put(tileIds[i], tile);
			}
			tile.incNodeCounter(osmNode.isLatLonOnly());
			if (tileId == tileIds[i]) {
				tile.setRelevantTile(true);
			}
			osmNode.writeToStream(tile.getOutStreamDisk());
		}
	}

	/**
	 * Every stream is closed first. Tiles under tileThreshold lose relevance, e.g. threshold 100
	 * with 80 nodes, and their files are deleted along with those that were never relevant. The
	 * rest take consecutive indices in tileArray and are sorted, and tileMap is emptied.
	 */
	public void closeNodeTiling() {
		int idx = 0;
		int nDeletedTiles = 0;

		tileArray = new SortableTArray<Tile>();

		for (IntTHashMap.KeyVal<Tile> kvTile : tileMap) {
			Tile tileInfo = kvTile.getVal();
			if (tileInfo.getNumberOfNodes() < tileThreshold) {
				log.debug("Setting Tile " + Tile.getTileName(tileInfo.getId()) + " to not relevant. Number of nodes " + tileInfo.getNumberOfNodes() + " < " + tileThreshold);
				tileInfo.setRelevantTile(false);
			}

			tileInfo.getOutStreamDisk().close();
			if (tileInfo.isRelevantTile()) {
				tileArray.set(idx++, tileInfo);
			} else {
				File file = new File(workDir, TILED_NODES_FILENAME(tileInfo.getId()));
				log.debug("Deleting file " + file.getName());
				file.delete();
				nDeletedTiles++;
			}
		}
		if (nDeletedTiles > 0) {
			log.debug(nDeletedTiles + " empty Tiles removed.");
		}
		tileMap.clear();

		tileArray.sort();
	}

	/**
	 * -1 means no tile list exists yet, which differs from a closed tiling that kept 0 tiles.
	 */
	public int getNumberOfTiles() {
		if (null == tileArray) {
			return -1;
		}
		return (int) tileArray.getSize();
	}

	public Tile getTile(int idx) {
		return tileArray.get(idx);
	}

	public final String getTileSizeInfoString() {
		String s = "";
		if (!singleTileMode) {
			s = "TileSize is " + tileSizeY + "x" + tileSizeX + " with a buffer of " + tileBuffer;
		} else {
			s = "TileSize disabled, using SingleTileMode";
		}
		return s;
	}

	public final String toString() {
		int countTiles = 0;

		if (tileArray != null) {
			countTiles = (int) tileArray.getSize();
		}

		String s = "Prefix:" + prefix + " IdCheck62:" + checkId62 + " Ways:" + Utils.DF(nWays) + " Relations:" + Utils.DF(nRelations);

		if (nSharedWays > 0) {
			s += "\nSharedWays:" + Utils.DF(nSharedWays) + " SharedWaysNodes:" + Utils.DF(nSharedWaysNodes);
		}

		if (nSharedWays > 0) {
			s += "\nSharedSegments:" + Utils.DF(nSharedSegments);
		}

		if (singleTileMode) {
			s += "\nTiles[1] SingleTileMode";
		} else {
			s += "\nTileSizeYX:" + tileSizeY + "x" + tileSizeX + " TileBuffer:" + tileBuffer + " Tiles[" + countTiles + "]:";
		}

		for (int i = 0; i < countTiles; i++) {
			Tile tile = tileArray.get(i);
			s += "\n[" + i + "] " + tile.toString();
		}
		return s;
	}

	/**
	 * Only the parent directory of file is used; the data is always read from tm_info.2po there,
	 * whatever the file's own name.
	 */
	public static TileManager createFromFile(File file) {
		TileManager tm = new TileManager();
		tm.log = new Log();
		tm.workDir = file.getParentFile();
		tm.readFromFile();
		return tm;
	}

	/**
	 * The leading byte must be TileManager's type id, otherwise a RuntimeException names the file.
	 */
	public TileManager readFromFile() {
		File tmFile = new File(workDir, FILENAME);
		log.debug("Reading TileFile " + tmFile.getName());
		InStream inStream = new InStreamDisk(tmFile);
		byte varType = inStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(TileManager.class)) {
			throw new RuntimeException("Unexpected VarType " + varType + " in " + tmFile.getAbsolutePath());
		}
		readFromStream(inStream);
		inStream.close();
		log.debug(toString());
		return this;
	}

	public TileManager writeToFile() {
		File tmFile = new File(workDir, FILENAME);
		log.debug("Writing TileInfos for '" + prefix + "' to " + tmFile.getName());
		OutStream outStream = new OutStreamDisk(tmFile);
		outStream.writeByte(VarTypeDesk.typeIdOf(TileManager.class));
		writeToStream(outStream);
		outStream.close();
		return this;
	}

	public void setTiles(Collection<Tile> tiles) {
		tileArray = new SortableTArray<Tile>();
		for (Tile tile : tiles) {
			tileArray.push(tile);
		}
		tileArray.sort();
	}

	/**
	 * The field order here is the file format and must match readFromStream exactly: booleans as
	 * int 1 or 0, tileBuffer as raw double bits, then the tile count and each tile. A null
	 * tileArray is written as 0 tiles.
	 */
	public void writeToStream(OutStream outStream) {
		new VarString(prefix).writeToStream(outStream);
		outStream.writeInt(singleTileMode ? 1 : 0);
		outStream.writeInt(checkId62 ? 1 : 0);
		outStream.writeInt(tileSizeY);
		outStream.writeInt(tileSizeX);
		outStream.writeLong(Double.doubleToRawLongBits(tileBuffer));
		outStream.writeLong(nWays);
		outStream.writeLong(nRelations);
		outStream.writeLong(nSharedWays);
		outStream.writeLong(nSharedWaysNodes);
		outStream.writeLong(nSharedSegments);

		int countTiles = null == tileArray ? 0 : (int) tileArray.getSize();
		outStream.writeInt(countTiles);
		for (int i = 0; i < countTiles; i++) {
			tileArray.get(i).writeToStream(outStream);
		}
	}

	public TileManager readFromStream(InStream inStream) {
		prefix = new VarString().readFromStream(inStream).toString();
		// Any value other than 1 reads as false.
		singleTileMode = inStream.readInt() == 1;
		checkId62 = inStream.readInt() == 1;
		tileSizeY = inStream.readInt();
		tileSizeX = inStream.readInt();
		tileBuffer = Double.longBitsToDouble(inStream.readLong());
		nWays = inStream.readLong();
		nRelations = inStream.readLong();
		nSharedWays = inStream.readLong();
		nSharedWaysNodes = inStream.readLong();
		nSharedSegments = inStream.readLong();
		tileArray = new SortableTArray<Tile>();

		int countTiles = inStream.readInt();
		for (int i = 0; i < countTiles; i++) {
			tileArray.set(i, new Tile().readFromStream(inStream));
		}
		return this;
	}

	/**
	 * Available memory minus the reserve, never below 0: e.g. 500 MB available with 600 MB
	 * reserved gives 0, so the iterator adds no further tile.
	 */
	private long estimateRemainingRam() {
		long ram = Utils.getMemoryAvailable();
		ram -= reservedXmx;
		if (ram < 0) {
			ram = 0;
		}
		return ram;
	}

	/**
	 * Each tile's node file is rewritten keeping only nodes whose id is in ndRefs, and the node
	 * counters are rebuilt from the kept nodes. The output goes to a .tmp file that replaces the
	 * original only after both streams are closed.
	 */
	public void compressTiles(LongArray ndRefs) {
		int nTiles = getNumberOfTiles();
		for (int i = 0; i < nTiles; i++) {
			Tile tile = getTile(i);
			tile.resetNodeCounter();
			File tileFile = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
			log.progress("Compressing " + tileFile.getName() + " (" + (i + 1) + " of " + nTiles + ")");
			File dir = tileFile.getParentFile();

			File tmpFile = new File(dir, tileFile.getName() + ".tmp");

			InStream inStream = new InStreamDisk(tileFile);
			OutStream outStream = new OutStreamDisk(tmpFile);
			byte typeId = inStream.readByte();
			outStream.writeByte(typeId);

			long nRead = 0;
			long nWritten = 0;

			OsmNode osmNode = new OsmNode();
			while (!inStream.isEof()) {
				nRead++;
				osmNode.readFromStream(inStream);
				if (ndRefs.contains(osmNode.getId())) {

					nWritten++;

					tile.incNodeCounter(osmNode.isLatLonOnly());

					osmNode.writeToStream(outStream);
				}
				// Progress is logged every 1,000,000 nodes read, whether kept or not.
				if (nRead % 1000000 == 0) {
					log.progress(tileFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten) + " elements");
				}
			}

			inStream.close();
			outStream.close();

			tileFile.delete();
			tmpFile.renameTo(tileFile);

			log.info(tileFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten) + " elements");
		}
	}

	/**
	 * Gathers, from every tile file, the nodes whose id is in ndRefs into one tile held only in
	 * memory. shrinkToSet runs on the caller's ndRefs once, before any lookup.
	 */
	public Tile createTileFromNodeIds(LongArray ndRefs) {
		Tile rescueTile = new Tile();

		log.info("Building set of " + Utils.DF(ndRefs.getSize()) + " NodeRefs");
		ndRefs.shrinkToSet();

		int nTiles = getNumberOfTiles();
		log.info("Creating pseudo tile for " + Utils.DF(ndRefs.getSize()) + " NodeRefs");
		for (int i = 0; i < nTiles; i++) {
			Tile tile = getTile(i);
			File nodeFile = new File(workDir, TILED_NODES_FILENAME(tile.getId()));

			log.progress("Filtering " + nodeFile.getName() + " (" + (i + 1) + " of " + nTiles + ")");

			InStream nodesInStream = new InStreamDisk(nodeFile);
			// Skips the leading type byte written at tiling time.
			nodesInStream.readByte();
			OsmNode osmNode = new OsmNode();
			while (!nodesInStream.isEof()) {
				osmNode.readFromStream(nodesInStream);
				if (ndRefs.contains(osmNode.getId())) {
					rescueTile.cacheOsmNode(osmNode);
				}
			}
			nodesInStream.close();
		}
		return rescueTile;
	}

	/**
	 * Each next returns one batch of tiles with their nodes cached. hasNext first clears the
	 * caches of the previous batch and empties the list returned by next, which is the same object
	 * every time, so a caller must finish with a batch before calling hasNext again.
	 */
	@Override
	public Iterator<List<Tile>> iterator() {
		return new Iterator<List<Tile>>() {

			private List<Tile> remainingList = tileArray.asList();

			private List<Tile> nextList = new ArrayList<Tile>();

			@Override
			public boolean hasNext() {
				for (Tile tile : nextList) {
					tile.clearCache();
				}
				nextList.clear();

				return !remainingList.isEmpty();
			}

			@Override
			public List<Tile> next() {
				log.debug("Caching nodes. " + remainingList.size() + " Tiles remaining");
				Tile tile;

				// Always cache the first tile, no matter how much ram is left
				tile = remainingList.get(0);
				nextList.add(tile);
				// If even the first tile fails to cache, an OutOfMemoryError is thrown instead of
				// returning a batch that would make no progress.
				if (!tile.cacheOsmNodes(new File(workDir, TILED_NODES_FILENAME(tile.getId())), log)) {
					throw new OutOfMemoryError("Increase Java Heap Space: -Xmx");
				}

				int maxTilesPerLoop = TileManager.this.maxTilesPerLoop;

				// Make sure we start with a clean heap.
				System.gc();

				// Try to find more tiles that fit into remaining ram
				for (int i = 1; i < remainingList.size(); i++) {
					tile = remainingList.get(i);

					long ramNeeded = tile.estimateRamUsage();
					long ramRemaining = estimateRemainingRam();

					// A tile is tried only if its estimate is below the current remaining RAM;
					// tiles that don't fit wait for a later batch. If caching still fails, the
					// reserve rises to 110% of memory now available, e.g. 400 MB gives 440 MB,
					// which lowers estimateRemainingRam for the rest of the scan.
					if (ramNeeded < ramRemaining) {

						boolean isCached = tile.cacheOsmNodes(new File(workDir, TILED_NODES_FILENAME(tile.getId())), log);
						System.gc();
						if (!isCached) {
							long ram = Utils.getMemoryAvailable();
							ram = (long) (ram * 1.1);
							log.warn("Increasing Reserved Xmx to " + Utils.DF(ram));
							reservedXmx = ram;
						} else {
							nextList.add(tile);
						}

						// The first tile counts toward the limit; the check runs only after a
						// fitting tile was tried.
						if (maxTilesPerLoop <= nextList.size()) {
							log.debug("Maximum number of tiles " + maxTilesPerLoop + " reached. Breaking loop. - " + Utils.MB());
							break;
						}
					}
				}
				// Cached tiles leave remainingList; skipped ones are tried again in the next
				// batch.
				remainingList.removeAll(nextList);
				return nextList;
			}

			@Override
			public void remove() {
				throw new RuntimeException(getClass().getName() + ".remove() not supported");
			}
		};
	}
}
