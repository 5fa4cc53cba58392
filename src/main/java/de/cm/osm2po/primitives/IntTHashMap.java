package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/** 
  * Hash based integer-key map for large amounts of data and a high collision rate.
  */
public class IntTHashMap<T> implements Iterable<IntTHashMap.KeyVal<T>> {
    
    /**
     * Same chained layout as IntSet, with keys and values as parallel arrays; NULLINDEX ends a
     * chain and REMOVEDINDEX marks a freed entry.
     */
    private static final int
      NULLINDEX   = -1,                
      REMOVEDINDEX = -2;  
    
    private int[]
      keys, 
      nexts,
      hash,
      reuseArray;
    
    private Object[] values;
	
    /**
     * collisions is the longest chain length minus one; population counts non-empty hash slots.
     */
    private int
      kvSize,      // size of kv arrays
      hashMask, 
      reuseArraySize = 0,
      size,        // real size
      collisions,  // max collisions in a slot
      population;  // number of slots in use

    /**
     * Creates a new IntTHashMap 
     * and initialize it to avoid further rehashing as much as possible. 
     * @param capacity initial number of key-value entries.
     */
    public IntTHashMap(int capacity) {
      // Hash size is the first power of two above capacity, doubled again: capacity 1024 gives
      // 4096 slots.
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
      keys = new int[capacity];
      values = new Object[capacity];
      reuseArray = new int[capacity / 5 + 1];
      
      clear();
    }
	
    /**
     * Removes all values from this hash map.
     */
    public void clear() {
      collisions = 0;
      population = 0;
      size = 0;
      kvSize = 0;
      reuseArraySize = 0;
      Arrays.fill(hash, NULLINDEX);
    }
    
    /**
     * Returns the number of values in this hash map.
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
    
    public int getMaxCollisions() {
      return collisions;
    }
    
    public int getHashPopulation() {
      return population;
    }
  
    /**
     * Returns the index of the added kv.
     */
    private int addNewKeyValue(int prevIndex, int key, T value) {
      int index;
      if (reuseArraySize > 0) {
        index = reuseArray[--reuseArraySize];
      } else {
        // Capacity is read from values; keys and nexts are always grown to the same length with
        // it.
        int capacity = values.length;
        if (kvSize == capacity) {
          capacity = capacity * 2 + 1;
          nexts = Arrays.copyOf(nexts, capacity);
          keys = Arrays.copyOf(keys, capacity);
          values = Arrays.copyOf(values, capacity);
        }
        index = kvSize++;
      }
      size++;
      keys[index] = key;
      values[index] = value;
      nexts[index] = NULLINDEX; 
      if (prevIndex != NULLINDEX) {
        nexts[prevIndex] = index;
      }
      return index;
    }
    
    /**
     * Puts the given <code>value</code> to this hash map under the given <code>key</code>.
     * When this method terminates normally, this hash map contains the given <code>value</code>.
     */
    public void put(int key, T value) {
      int hashIndex = key & hashMask;
      int kvIndex = hash[hashIndex];
      
      if (NULLINDEX == kvIndex) {
        kvIndex = addNewKeyValue(NULLINDEX, key, value);
        hash[hashIndex] = kvIndex;
        population++;
      }
      else {
        // listCount ends as the chain length before the append, that is the new chain length minus
        // one.
        int listCount = 0;
        int lastKvIndex = NULLINDEX;
        while (kvIndex != NULLINDEX) {
          listCount++;
          int foundKey = keys[kvIndex];
          // An existing key only has its value replaced; size, collisions and population stay
          // unchanged.
          if (foundKey == key) {
            values[kvIndex] = value;
            return;
          }
          lastKvIndex = kvIndex;
          kvIndex = nexts[kvIndex];
        }
        addNewKeyValue(lastKvIndex, key, value);
        if (listCount > collisions) {
          collisions = listCount;
        }
      }
    }
    
    /**
     * Removes the value corresponding to the given <code>key</code>.
     * @return Returns <code>null</code> if <code>key</code> is not associated with a value.
     */
    @SuppressWarnings("unchecked")
    public T remove(int key) {
      int hashIndex = key & hashMask;

      if (hashIndex != NULLINDEX) {
        int prevKvIndex = NULLINDEX;
        int thisKvIndex = hash[hashIndex];
        while (thisKvIndex != NULLINDEX) {
          int nextKvIndex = nexts[thisKvIndex];
          int foundKey = keys[thisKvIndex];
          if (foundKey == key) {
            if (prevKvIndex == NULLINDEX) {
              hash[hashIndex] = nextKvIndex;
              // Population drops only when the removed entry was the whole chain.
              if (nextKvIndex == NULLINDEX) population--;
            }
            else {
              nexts[prevKvIndex] = nextKvIndex;
            }
            T removed = (T) values[thisKvIndex];
            values[thisKvIndex] = null; // for Garbage Colletor
            keys[thisKvIndex] = 0;
            // REMOVEDINDEX lets the iterator and toString skip this index until it is reused.
            nexts[thisKvIndex] = REMOVEDINDEX;
            
            size--;
            if (reuseArraySize == reuseArray.length) {
              reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
            }
            reuseArray[reuseArraySize++] = thisKvIndex;
            
            return removed;
          } else {
            prevKvIndex = thisKvIndex;
            thisKvIndex = nextKvIndex;
          }
        }
      }
      return null;
    }
    
