/*
 * Keeps per-tile node, way and segment counters plus an optional in-memory node cache, and maps
 * coordinates to integer tile ids on a wrapping degree grid. The static methods snap a latitude or
 * longitude down to its tile's corner, pack the corner into an id, and list every tile that a
 * buffered point touches, wrapping across the antimeridian and the poles. Counters go in and out
 * of streams in a fixed order, while the cache, the output stream and the relevance flag are
 * transient and are not written.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

/**
 * Encapsulates a Tile, its node and way counters and an optional node cache.
 */
public class Tile implements Var<Tile>, Comparable<Tile> {

  public static final String SHARED_TILE_ID = "SHARED";

  /**
   * Packs the tile's lower-left corner as ((lat + 90) << 16) | (lon + 180), in whole degrees, as
   * built by getTileId(int, int).
   */
  private int id;
  /**
   * incNodeCounter counts nodes that are not lat/lon-only here and lat/lon-only nodes in
   * nFormNodes; estimateRamUsage weighs them at 24 and 16 bytes.
   */
  private long nComplexNodes;
  private long nFormNodes;
  private long nTiledWays;
  private long nTiledWaysNodes;
  private long nSegments;

  private transient OsmNodeCache osmNodeCache;
  private transient OutStreamDisk outStreamDisk;
  private transient boolean isRelevantTile;

  public Tile() {
  }

  public Tile(int id) {
    this.id = id;
  }

  /**
   * Orders by total node count in descending order, so a sort puts the busiest tiles first; equal
   * totals compare as 0.
   */
  @Override
  public int compareTo(Tile that) {
    long that_nNodes = that.nFormNodes + that.nComplexNodes;
    long this_nNodes = this.nFormNodes + this.nComplexNodes;
    if (that_nNodes > this_nNodes)
      return 1;
    if (that_nNodes < this_nNodes)
      return -1;
    return 0;
  }

  /**
   * Creates the cache on first use; every cached node is also counted, so the node counters grow
   * with each call.
   */
  public void cacheOsmNode(OsmNode osmNode) {
    if (null == osmNodeCache)
      osmNodeCache = new OsmNodeCache();
    osmNodeCache.add(osmNode);
    incNodeCounter(osmNode.isLatLonOnly());
  }

  /**
   * Rebuilds the cache from a file whose first byte must be the OsmNode type id; the counters are
   * not touched and only feed the progress text. An OutOfMemoryError clears the cache and returns
   * false, and any other failure is rethrown wrapped in a RuntimeException.
   */
  public boolean cacheOsmNodes(File osmNodesFile, Log log) {
    int nNodes = 0;
    InStream inStream = null;
    try {
      osmNodeCache = new OsmNodeCache();
      inStream = new InStreamDisk(osmNodesFile);
      if (VarTypeDesk.typeIdOf(OsmNode.class) != inStream.readByte()) {
        throw new RuntimeException("Wrong Node File " + osmNodesFile.getAbsolutePath());
      }
      OsmNode osmNode = new OsmNode();
      while (!inStream.isEof()) {
        osmNode.readFromStream(inStream);
        osmNodeCache.add(osmNode);
        // Logs progress once per 5,000,000 nodes read.
        if (++nNodes % 5000000 == 0) {
          log.progress(Utils.DF(nNodes) + " of " + Utils.DF(getNumberOfNodes()) + " nodes cached (" + Tile.getTileName(id) + ") - " + Utils.MB());
        }
      }

      log.progress("Sorting");
      // The cache is sorted once, after the last node is added and before true is returned.
      osmNodeCache.sort();
    } catch (OutOfMemoryError ome) {
      log.warn("Wrong estimation of free memory - " + Utils.MB());
      log.debug("NodeCache used for Complex: " + Utils.DF(osmNodeCache.getUsedCache()));
      osmNodeCache.clear();
      return false;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      // Runs on success and on failure, so the log shows how far loading got before the stream is
      // closed.
      log.info(Utils.DF(nNodes) + " of " + Utils.DF(getNumberOfNodes()) + " nodes cached (" + Tile.getTileName(id) + ") - " + Utils.MB());
      if (inStream != null) inStream.close();
    }
    return true;
  }

