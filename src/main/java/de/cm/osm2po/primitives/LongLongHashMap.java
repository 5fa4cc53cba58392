package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Hash map from long keys to long values with chained collisions.
 * Keys and values are kept in growing <code>LongArray</code>s in insertion order,
 * so the map is not limited to its hash size. There is no remove.
 */
public class LongLongHashMap {
    public static final long NULLVALUE = Long.MIN_VALUE; // returned if a key doesn't exist in the map

    private static final int NULLINDEX = -1;

    private LongArray keys = new LongArray();
    private LongArray values = new LongArray();
    private IntArray nexts = new IntArray(); // chain links
    private int[] hash;
    private int hashMask;
    private int size;

    // informal
    private int collisions;
    private int population;

    /**
     * @param hashSize expected number of keys, rounded up to a power of 2 (at most 2^30).
     */
    public LongLongHashMap(int hashSize) {
        int n = 1;
        while (n < hashSize && n < (1 << 30)) {
            n <<= 1;
        }
        hash = new int[n];
        hashMask = n - 1;
        clear();
    }

    public void clear() {
        keys.clear();
        values.clear();
        nexts.clear();
        Arrays.fill(hash, NULLINDEX);
        size = 0;
        collisions = 0;
        population = 0;
    }

    public int getSize() {
        return size;
    }

    /**
     * @return The distinct keys in insertion order, index i belongs to the i-th new key.
     */
    public LongArray getRawKeys() {
        return keys;
    }

    /**
     * @return The longest chain walked by a put of a new key.
     */
    public int getCollisionsMax() {
        return collisions;
    }

    /**
     * @return The average number of keys per used hash slot.
     */
    public double getCollisionsAvg() {
        return 0 == population ? 0.0D : 1.0D * size / population;
    }

    private int hashIndex(long key) {
        return (int) (key ^ (key >>> 32)) & hashMask;
    }

    private int addNewKeyValue(long key, long value) {
        int index = size++;
        keys.set(index, key);
        values.set(index, value);
        nexts.set(index, NULLINDEX);
        return index;
    }

    /**
     * Stores the value under the key, replacing the value of an existing key.
     */
    public void put(long key, long value) {
        int hashIndex = hashIndex(key);
        int kvIndex = hash[hashIndex];
        if (NULLINDEX == kvIndex) {
            hash[hashIndex] = addNewKeyValue(key, value);
            population++;
            return;
        }
        int listCount = 0;
        int lastKvIndex = NULLINDEX;
        while (kvIndex != NULLINDEX) {
            listCount++;
            if (keys.get(kvIndex) == key) {
                values.set(kvIndex, value);
                return;
            }
            lastKvIndex = kvIndex;
            kvIndex = nexts.get(kvIndex);
        }
        nexts.set(lastKvIndex, addNewKeyValue(key, value));
        if (listCount > collisions) {
            collisions = listCount;
        }
    }

    /**
     * @return The value stored under the key, or <code>NULLVALUE</code> if the key is missing.
     */
    public long get(long key) {
        int kvIndex = hash[hashIndex(key)];
        while (kvIndex != NULLINDEX) {
            if (keys.get(kvIndex) == key) {
                return values.get(kvIndex);
            }
            kvIndex = nexts.get(kvIndex);
        }
        return NULLVALUE;
    }
}
