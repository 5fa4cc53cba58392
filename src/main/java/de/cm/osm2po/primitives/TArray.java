package de.cm.osm2po.primitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TArray<T> implements Iterable<T> {

  private static final int BLOCKBITS = 17;
  private static final int BLOCKSIZE = 1 << BLOCKBITS;
  private static final int BLOCKMASK = BLOCKSIZE - 1;

  // this can easily be expanded to an additional stage
  private static final int SLOTSIZE = 8192;

  public static final int NOTFOUND = Integer.MIN_VALUE;

  protected long maxIdx = -1L;
  private Object[] slots;

  /*
   * Initialize the array
   */
  public TArray() {
    slots = new Object[SLOTSIZE];
  }

  /**
   * Erases all elements from array.
   */
  public void clear() {
    for (int i = 0; i < SLOTSIZE; i++) {
      slots[i] = null;
    }
    maxIdx = -1;
  }

  public List<T> asList() {
    List<T> list = new ArrayList<T>();
    for (int i = 0; i < getSize(); i++) {
      list.add(get(i));
    }
    return list;
  }

  /**
   * Push element.
   */
  public void push(T t) {
    set(maxIdx + 1, t);
  }

  /**
   * Fill an array entry.
   *
   * @param idx The entrys index [0, MAXIDX].
   * @param obj The data.
   */
  @SuppressWarnings("unchecked")
  public void set(long idx, T obj) {
    if (idx < 0L) {
      throw new ArrayIndexOutOfBoundsException("" + idx);
    }

    if (idx > maxIdx) {
      maxIdx = idx;
    }

    int slotIdx = (int) (idx >>> BLOCKBITS);
    T[] block = (T[]) slots[slotIdx];
    if (null == block) {
      block = (T[]) new Object[BLOCKSIZE];
      slots[slotIdx] = block;
    }

    int blockIdx = (int) (idx & BLOCKMASK);
    block[blockIdx] = obj;
  }

  /**
   * Get an array entry.
   *
   * @param idx The entrys index [0, MAXIDX].
   */
  @SuppressWarnings("unchecked")
  public T get(long idx) {
    if (idx < 0L) {
      throw new ArrayIndexOutOfBoundsException("" + idx);
    }

    int slotIdx = (int) (idx >>> BLOCKBITS);
    T[] block = (T[]) slots[slotIdx];
    if (null == block) {
      return null;
    }

    int blockIdx = (int) (idx & BLOCKMASK);
    return block[blockIdx];
  }

  /**
   * Returns the number of entries between [0..MAXIDX]
   *
   * @return int MAXIDX+1
   */
  public long getSize() {
    return maxIdx + 1L;
  }

  /**
   * Use sorting and binary search, if you can.
   */
  public long searchAny(T searchValue) {
    for (long i = 0L; i <= maxIdx; i++) {
      if (get(i).equals(searchValue)) {
        return i;
      }
    }
    return NOTFOUND;
  }

  /**
   * Use sorting and binary search, if you can.
   * 
   * @return The indexes of all matching entries.
   */
  public final long[] searchAll(T searchValue) {
    long[] retArr = new long[10];
    int retArrSize = 0;
    for (long i = 0L; i <= maxIdx; i++) {
      if (searchValue.equals(get(i))) {
        if (retArrSize == retArr.length) {
          retArr = Arrays.copyOf(retArr, retArr.length * 2);
        }
        retArr[retArrSize++] = i;
      }
    }
    return Arrays.copyOf(retArr, retArrSize);
  }

  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private int idx = 0;

      @Override
      public boolean hasNext() {
        return idx < getSize();
      }

      @Override
      public T next() {
        return get(idx++);
      }

      @Override
      public void remove() {
        throw new RuntimeException("remove() not supported");
      }
    };
  }
  
  /**
   * Returns the size followed by the leading entries, cut off after about 70 characters.
   */
  @Override
  public String toString() {
    int n = (int)getSize();
    String s = "[" + n + "] ";
    for(int i=0; i<n; i++) {
      if(i>0) { s += ", "; }
      String v = get(i).toString();
      if(s.length() + v.length() > 70) {
        s += "...";
        break;
      }
      s += v;
    }
    return s;
  }
}
