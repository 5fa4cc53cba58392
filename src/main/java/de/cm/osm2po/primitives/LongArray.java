package de.cm.osm2po.primitives;

import java.util.Arrays;

/** 
 * A simple container for a growing sequence of efficiently stored <code>long</code> values.<br/>
 * <br/>
 * It provides a binary search based on a sorted sequence. <br/>
 * It does not provide inserts in between (those are large shifting operations).<br/>
 * <br/>
 * The internal structure:<br/>
 * The array consists of up to 32K slots, each holding a lazily allocated block of 128K values. <br/>
 * This architecture is pretty useful if the overall size is not exactly known up-front.
 */
public final class LongArray implements Swappable {

    /**
     * SLOTSIZE = 32 GiB / 131072 / 8 = 32768 slots, so indices up to 2^32 - 1 are addressable; a
     * higher index fails on the slots array.
     */
    private static final long 
      MAXMEM  = 32 * 1024 * 1024 * 1024L; // 32GB
    
    private static final int
      TYPELEN = 8, // Bytes per long
      BLOCKBITS = 17,
      BLOCKSIZE = 1 << BLOCKBITS; // 131072 values
    
    private static final int
      BLOCKMASK = BLOCKSIZE - 1,
      SLOTSIZE  = (int)(MAXMEM / BLOCKSIZE / TYPELEN);
    
    public static final long
      NOTFOUND = Long.MIN_VALUE,
      NULLVALUE = Long.MIN_VALUE;
    
    private long 
      maxIdx = -1;
    
    /**
     * Only the slot table is allocated up front; blocks are created by set.
     */
    private long[][] slots = new long[SLOTSIZE][];
    
    // optional external object which is swapped along with this array
    private Swappable swappable;
    
    private boolean isSorted = false;
    
    /**
     * Associates this Container with an extern swappable object.
     * @param swappable
     */
    public LongArray(Swappable swappable) {
      this.swappable = swappable;
    }

