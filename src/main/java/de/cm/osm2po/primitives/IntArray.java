package de.cm.osm2po.primitives;

import java.util.Arrays;

/** 
 * A simple container for a growing sequence of efficiently stored <code>int</code> values,
 * the <code>int</code> counterpart of {@link LongArray}.<br/>
 * <br/>
 * It provides a binary search based on a sorted sequence. <br/>
 * Swaps (e.g. while sorting) are passed on to an optional chained <code>Swappable</code>.<br/>
 * <br/>
 * The internal structure:<br/>
 * The array consists of up to 32K slots, each holding a lazily allocated block of 128K values.
 */
public final class IntArray implements Swappable {

    private static final long 
      MAXMEM  = 16 * 1024 * 1024 * 1024L; // 16GB
    
    private static final int
      TYPELEN = 4, // Bytes per int
      BLOCKBITS = 17,
      BLOCKSIZE = 1 << BLOCKBITS; // 131072 values
    
    private static final int
      BLOCKMASK = BLOCKSIZE - 1,
      SLOTSIZE  = (int)(MAXMEM / BLOCKSIZE / TYPELEN);
    
    public static final long
      NOTFOUND = Long.MIN_VALUE;
    
    public static final int
      NULLVALUE = Integer.MIN_VALUE;
    
    private long 
      maxIdx = -1;
    
    private int[][] slots = new int[SLOTSIZE][];
    
    // optional external object which is swapped along with this array
    private Swappable swappable;
    
    private boolean isSorted = false;
    
    /**
     * Associates this Container with an extern swappable object.
     */
    public IntArray(Swappable swappable) {
      this.swappable = swappable;
    }

    public IntArray() {
    }
    
    /**
     * Purges the content of this container.
     */
    public void clear() {
      for (int i = 0; i < SLOTSIZE; i++) {
        slots[i] = null;
      }
      maxIdx = -1;
      isSorted = false;
    }
    
    /**
     * Stores a new value at the end of this container and increments the size by 1.
     */
    public void push(int value) {
      set(maxIdx + 1, value);
    }
    
    /**
     * @return <code>true</code> iff this container has been sorted recently.
     */
    public boolean isSorted() {
      return isSorted;
    }
    
    /**
     * Stores the value under the given index, the size grows up to idx + 1 in any case.
     */
    public void set(long idx, int value) {
      if (idx < 0 ) throw new ArrayIndexOutOfBoundsException("" + idx);
      if (idx > maxIdx) {
        maxIdx = idx;
      }
      isSorted = false;

      int slotIdx = (int) (idx >>> BLOCKBITS);
      int[] block = slots[slotIdx];
      if (null == block) {
        if (NULLVALUE == value) return;
        block = new int[BLOCKSIZE];
        Arrays.fill(block, NULLVALUE);
        slots[slotIdx] = block;
      }
      block[(int) (idx & BLOCKMASK)] = value;
    }
    
    /**
     * Returns the value stored under the given index in this container.
     */
    public int get(long idx) {
      if (idx < 0 ) throw new ArrayIndexOutOfBoundsException("" + idx);
      int[] block = slots[(int) (idx >>> BLOCKBITS)];
      if (null == block) return NULLVALUE;
      return block[(int) (idx & BLOCKMASK)];
    }
    
    /**
     * Returns the maximum index (+1) ever set in this container.
     */
    public long getSize() {
      return maxIdx + 1;
    }
    
    /**
     * Sorts the values in this container, the chained <code>Swappable</code> moves along.
     */
    public synchronized void sort() {
      quicksort(0, maxIdx);
      isSorted = true;
    }
    
    private void quicksort(long low, long high) {
      long i = low;
      long j = high;
      int pivot = get(low + (high - low) / 2);
      
      while (i <= j) {
        while (get(i) < pivot) {
          i++;
        }
        while (get(j) > pivot) {
          j--;
        }
        if (i <= j) {
          swap(i, j);
          i++;
          j--;
        }
      }
      if (low < j)
        quicksort(low, j);
      if (i < high)
        quicksort(i, high);
    }

    @Override
    public void swap(long i, long j) {
      int tmp = get(i);
      set(i, get(j));
      set(j, tmp);
      if (swappable != null) 
        swappable.swap(i, j); 
    }
    
    /**
     * @return the index of any occurrence of the value, or <code>NOTFOUND</code>.
     */
    public long searchAny(int searchValue) {
      if (isSorted) {
        long left = 0;
        long right = maxIdx;
        while (left <= right) {
          long mid = (left + right) >>> 1;
          int midVal = get(mid);
          if (searchValue > midVal) {
            left = mid + 1;
          } else if (searchValue < midVal) {
            right = mid - 1;
          } else {
            return mid;
          }
        }
        return NOTFOUND;
      } else {
        for (long i = 0; i <= maxIdx; i++) {
          if (get(i) == searchValue) {
            return i;
          }
        }
        return NOTFOUND;
      }
    }
    
    /**
     * @return the indexes of all occurrences of the value, or <code>null</code>.
     */
    public long[] searchAll(int searchValue) {
      if (isSorted) {
        long anyIndex = searchAny(searchValue);
        if (NOTFOUND == anyIndex) {
          return null;
        }
        long left = anyIndex;
        long right = anyIndex;
        while (left > 0 && get(left - 1) == searchValue) {
          left--;
        }
        while (right < maxIdx && get(right + 1) == searchValue) {
          right++;
        }
        long[] retArr = new long[(int) (right - left + 1)];
        for (long i = left; i <= right; i++) {
          retArr[(int) (i - left)] = i;
        }
        return retArr;
      } else {
        long[] retArr = new long[10];
        int retArrSize = 0;
        for (long i = 0; i <= maxIdx; i++) {
          if (searchValue == get(i)) {
            if (retArrSize == retArr.length) {
              retArr = Arrays.copyOf(retArr, retArr.length * 2);
            }
            retArr[retArrSize++] = i;
          }
        }
        return retArrSize == 0 ? null : Arrays.copyOf(retArr, retArrSize);
      }
    }
    
    public int[] toPrimitive() {
      if (maxIdx >= Integer.MAX_VALUE) throw new IllegalStateException("Index exceeds int range " + maxIdx);
      int[] arr = new int[(int) (maxIdx + 1)];
      for (int i = 0; i < arr.length; i += BLOCKSIZE) {
        int n = Math.min(BLOCKSIZE, arr.length - i);
        int[] block = slots[i >>> BLOCKBITS];
        if (null == block) {
          Arrays.fill(arr, i, i + n, NULLVALUE);
        } else {
          System.arraycopy(block, 0, arr, i, n);
        }
      }
      return arr;
    }

}
