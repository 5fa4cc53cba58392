/*
 * Maps int keys to float values using separate chaining held in plain arrays instead of node
 * objects. The hash array maps the low bits of a key to the slot of the first entry in its chain.
 * keys, values and nexts are parallel arrays indexed by that slot, and nexts links each slot to
 * the next one in the same chain. Slots freed by remove are marked in nexts and stacked for reuse,
 * so the iterator, toString and writeToStream all skip marked slots. The bucket array only grows
 * when rehash is called, which callers may do when isRehashNeeded reports more entries than
 * buckets.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("Duplicates")
public class IntFloatHashMap implements Var<IntFloatHashMap>, Iterable<Float> {
    public static final float NULLVALUE = Float.NaN; // return NaN if a key doesn't exist in the map

    /**
     * Ends a chain in hash or nexts, so it must stay negative and distinct from any slot index.
     */
    private static final int NULLINDEX = -1;
    /**
     * Stored in nexts of a freed slot; because it differs from NULLINDEX, a scan over slots
     * 0..kvSize-1 can tell a free slot from the last entry of a chain.
     */
    private static final int REMOVEDINDEX = -2;

    private int[] keys;
    private float[] values;
    private int[] nexts; // chain links, REMOVEDINDEX marks a free slot
    /**
     * Slots below kvSize have each been handed out once; growth of the entry arrays is only
     * checked when no freed slot is left to reuse.
     */
    private int kvSize; // number of used slots, removed ones included
    private int[] hash;
    /**
     * Always hash.length - 1 with a power-of-two length, so key & hashMask is a bucket index in
     * range even for negative keys.
     */
    private int hashMask;
    private int[] reuseArray; // free slots left by remove()
    private int reuseArraySize = 0;
    private int size;

    // informal
    private int collisions;
    /**
     * Statistics only, together with collisions above: collisions holds the longest chain length
     * minus one recorded by put or recomputed by rehash, and population counts non-empty buckets;
     * neither affects lookups.
     */
    private int population;

    public IntFloatHashMap() {
        construct(1024); // default
    }

    public IntFloatHashMap(int capacity) {
        construct(capacity);
    }

    /**
     * Picks the smallest power of two above capacity and doubles it once more. For capacity 1024
     * the loop stops at 2048, and the extra step gives 4096 buckets with mask 4095; for capacity 0
     * it yields 4 buckets and empty entry arrays.
     */
    private void construct(final int capacity) {
        int nBits = 0;
        int hashSize = 0;
        while (hashSize <= capacity) {
            nBits++;
            hashSize = 1 << nBits;
        }
        nBits++;
        hashSize = 1 << nBits;
        hashMask = hashSize - 1;
        hash = new int[hashSize];
        nexts = new int[capacity];
        keys = new int[capacity];
        values = new float[capacity];
        // Starts at a fifth of the capacity plus one, so the length is never zero and remove can
        // double it.
        reuseArray = new int[capacity / 5 + 1];
        // clear only resets counters and bucket heads; keys, values and nexts keep their contents,
        // because slots at or above kvSize are never read before addNewKeyValue overwrites them.
        clear();
    }

    public void clear() {
        collisions = 0;
        population = 0;
        size = 0;
        kvSize = 0;
        reuseArraySize = 0;
        // Emptying every bucket is enough to make all old chains unreachable.
        Arrays.fill(hash, NULLINDEX);
    }

    public int getSize() {
        return size;
    }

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
     * Takes the most recently freed slot first, otherwise the next never-used slot, and links it
     * behind prevIndex if one is given; the caller sets the bucket head when the chain was empty.
     */
    private int addNewKeyValue(int prevIndex, int key, float value) {
        int index;
        if (reuseArraySize > 0) {
            index = reuseArray[--reuseArraySize]; // Removed slot can be reused
        } else {
            int capacity = values.length;
            if (kvSize == capacity) {
                // Grows to twice plus one, so a zero capacity still becomes 1 and 1024 slots
                // become 2049. Only the entry arrays grow here; the bucket count stays the same.
                capacity = (capacity << 1) + 1;
                nexts = Arrays.copyOf(nexts, capacity);
                keys = Arrays.copyOf(keys, capacity);
                values = Arrays.copyOf(values, capacity);
            }
            index = kvSize++;
        }
        size++;
        keys[index] = key;
        values[index] = value;
        // The new entry is always the tail of its chain.
        nexts[index] = NULLINDEX;
        if (prevIndex != NULLINDEX) {
            nexts[prevIndex] = index;
        }
        return index;
    }

    /**
     * Either starts a new chain in an empty bucket or walks the chain: an equal key gets its value
     * overwritten, otherwise the entry is appended after the last one.
     */
    public void put(int key, float value) {
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        if (NULLINDEX == kvIndex) {
            kvIndex = addNewKeyValue(NULLINDEX, key, value);
            hash[hashIndex] = kvIndex;
            population++;
        } else {
            int listCount = 0;
            int lastKvIndex = NULLINDEX;
            while (kvIndex != NULLINDEX) {
                listCount++;
                final int foundKey = keys[kvIndex];
                if (foundKey == key) {
                    values[kvIndex] = value; // replace value if the key already exists
                    return;
                }
                lastKvIndex = kvIndex;
                kvIndex = nexts[kvIndex]; // walk to the end of the linked list
            }
            // listCount is the chain length before this append, so collisions ends up as the
            // longest chain length minus one.
            addNewKeyValue(lastKvIndex, key, value);
            if (listCount > collisions) {
                collisions = listCount;
            }
        }
    }

    /**
     * Walks the chain while remembering the predecessor, so the match can be unlinked either from
     * the bucket head or from the previous entry. Returns the old value, or NULLVALUE if the key
     * is absent.
     */
    public float remove(final int key) {
        int hashIndex = key & hashMask;
        if (hashIndex != NULLINDEX) {
            int prevKvIndex = NULLINDEX;
            int thisKvIndex = hash[hashIndex];
            while (thisKvIndex != NULLINDEX) {
                final int nextKvIndex = nexts[thisKvIndex];
                final int foundKey = keys[thisKvIndex];
                if (foundKey == key) {
                    if (prevKvIndex == NULLINDEX) {
                        hash[hashIndex] = nextKvIndex;
                        if (nextKvIndex == NULLINDEX) {
                            // The bucket becomes empty only when the removed entry was both head
                            // and tail.
                            population--;
                        }
                    } else {
                        nexts[prevKvIndex] = nextKvIndex;
                    }
                    final float removed = values[thisKvIndex];
                    // The slot is wiped and marked, then pushed on the free-slot stack so the next
                    // addNewKeyValue reuses it instead of growing kvSize.
                    values[thisKvIndex] = NULLVALUE;
                    keys[thisKvIndex] = 0;
                    nexts[thisKvIndex] = REMOVEDINDEX;
                    size--;
                    if (reuseArraySize == reuseArray.length) {
                        reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
                    }
                    reuseArray[reuseArraySize++] = thisKvIndex;
                    return removed;
                }
                prevKvIndex = thisKvIndex;
                thisKvIndex = nextKvIndex;
            }
        }
        return NULLVALUE;
    }

    /**
     * Unlike get, this tells a stored NaN value apart from a missing key.
     */
    public boolean contains(final int key) {
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        while (kvIndex != NULLINDEX) {
            final int foundKey = keys[kvIndex];
            if (foundKey == key) {
                return true;
            }
            kvIndex = nexts[kvIndex];
        }
        return false;
    }

    /**
     * Retrieves the value of the given key.
     *
     * @param key the key identifies the value.
     * @return the value if found, otherwise the reserved NULLVALUE.
     */
    public float get(final int key) {
        // NaN never equals itself, so callers must test the result with Float.isNaN; a NaN stored
        // as a value looks the same as a missing key.
        float foundValue = NULLVALUE;
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        while (kvIndex != NULLINDEX) {
            int foundKey = keys[kvIndex];
            if (foundKey == key) {
                foundValue = values[kvIndex];
                break;
            }
            kvIndex = nexts[kvIndex];
        }
        return foundValue;
    }

    /**
     * Yields values only, in slot order rather than insertion order, because freed slots are
     * refilled out of order.
     */
    @Override
    public Iterator<Float> iterator() {
        return new Iterator<Float>() {
            private int idx = 0;

            @Override
            public boolean hasNext() {
                // hasNext moves idx forward over freed slots and leaves it on the next live one.
                // next relies on that and skips nothing itself, so each next call must follow a
                // hasNext call.
                while (idx < kvSize) {
                    if (REMOVEDINDEX != nexts[idx]) { // skip removed slots
                        return true;
                    }
                    idx++;
                }
                return false;
            }

            @Override
            public Float next() {
                return values[idx++];
            }

            @Override
            public void remove() {
                throw new RuntimeException("remove() not supported");
            }
        };
    }

    /**
     * Doubles the bucket array and splits each old chain in one pass without moving keys or
     * values. Bit oldHashSize of a key decides: if clear, the entry stays at the same index; if
     * set, it moves to index | oldHashSize, keeping its relative order. Example with 4096 buckets:
     * key 5000 sits at 904, and 5000 & 4096 is set, so it moves to 904 | 4096 = 5000, which equals
     * 5000 & 8191.
     */
    public void rehash() {
        // Hash access with @index = @key & mask
        // To accept higher index bits increase the mask
        // new mask = 2*mask + 1, ex: 0x000F -> 0x001F
        int oldHashSize = getHashSize();

        hash = Arrays.copyOf(hash, oldHashSize << 1);
        // The copied upper half holds nothing valid yet, since no bucket at or above oldHashSize
        // existed before.
        Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);

        hashMask = hash.length - 1;
        collisions = 0;

        for (int oldHashIndex = 0; oldHashIndex < oldHashSize; oldHashIndex++) {
            int newHashIndex = oldHashIndex | oldHashSize;
            int nOld = 0;
            int nNew = 0;
            int thisKvIndex = hash[oldHashIndex];
            int prevKvIndex = NULLINDEX;
            int prevKvIndexNew = NULLINDEX;
            while (thisKvIndex != NULLINDEX) {
                final int nextKvIndex = nexts[thisKvIndex];
                final int foundKey = keys[thisKvIndex];
                // Only the newly added mask bit can change a key's bucket, so one bit test per key
                // suffices.
                if ((foundKey & oldHashSize) == 0) { // does it stay ?
                    nOld++;
                    prevKvIndex = thisKvIndex;  // remember for hash correction
                } else {
                    nNew++;
                    if (prevKvIndex == NULLINDEX) {
                        hash[oldHashIndex] = nextKvIndex; // set hash to next
                    } else {
                        nexts[prevKvIndex] = nextKvIndex; // or set predecessors next to next
                    }
                    // The moved entry becomes the tail of the new chain, so it must not keep its
                    // link into the old one.
                    nexts[thisKvIndex] = NULLINDEX;
                    if (prevKvIndexNew == NULLINDEX) {
                        hash[newHashIndex] = thisKvIndex;
                    } else {
                        nexts[prevKvIndexNew] = thisKvIndex;
                    }
                    prevKvIndexNew = thisKvIndex;
                }
                thisKvIndex = nextKvIndex;
            }
            // Both resulting chains count toward the max-collision statistic; an empty old bucket
            // gives -1 and is ignored.
            final int collis = (nOld > nNew ? nOld : nNew) - 1;
            if (collis > collisions) {
                collisions = collis;
            }
            // A split with entries on both sides turns one non-empty bucket into two; if all
            // entries stay or all move, the count is unchanged.
            if (nOld != 0 && nNew != 0) {
                population++;
            }
        }
    }

    /**
     * Lists up to ten live entries as [key]:value, one per line, then "more..." if there are more.
     * Returns null, not an empty string, when the map holds nothing.
     */
    @Override
    public String toString() {
        String s = null;
        int n = 0;
        for (int i = 0; i < kvSize; i++) {
            if (REMOVEDINDEX != nexts[i]) { // skip removed slots
                if (null == s) {
                    s = "";
                } else {
                    s += '\n';
                }
                if (++n > 10) {
                    s += "more...";
                    break;
                }
                s += "[" + keys[i] + "]:" + values[i];
            }
        }
        return s;
    }

    /**
     * True once entries outnumber buckets, that is, when chains average more than one entry;
     * rehash is not triggered automatically.
     */
    public boolean isRehashNeeded() {
        final double dist = 1.0D * size / hash.length;
        return (dist > 1.0D);
    }

    /**
     * Writes the entry count, then the key and raw float bits of each live slot in slot order, and
     * afterwards checks that the number of live slots written equals size.
     */
    @Override
    public void writeToStream(final OutStream outStream) {
        outStream.writeInt(size);
        int sizeCheck = 0;
        for (int i = 0; i < kvSize; i++) {
            if (REMOVEDINDEX != nexts[i]) { // skip removed slots
                sizeCheck++;
                outStream.writeInt(keys[i]);
                // floatToIntBits keeps the value exact on reading back, though every NaN is
                // written in the same canonical form.
                outStream.writeInt(Float.floatToIntBits(values[i]));
            }
        }
        if (sizeCheck != size) {
            throw new RuntimeException("Sth. went terribly wrong");
        }
    }

    /**
     * Reads the format written by writeToStream. construct(n) drops any previous content and sizes
     * the entry arrays so that no growth happens while the n pairs are put back.
     */
    @Override
    public IntFloatHashMap readFromStream(final InStream inStream) {
        int n = inStream.readInt();
        construct(n);
        for (int i = 0; i < n; i++) {
            final int key = inStream.readInt();
            final float val = Float.intBitsToFloat(inStream.readInt());
            put(key, val);
        }
        return this;
    }
}