    public LongArray() {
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
     * Stores a new value at the end of this container and increment the size by 1.
     */
    public void push(long value) {
      set(maxIdx + 1, value);
    }
      
    /**
     * Stores all values of the given <code>LongArray</code> at the end of this container.
     */
    public void push(LongArray longConcat) {
      long n = longConcat.getSize();
      for (long i = 0; i < n; i++) {
        push(longConcat.get(i));
      }
    }
    
    /**
     * @param value Searched long value
     * @return <code>True</code> iff the <code>value</code> could been found.
     */
    public boolean contains(long value) {
      return searchAny(value) != NOTFOUND;
    }
    
    /**
     * @return <code>true</code> iff this container has been sorted recently.
     */
    public boolean isSorted() {
      return isSorted;
    }
    
    public void set(long idx, long value) {
      if (idx < 0 ) throw new ArrayIndexOutOfBoundsException("" + idx);
      int slotIdx = (int) (idx >>> BLOCKBITS);
      long[] block = slots[slotIdx];
      if (null == block) {
        // Writing NULLVALUE into a missing block inside the current size needs no block, since get
        // already returns NULLVALUE there.
        if (NULLVALUE == value && idx <= maxIdx) return;
        block = new long[BLOCKSIZE];
        // Unwritten entries read as NULLVALUE, matching get on a missing block.
        Arrays.fill(block, NULLVALUE);
        slots[slotIdx] = block;
      }

      if (idx > maxIdx) {
        maxIdx = idx;
      }
      
      int blockIdx = (int) (idx & BLOCKMASK);
      block[blockIdx] = value;
      
      // Any write clears the sorted flag, including the swaps made by sort.
      isSorted = false;
    }
    
    /**
     * Returns the value stored under the given index in this container.
     */
    public long get(long idx) {
      if (idx < 0 ) throw new ArrayIndexOutOfBoundsException("" + idx);
      int slotIdx = (int) (idx >>> BLOCKBITS);
      long[] block = slots[slotIdx];
      if (null == block) return NULLVALUE;
      int blockIdx = (int) (idx & BLOCKMASK);
      return block[blockIdx];
    }
    
    /**
     * Returns the maximum index (+1) of the last extended slot in this container.
     */
    public long getSize() {
      return maxIdx + 1;
    }
    
    /**
     * Sorts the values in this container.
     */
    public synchronized void sort() {
      quicksort(0, maxIdx);
      // Set after quicksort because each swap clears the flag.
      isSorted = true;
    }
    
    /**
     * Partitions around the middle element; every move goes through swap, so an attached Swappable
     * is reordered in step.
     */
    private void quicksort(long low, long high) {
      long i = low;
      long j = high;
      long pivot = get(low + (high - low) / 2);
      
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
      // Recursion
      if (low < j)
        quicksort(low, j);
      if (i < high)
        quicksort(i, high);
    }
    
    /**
     * Sorts, then keeps each distinct value once in ascending order. Only values greater than the
     * last written one are kept, and NULLVALUE is the smallest long, so it is dropped: NULLVALUE,
     * 3, 3, 5 becomes 3, 5 with size 2. Writes never pass the read index, so compaction works in
     * place. Values move with set, not swap, so an attached Swappable is not updated.
     */
    public void shrinkToSet() {
      if (maxIdx <= 0) {
        return;
      }
      if (!isSorted) {
        sort();
      }
      long lastWriteIdx = -1;
      long lastWrittenVal = NULLVALUE;
      for (long idx = 0; idx <= maxIdx; idx++) {
        long val = get(idx);
        if (val > lastWrittenVal) {
          lastWriteIdx++;
          lastWrittenVal = val;
          set(lastWriteIdx, lastWrittenVal);
        }
      }
      maxIdx = lastWriteIdx;
      int slotIdx = (int) (lastWriteIdx >>> BLOCKBITS);
      // Frees the blocks behind the new end, stopping at the first missing block.
      for (int i = slotIdx + 1; i < slots.length; i++) {
        if (slots[i] == null) break;
        slots[i] = null;
      }
      
      isSorted = true;
    }

    @Override
    public void swap(long i, long j) {
      long tmp = get(i);
      set(i, get(j));
      set(j, tmp);
      if (swappable != null) 
        swappable.swap(i, j); 
    }
    
    /**
     * Binary search is used only while the sorted flag holds and may return any of several equal
     * values; otherwise a linear scan returns the first match.
     */
    public final long searchAny(long searchValue) {
      if (isSorted) {
        long left = 0;
        long right = maxIdx;
        return binarySearch(searchValue, left, right);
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
     * Needs maxIdx below Integer.MAX_VALUE. Missing full blocks become NULLVALUE runs and the last
     * block is copied partially: maxIdx 200000 copies 131072 values from block 0 and 68929 from
     * block 1. An empty array yields a zero-length result.
     */
    public long[] toPrimitive() {
      if (maxIdx >= Integer.MAX_VALUE) throw new IllegalStateException("Index exceeds int range " + maxIdx);
      long[] arr = new long[(int) (maxIdx + 1)];
      int maxSlotIdx = (int) (maxIdx >>> BLOCKBITS);
      int writeIdx = 0;
      for (int i = 0; i < maxSlotIdx; i++) {
        if (null == slots[i]) {
          Arrays.fill(arr, writeIdx, writeIdx + BLOCKSIZE, NULLVALUE);
        } else {
          System.arraycopy(slots[i], 0, arr, writeIdx, BLOCKSIZE);
        }
        writeIdx += BLOCKSIZE;
      }
      if (writeIdx <= maxIdx) {
        System.arraycopy(slots[maxSlotIdx], 0, arr, writeIdx, (int) (maxIdx-writeIdx + 1));
      }
      return arr;
    }
    
    /**
     * Returns the matching indices in ascending order, or null when none match, never an empty
     * array. When sorted, it widens from any hit to the whole run of equal values.
     */
    public final long[] searchAll(long searchValue) {
      if (isSorted) {
        long anyIndex = searchAny(searchValue);
        if (NOTFOUND == anyIndex) {
          return null;
        } else {
          long left = anyIndex;
          long right = anyIndex;
          while (left > 0 && get(left - 1) == searchValue) {
            left--;
          }
          while (right < maxIdx && get(right + 1) == searchValue) {
            right++;
          }
          final long[] retArr = new long[(int) (right - left + 1)];
          for (long i = left; i <= right; i++) {
            retArr[(int) (i - left)] = i;
          }
          return retArr;
        }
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
        if (retArrSize == 0) {
          return null;
        } else {
          return Arrays.copyOf(retArr, retArrSize);
        }
      }
    }
    
    private final long binarySearch(long searchValue, long left, long right) {
      if (right < left) {
        return NOTFOUND;
      }
      // The unsigned shift keeps the midpoint correct even if left + right overflows.
      long mid = (left + right) >>> 1;
      long midVal = get(mid);
      if (searchValue > midVal) {
        return binarySearch(searchValue, mid + 1, right);
      } else if (searchValue < midVal) {
        return binarySearch(searchValue, left, mid - 1);
      } else {
        return mid; 
      }
    }

}
