package de.cm.osm2po.primitives;

/**
 * Combines a <code>LongArray</code> containing keys and a <code>LongArray</code> containing key-related values.
 * Keys may be duplicated, it acts like a bag.
 */
public class LongLongBag implements Var<LongLongBag> {
  
  private LongArray values = new LongArray();
  private LongArray keys = new LongArray(values);
  
  public static final long NULLVALUE = Long.MIN_VALUE;
  
  private long size;
  
  /**
   * @return The total number of keys and values in this bag.
   */
  public long getSize() {
    return size;
  }
  
  /**
   * Purges this bag completely.
   */
  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }
  
  /**
   * Adds a new pair of key and corresponding value for future queries.
   * Afterwards the keys are no longer marked as sorted.
   */
  public void add(long key, long value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }
  
  /**
   * Returns one out of zero, one or more values corresponding to the given key
   * @return any value mapped to the given <code>key</code>, or <code>NULLVALUE</code>
   */
  public long get(long key) {
    long idx = keys.searchAny(key);
    if (LongArray.NOTFOUND == idx) return NULLVALUE;
    else return values.get(idx);
  }
  
  /**
   * Returns 0, one or more values corresponding to the given key.
   * @return a list of values mapped to the given <code>key</code>, may be <code>null</code>
   */
  public long[] getAll(long key) {
    long[] idxs = keys.searchAll(key);
    if (null == idxs) return null;
    long[] vals = new long[idxs.length];
    for (int i = 0; i < idxs.length; i++) {
      vals[i] = values.get(idxs[i]);
    }
    return vals;
  }
  
  /**
   * Sorts the keys in this bag and reorders the related values.
   */
  public void sort() {
    keys.sort();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    if (size != keys.getSize()) throw new RuntimeException("Size of Bag and underlying data differ");
    outStream.writeLong(size);
    outStream.writeByte(keys.isSorted() ? (byte) 1 : (byte) 0);
    for (long i = 0; i < size; i++) {
      outStream.writeLong(keys.get(i));
      outStream.writeLong(values.get(i));
    }
  }

  @Override
  public LongLongBag readFromStream(InStream inStream) {
    clear();
    long n = inStream.readLong();
    boolean isSorted = inStream.readByte() != 0;
    for (long i = 0; i < n; i++) {
      long key = inStream.readLong();
      long val = inStream.readLong();
      add(key, val);
    }
    if (isSorted) sort();
    return this;
  }
  
}
