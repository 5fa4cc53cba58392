package de.cm.osm2po.primitives;

import java.util.Arrays;

/** 
  * Hash based long set for large amounts of data and a high collision rate.
  */
public class LongSet {
    
    private static final int
      NULLINDEX   = -1,                // pointer NULL
      REMOVEDINDEX = -2;               // pointer -> removed value
    
    private long[] values;
    
    private int[]
      nexts,
      hash,
      reuseArray;
	
    private int
      vSize,      // size of value arrays
      hashMask, 
      reuseArraySize = 0,
      size;       // real size
    
    public LongSet(int capacity) {
      int nBits = 0;
      int hashSize = 0;
      while (hashSize <= capacity) {
        hashSize = 1 << ++nBits;
      }
      nBits++; // increase to next class
      
      hashSize = 1 << nBits;
      
      hashMask = hashSize - 1;
      hash = new int[hashSize];
      nexts = new int[capacity];
      values = new long[capacity];
      reuseArray = new int[capacity / 5 + 1];
      
      size = 0;
      vSize = 0;
      Arrays.fill(hash, NULLINDEX);
    }
    
    /**
     * Returns the number of values in this set.
     */
    public int getSize() {
      return size;
    }
    
    /**
     * Returns the number of slots of the internal hash array.
     */
    public int getHashSize() {
      return hashMask + 1;
    }
    
    private int hashIndex(long value) {
      return (int) (value ^ (value >>> 32)) & hashMask;
    }
    
    /**
     * Returns the index of the added value.
     */
    private int addNewValue(int prevIndex, long value) {
      int index;
      if (reuseArraySize > 0) {
        index = reuseArray[--reuseArraySize];
      } else {
        if (vSize == values.length) {
          int capacity = values.length * 2 + 1;
          nexts = Arrays.copyOf(nexts, capacity);
          values = Arrays.copyOf(values, capacity);
        }
        index = vSize++;
      }
      size++;
      values[index] = value;
      nexts[index] = NULLINDEX; 
      if (prevIndex != NULLINDEX) {
        nexts[prevIndex] = index;
      }
      return index;
    }
    
    /**
     * When this method terminates normally, this set contains the given <code>value</code>.
     */
    public void add(long value) {
      int hashIndex = hashIndex(value);
      int vIndex = hash[hashIndex];
      if (NULLINDEX == vIndex) {
        hash[hashIndex] = addNewValue(NULLINDEX, value);
      }
      else {
        int lastIndex = NULLINDEX;
        while (vIndex != NULLINDEX) {
          if (values[vIndex] == value) {
            return;
          }
          lastIndex = vIndex;
          vIndex = nexts[vIndex];
        }
        addNewValue(lastIndex, value);
      }
    }
    	
    /**
     * Returns <code>true</code> if and only if this set contains the given value.
     */
    public boolean contains(long value) {
      int vIndex = hash[hashIndex(value)];
      while (vIndex != NULLINDEX) {
        if (values[vIndex] == value) {
          return true;
        }
        vIndex = nexts[vIndex];
      }
      return false;
    }
    
    /**
     * Removes the given <code>value</code>.
     * @return Returns <code>true</code> if the given value could been removed successfully.
     */
    public boolean remove(long value) {
      int hashIndex = hashIndex(value);
      int prevIndex = NULLINDEX;
      int thisIndex = hash[hashIndex];
      while (thisIndex != NULLINDEX) {
        int nextIndex = nexts[thisIndex];
        if (values[thisIndex] == value) {
          if (prevIndex == NULLINDEX) {
            hash[hashIndex] = nextIndex;
          } else {
            nexts[prevIndex] = nextIndex;
          }
          nexts[thisIndex] = REMOVEDINDEX;
          size--;
          if (reuseArraySize == reuseArray.length) {
            reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
          }
          reuseArray[reuseArraySize++] = thisIndex;
          return true;
        }
        prevIndex = thisIndex;
        thisIndex = nextIndex;
      }
      return false;
    }
    
    /**
     * Returns a copy of this set's values.
     */
    public long[] getKeys() {
      long[] arr = new long[size];
      int n = 0;
      for (int i = 0; i < vSize; i++) {
        if (REMOVEDINDEX != nexts[i]) {
          arr[n++] = values[i];
        }
      }
      return arr;
    }

}
