package de.cm.osm2po.primitives;

/** 
 * A simple container for a growing sequence of <code>byte</code> values,
 * stored in lazily allocated blocks like {@link LongArray}.
 */
public final class ByteArray implements Swappable {

    private static final int
      BLOCKBITS = 17,
      BLOCKSIZE = 1 << BLOCKBITS, // 131072 values
      BLOCKMASK = BLOCKSIZE - 1,
      SLOTSIZE  = 32 * 1024;
    
    private long 
      maxIdx = -1;
    
    private byte[][] slots = new byte[SLOTSIZE][];
    
    public ByteArray() {
    }
    
    /**
     * Purges the content of this container.
     */
    public void clear() {
      for (int i = 0; i < SLOTSIZE; i++) {
        slots[i] = null;
      }
      maxIdx = -1;
    }
    
    /**
     * Stores a new value at the end of this container and increments the size by 1.
     */
    public void push(byte value) {
      set(maxIdx + 1, value);
    }
    
    private void set(long idx, byte value) {
      int slotIdx = (int) (idx >>> BLOCKBITS);
      byte[] block = slots[slotIdx];
      if (null == block) {
        block = new byte[BLOCKSIZE];
        slots[slotIdx] = block;
      }
      if (idx > maxIdx) {
        maxIdx = idx;
      }
      block[(int) (idx & BLOCKMASK)] = value;
    }
    
    /**
     * Returns the value stored under the given index in this container, 0 if never set.
     */
    public byte get(long idx) {
      if (idx < 0 ) throw new ArrayIndexOutOfBoundsException("" + idx);
      byte[] block = slots[(int) (idx >>> BLOCKBITS)];
      if (null == block) return 0;
      return block[(int) (idx & BLOCKMASK)];
    }

    @Override
    public void swap(long i, long j) {
      byte tmp = get(i);
      set(i, get(j));
      set(j, tmp);
    }

}
