package de.cm.osm2po.primitives;

/** 
  * An optimized array of Longs in ascending sequence writes values in blocks of 1M 
  * and stores the diff only as <code>Integer</code>. 
  * A new Index must not be less than the index before and the index must fit in the 
  * Range of a <code>Integer</code> to its preceding block start index. 
  * This type of array supports <code>get</code> and <code>push</code> but no <code>set</code>. 
  */
public class LongArrayAsc {
    
  private static final int BLOCK_SIZE = 1024 * 1024;
  
  private IntArray ptrs;
  private long[] deltas;
  private int 
    deltasIdx,
    blockSize;
  
  private long valGuard;
  
  public LongArrayAsc() {
    clear();
  }
  
  /**
   * @return The number of values stored in this array.
   */
  public long getSize() {
    return ptrs.getSize();
  } 
  
  /**
   * Resets this array to blank.
   */
  public void clear() {
    ptrs = new IntArray();
    valGuard = -1;
    blockSize = 0;
    deltas = new long[1024];
    deltasIdx = 0; 
  }
  
  /**
   * Returns the value stored under the given index. 
   */
  public long get(int index) {
    int deltaIdx = index / BLOCK_SIZE;
    return ptrs.get(index) + deltas[deltaIdx]; 
  }
  
  /**
   * Adds a monotonically increasing index to this array.
   * @param index
   * @return The order number of the stored value.
   */
  public long push(long index) {
    if (index < valGuard) throw new ArrayIndexOutOfBoundsException("Added value not in ascending sequence");
    valGuard = index;
    if (blockSize >= BLOCK_SIZE) {
      deltas[++deltasIdx] = index;
      blockSize = 0;
    }
    blockSize++;
    long idx = index - deltas[deltasIdx]; 
    if (idx > Integer.MAX_VALUE) throw new IllegalArgumentException("Index not in delta range");
    int intIdx = (int) idx;
    ptrs.push(intIdx);
    return ptrs.getSize()-1; 
  }

}
