/*
 * Streams every way from the shared-way file and then from each tile's way file as one Iterator
 * that is also its own Iterable, so it can be traversed only once. The constructor takes the tile
 * list from TileManager, sums the expected way counts and opens the first non-empty file. next
 * reads a way and then calls gotoNext, which moves on when a file reaches eof and checks the count
 * after the last one.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Iterator;

public class JoinedWaysIterator implements Iterator<Way>, Iterable<Way>{
  
  /**
   * Index 0 holds the shared-way file, and indexes 1..n hold the tile files in TileManager order.
   */
  private File[] tileFiles;
  
  /**
   * A single Way object is reused: next refills and returns it, so a reference kept by the caller
   * is overwritten by the following call.
   */
  private Way way;
  /**
   * Sum of the shared ways and all tile way counts, compared with nWaysRead once the last file
   * ends.
   */
  private long nWaysExpected;
  private long nWaysRead;
  
  private int nextTileIdx;
  private InStream is;

  private Log log;
    
  public JoinedWaysIterator(Config config) {
    File workDir = config.getWorkDir();
    final TileManager tm = new TileManager(config).readFromFile();
    final int nTiles = tm.getNumberOfTiles();
    tileFiles = new File[nTiles+1];
    tileFiles[0] = new File(workDir, Joiner.WAY_FILENAME_SHARED);
    nWaysExpected = tm.getNumberOfSharedWays();
    for(int i=0; i<nTiles; i++) {
      Tile tile = tm.getTile(i);
      nWaysExpected += tile.getNumberOfWays(); 
      tileFiles[i+1] = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
    }
    nextTileIdx = 0;
    is = null;
    way = new Way();
    log = config.getLog();
    way = new Way();
    gotoNext();
  }
  
  private boolean gotoNext() {
    // Files are switched only when none is open yet or the current one is exhausted; otherwise the
    // next way is already available.
    if (null == is || is.isEof()) {
      for(;;) {
        // On the first pass no stream is open yet, so only later passes close the previous one.
        if (nextTileIdx > 0) {
          is.close();
        }
        if (nextTileIdx < tileFiles.length) {
          File file = tileFiles[nextTileIdx];
          nextTileIdx++;
          log.debug(getClass().getSimpleName() + ": Reading from " + file.getName());
          is = new InStreamDisk(file);
          // Each file must start with Way's type id byte; any other value stops reading with a
          // RuntimeException.
          byte varType = is.readByte();
          if (varType != VarTypeDesk.typeIdOf(Way.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
          }
          // A file holding only the type byte sends the loop on to the next file.
          if (!is.isEof()) {
            return true;    
          }
        } else if (is != null){
          is.close();
          is = null;
          // A count mismatch is only logged, and iteration still ends normally.
          if (nWaysRead != nWaysExpected) {
            log.error(getClass().getSimpleName() + ": " + Utils.DF(nWaysRead) + " ways read but " +  Utils.DF(nWaysExpected) + " expected");
          }
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public boolean hasNext() {
    // is becomes null only after every file is exhausted, so this tells whether gotoNext found
    // another way.
    return is != null;
  }

  @Override
  public Way next() {
    if (null == is) return null;
    way.readFromStream(is);
    nWaysRead++;
    // Advancing right after the read lets hasNext answer without reading ahead.
    gotoNext();
    return way;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Remove not supported for " + getClass().getSimpleName());
  }

  @Override
  public Iterator<Way> iterator() {
    return this;
  }
  

}
