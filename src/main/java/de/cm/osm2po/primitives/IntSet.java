package de.cm.osm2po.primitives;

import java.util.Arrays;

/** 
  * Hash based integer set for large amounts of data and a high collision rate.
  */
public class IntSet implements Var<IntSet> {
    
    public static final int
      NULLVALUE   = Integer.MIN_VALUE; // Key-/Value- NULL

    private static final int
      NULLINDEX   = -1,                // pointer NULL
      REMOVEDINDEX = -2;               // pointer -> removed kv
    
    private int[]
      values, 
      nexts,
      hash,
      reuseArray;
	
    private int
      vSize,      // size of kv arrays
      hashMask, 
      reuseArraySize = 0,
      size;       // real size
    
    public IntSet() {
      construct(1024);
    }
    
    public IntSet(int capacity) {
      construct(capacity);
    }
    
    /**
     * Hash size is the first power of two above capacity, doubled once more: 1024 gives 4096 slots
     * and 1000 gives 2048. The value arrays start at exactly capacity entries and grow on demand.
     */
    private void construct(int capacity) {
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
      values = new int[capacity];
      // Starts at a fifth of capacity; the +1 keeps the length above zero, so doubling in remove
      // always grows it.
      reuseArray = new int[capacity / 5 + 1];
      
      clear();
    }
	
    /**
     * Removes all values from this set.
     */
    public void clear() {
      size = 0;
      vSize = 0;
      reuseArraySize = 0;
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
    
    /**
     * Returns the index of the added value.
     */
    private int addNewValue(int prevIndex, int value) {
      int index;
      if (reuseArraySize > 0) {
        index = reuseArray[--reuseArraySize];
      } else {
        int capacity = values.length;
        if (vSize == capacity) {
          // Growing to capacity*2+1 also works from an empty array: 0, 1, 3, 7.
          capacity = capacity * 2 + 1;
          nexts = Arrays.copyOf(nexts, capacity);
          values = Arrays.copyOf(values, capacity);
        }
        index = vSize++;
      }
      size++;
      values[index] = value;
      // A reused index still carries REMOVEDINDEX; overwriting it makes the entry visible again to
      // the full scans in toString, toArray, add(IntSet) and writeToStream.
      nexts[index] = NULLINDEX; 
      if (prevIndex != NULLINDEX) {
        nexts[prevIndex] = index;
      }
      return index;
    }
    
    /**
     * When this method terminates normally, this set contains the given <code>value</code>.
     */
    public void add(int value) {
      // The mask is non-negative, so negative values land in range too: -1 & 4095 = 4095.
      int hashIndex = value & hashMask;
      int vIndex = hash[hashIndex];
      if (NULLINDEX == vIndex) {
        vIndex = addNewValue(NULLINDEX, value);
        hash[hashIndex] = vIndex;
      }
      else {
        int lastIndex = NULLINDEX;
        while (vIndex != NULLINDEX) {
          int foundValue = values[vIndex];
          if (foundValue == value) {
            return;
          }
          lastIndex = vIndex;
          vIndex = nexts[vIndex];
        }
        // Reached only when the value is not in the chain; it is appended at the tail.
        addNewValue(lastIndex, value);
      }
    }
    	
    /**
     * Returns <code>true</code> if and only if this set contains the given value.
     */
    public boolean contains(int value) {
      int hashIndex = value & hashMask;
      int vIndex = hash[hashIndex];
      while (vIndex != NULLINDEX) {
        int foundValue = values[vIndex];
        if (foundValue == value) {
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
    public boolean remove(int value) {
      int hashIndex = value & hashMask;

      if (hashIndex != NULLINDEX) {
        int prevIndex = NULLINDEX;
        int thisIndex = hash[hashIndex];
        while (thisIndex != NULLINDEX) {
          int nextIndex = nexts[thisIndex];
          int foundValue = values[thisIndex];
          if (foundValue == value) {
            if (prevIndex == NULLINDEX) {
              hash[hashIndex] = nextIndex;           
            }
            else {
              nexts[prevIndex] = nextIndex;
            }
            values[thisIndex] = NULLVALUE;
            // REMOVEDINDEX lets full scans over 0..vSize skip this index until it is reused.
            nexts[thisIndex] = REMOVEDINDEX;
            
            size--;
            if (reuseArraySize == reuseArray.length) {
              reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
            }
            reuseArray[reuseArraySize++] = thisIndex;
            
            return true;
          } else {
            prevIndex = thisIndex;
            thisIndex = nextIndex;
          }
        }
      }
      return false;
    }
    
    /**
     * Returns a string representation of this set's elemens.
     */
    @Override
    public String toString() {
      // Returns null for an empty set and lists at most 100 values, then "more...".
      int n = 0;
      String s = null;
      for (int i = 0; i < vSize; i++) {
        if (REMOVEDINDEX != nexts[i]) {
          if (null == s) s = "";
          else s += ", ";
          if (++n > 100) {
            s += "more...";
            break;
          }
          s += values[i];
        }
      }
      return s;
    }
    
    /**
     * Returns a copy of this set's values.
     */
    public int[] toArray() {
      int[] arr = new int[size];
      int n = 0;
      for (int i = 0; i < vSize; i++) {
        if (REMOVEDINDEX != nexts[i]) {
          arr[n++] = values[i];
        }
      }
      return arr;
    }
    
    /**
     * Adds all values of the given <code>otherSet</code> to this set.
     */
    public void add(IntSet otherSet) {
      if (null == otherSet) return;
      for (int i = 0; i < otherSet.vSize; i++) {
        if (REMOVEDINDEX != otherSet.nexts[i]) {
          add(otherSet.values[i]);
        }
      }
    }

    @Override
    public void writeToStream(OutStream outStream) {
      // Format is the size followed by that many values in storage order; the number of live slots
      // must equal size.
      outStream.writeInt(size);
      int sizeCheck = 0;
      for (int i = 0; i < vSize; i++) {
        if (REMOVEDINDEX != nexts[i]) {
          sizeCheck++;
          
          outStream.writeInt(values[i]);
        }
      }
      if (sizeCheck != size) 
        throw new RuntimeException("Sth. went terribly wrong");
    }

    @Override
    public IntSet readFromStream(InStream inStream) {
      int n = inStream.readInt();
      // Discards the current contents and sizes the arrays to the stored count.
      construct(n);
      for (int i = 0; i < n; i++) {
        int val = inStream.readInt();
        add(val);
      }
      return this;
    }

}