  /**
   * Needs a loaded cache; after clearCache the field is null and this call throws
   * NullPointerException.
   */
  public Node lookupNode(long key) {
    return osmNodeCache.getAsNode(key);
  }

  public boolean containsNode(long key) {
    return osmNodeCache.contains(key);
  }

  public void clearCache() {
    if (osmNodeCache != null) {
      osmNodeCache.clear();
      osmNodeCache = null;
    }
  }

  @Override
  public String toString() {
    String s = "Id:" + id + " (" + getTileName(id) + ")"
        + " Coords:" + Utils.DF(nFormNodes)
        + " Complex:" + Utils.DF(nComplexNodes);
    if (nTiledWays > 0)
      s += "\nWays:" + Utils.DF(nTiledWays) + " Nodes:" + Utils.DF(nTiledWaysNodes);
    if (nSegments > 0)
      s += " Segments:" + Utils.DF(nSegments);
    return s;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setRelevantTile(boolean isRelevantTile) {
    this.isRelevantTile = isRelevantTile;
  }

  public boolean isRelevantTile() {
    return isRelevantTile;
  }

  public void resetNodeCounter() {
    nFormNodes = nComplexNodes = 0;
  }

  public void incNodeCounter(boolean isLatLonOnly) {
    if (isLatLonOnly)
      nFormNodes++;
    else
      nComplexNodes++;
  }

  public void resetTiledWaysCounter() {
    nTiledWays = nTiledWaysNodes = 0;
  }

  public void incTiledWaysCounter() {
    nTiledWays++;
  }

  public void incTiledWaysNodesCounter(int addNum) {
    nTiledWaysNodes += addNum;
  }

  public void setNumberOfSegments(long nSegments) {
    this.nSegments = nSegments;
  }

  public long getNumberOfNodes() {
    return this.nFormNodes + this.nComplexNodes;
  }

  public long getNumberOfWays() {
    return this.nTiledWays;
  }

  public long getNumberOfWaysNodes() {
    return this.nTiledWaysNodes;
  }

  /**
   * With 1,000 complex and 2,000 form nodes this gives 24,000 + 32,000 = 56,000.
   */
  protected long estimateRamUsage() {
    return nComplexNodes * 24L + nFormNodes * 16L;
  }

  public void setOutStreamDisk(OutStreamDisk outStreamDisk) {
    this.outStreamDisk = outStreamDisk;
  }

  public OutStreamDisk getOutStreamDisk() {
    return outStreamDisk;
  }

  /**
   * For y = -10 and x = 20: tileY 80 and tileX 200, so the id is 80 << 16 | 200 = 5,243,080.
   */
  private static int getTileId(int y, int x) {
    int tileY = y + 90;
    int tileX = x + 180;
    // y,x -90..90,-180..180 => 0..180,0..360
    int id = (tileY << 16) | tileX;
    return id;
  }

  /**
   * Reverses the packing and pads each degree value to three digits through the +1000 trick: id
   * 5,243,080 gives y -10 and x 20, which becomes "S010E020", and zero takes the letter Z.
   */
  public static String getTileName(int tileId) {
    int y = (tileId >>> 16) - 90;
    int x = (tileId & 0xffff) - 180;
    String lon000 = String.valueOf(StrictMath.abs(x) + 1000);
    lon000 = lon000.substring(lon000.length() - 3);
    String lat000 = String.valueOf(StrictMath.abs(y) + 1000);
    lat000 = lat000.substring(lat000.length() - 3);
    return (y == 0 ? "Z" : y < 0 ? "S" : "N") + lat000 +
        (x == 0 ? "Z" : x < 0 ? "W" : "E") + lon000;
  }

  // +++++++++ global tiling methods +++++++++ //

  public static int getTileId(double lat, double lon, int tileSizeY, int tileSizeX) {
    int y = snapDownToY(lat, tileSizeY);
    int x = snapDownToX(lon, tileSizeX);
    return getTileId(y, x);
  }

  /**
   * True only when the point shifted both ways by the buffer stays in one tile: lat 10.9 with
   * buffer 0.2 and size 1 snaps to 10 and 11, so it is false.
   */
  public static boolean isInTileExlusive(double lat, double lon, double tileBuffer, int tileSizeY, int tileSizeX) {
    int y1 = snapDownToY(lat - tileBuffer, tileSizeY);
    int x1 = snapDownToX(lon - tileBuffer, tileSizeX);
    int y2 = snapDownToY(lat + tileBuffer, tileSizeY);
    int x2 = snapDownToX(lon + tileBuffer, tileSizeX);
    return y1 == y2 && x1 == x2;
  }

  /**
   * A scratch buffer reused by every call, so getTileIds is synchronized and returns a trimmed
   * copy.
   */
  private static int[] tileIds = new int[128];

  public synchronized static int[] getTileIds(double lat, double lon, int tileSizeY, int tileSizeX, double tileBuffer, boolean spherical) {
    double tileBufferY = tileBuffer;
    double tileBufferX = tileBuffer;
    // At lat 50 with size 1 the latitude used is 51, whose cos is about 0.629, so a 0.1 buffer
    // widens to about 0.159 in x; the result is capped at one tile width.
    if (spherical) {
      // widen the x-buffer by the latitude taken one tile closer to the pole
      double y = lat < 0 ? StrictMath.max(lat - tileSizeY, -90) : StrictMath.min(lat + tileSizeY, 90);
      double xFactor = 1 / StrictMath.cos(StrictMath.toRadians(y));
      tileBufferX *= xFactor;
      if (tileBufferX > tileSizeX)
        tileBufferX = tileSizeX;
    }
    int y1 = snapDownToY(lat - tileBufferY, tileSizeY);
    int x1 = snapDownToX(lon - tileBufferX, tileSizeX);
    int y2 = snapDownToY(lat + tileBufferY, tileSizeY);
    int x2 = snapDownToX(lon + tileBufferX, tileSizeX);
    int count = 0;
    int y = y1;
    // Walks rows y1 to y2 and columns x1 to x2 using wrapping steps, so x1 > x2 still ends: lon
    // 179.95 with buffer 0.1 gives x1 179 and x2 -180, and incX(179, 1) reaches -180.
    for (; ; ) {
      int x = x1;
      for (; ; ) {
        int tileId = getTileId(y, x);
        tileIds[count++] = tileId;
        if (x == x2) {
          if (y == y2) {
            return Arrays.copyOf(tileIds, count);
          }
          break;
        }
        x = incX(x, tileSizeX);
      }
      y = incY(y, tileSizeY);
      incY(y, tileSizeY);
    }
  }

  /**
   * Shifts by 180 so floor acts on positive values, then folds into -90..89: lat -10.5 with size 1
   * gives floor(169.5) = 169, which becomes -11.
   */
  private static int snapDownToY(double lat, int tileSizeY) {
    double y = StrictMath.floor((lat + 180) / tileSizeY);
    y = (y * tileSizeY) % 180;
    if (y >= 90)
      y -= 180;
    return (int) y;
  }

  /**
   * lon -0.5 with size 1 gives floor(359.5) = 359, which folds to -1.
   */
  private static int snapDownToX(double lon, int tileSizeX) {
    double x = StrictMath.floor((lon + 360) / tileSizeX);
    x = (x * tileSizeX) % 360;
    if (x >= 180)
      x -= 360;
    return (int) x;
  }

  /**
   * Wraps past the pole: 89 + 1 gives 270 % 180 = 90, which becomes -90.
   */
  private static int incY(int y, int dy) {
    y = (y + dy + 180) % 180;
    if (y >= 90)
      y -= 180;
    return y;
  }

  private static int incX(int x, int dx) {
    x = (x + dx + 360) % 360;
    if (x >= 180)
      x -= 360;
    return x;
  }

  /**
   * The field order must match readFromStream exactly.
   */
  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeInt(id);
    outStream.writeLong(nComplexNodes);
    outStream.writeLong(nFormNodes);
    outStream.writeLong(nTiledWays);
    outStream.writeLong(nTiledWaysNodes);
    outStream.writeLong(nSegments);
  }

  /**
   * Overwrites the id and all counters in place; the cache, the output stream and the relevance
   * flag keep their values.
   */
  @Override
  public Tile readFromStream(InStream inStream) {
    this.id = inStream.readInt();
    this.nComplexNodes = inStream.readLong();
    this.nFormNodes = inStream.readLong();
    this.nTiledWays = inStream.readLong();
    this.nTiledWaysNodes = inStream.readLong();
    this.nSegments = inStream.readLong();
    return this;
  }
}