    /**
     * Returns <code>true</code> if and only if this hash map contains a mapping for the specified key.
     */
    public boolean contains(int key) {
      int hashIndex = key & hashMask;
      int kvIndex = hash[hashIndex];
      while (kvIndex != NULLINDEX) {
        int foundKey = keys[kvIndex];
        if (foundKey == key) {
          return true;
        }
        kvIndex = nexts[kvIndex];
      }
      return false;
    }
    
    /**
     * Returns the value which is associated with the specified key.
     */
    @SuppressWarnings("unchecked")
    public T get(int key) {
      T foundValue = null;
      int hashIndex = key & hashMask;
      int kvIndex = hash[hashIndex];
      while (kvIndex != NULLINDEX) {
        int foundKey = keys[kvIndex];
        if (foundKey == key) {
          foundValue = (T) values[kvIndex];
          break;
        }
        kvIndex = nexts[kvIndex];
      }
      return foundValue;
    }

    /**
     * Convenience class to offer a key-value pair.
     */
    public static final class KeyVal<T> {
      private final int key;
      private final T val;
      public int getKey() { return key; }
      public T getVal() { return val; }
      public KeyVal(int key, T val) {
        this.key = key;
        this.val = val;
      }
      
      @Override
      public String toString() {
        return "key:" + key + ", val:" + val;
      }
    }

    /**
     * Enables iteration over all keys and assigned values.
     */
    @Override
    public Iterator<KeyVal<T>> iterator() {
      // Walks storage indices 0..kvSize, not hash order. Call hasNext before each next: only
      // hasNext skips freed entries, next reads the current index as it is.
      return new Iterator<KeyVal<T>>() {
        private int idx = 0;
        @Override
        public boolean hasNext() {
          while (idx < kvSize) {
            if (REMOVEDINDEX != nexts[idx]) {
              return true;
            }
            idx++;
          }
          return false;
        }
        @SuppressWarnings("unchecked")
        @Override
        public KeyVal<T> next() {
          int key = keys[idx];
          T val = (T) values[idx++];
          return new KeyVal<T>(key, val);
        }
        @Override
        public void remove() {
          throw new UnsupportedOperationException("remove() not supported");
        }
      };
    }
    
    /**
     * Doubles the internal hash array.
     */
    public void rehash() {
      
      // Doubles the slots; put never calls this itself, so callers check isRehashNeeded. An entry
      // stays in its slot when its key has the bit oldHashSize clear and moves to oldHashIndex |
      // oldHashSize otherwise: with 4096 old slots, key 5000 moves from slot 904 to slot 5000.
      int oldHashSize = getHashSize();
      
      hash = Arrays.copyOf(hash, oldHashSize << 1);
      Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);
      hashMask = hash.length - 1;

      // Recomputed from the split chains below.
      collisions = 0;
      
      for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {
        int newHashIndex = oldHashIndex | oldHashSize;
        
        int nOld = 0;
        int nNew = 0;
        
        int thisKvIndex = hash[oldHashIndex];
        
        int prevKvIndex = NULLINDEX;
        int prevKvIndexNew = NULLINDEX;
        
        while (thisKvIndex != NULLINDEX) {
          int nextKvIndex = nexts[thisKvIndex];
          int foundKey = keys[thisKvIndex];
          if ((foundKey & oldHashSize) == 0) {
            nOld++;
            prevKvIndex = thisKvIndex;
          } else {
            nNew++;
            if (prevKvIndex == NULLINDEX) {
              hash[oldHashIndex] = nextKvIndex;
            }
            else {
              nexts[prevKvIndex] = nextKvIndex;
            }
            // The link is cut first so the moved entry ends the new chain; relative order is kept
            // in both chains.
            nexts[thisKvIndex] = NULLINDEX;
            if (prevKvIndexNew == NULLINDEX) {
              hash[newHashIndex] = thisKvIndex;
            }
            else {
              nexts[prevKvIndexNew] = thisKvIndex;
            }
            prevKvIndexNew = thisKvIndex;
          }
          thisKvIndex = nextKvIndex;
        }
        int collis = (nOld > nNew ? nOld : nNew) - 1;
        if (collis > collisions) collisions = collis;
        // A slot split into two non-empty chains adds one used slot; a chain that moves completely
        // leaves the count unchanged.
        if (nOld != 0 && nNew != 0) population++;
      }
    }
    
    /**
     * Returns something like
     * <pre>
     * [key1]:value1
     * ...
     * </pre>
     */
    @Override
    public String toString() {
      // Returns null when empty and lists at most 10 entries, then "more...".
      int n = 0;
      String s = null;
      for (int i = 0; i < kvSize; i++) {
        if (REMOVEDINDEX != nexts[i]) {
          if (null == s) s = "";
          else s += "\n";
          if (++n > 10) {
            s += "more...";
            break;
          }
          s += "[" + keys[i] + "]:" + values[i];
        }
      }
      return s;
    }

    public boolean isRehashNeeded() {
      // True once the average chain length exceeds one, e.g. more than 4096 entries in 4096 slots.
      double dist = ((double)size) / hash.length;
      /* dist = avg size of a slot */
      return dist > 1.0; 
    }

}
