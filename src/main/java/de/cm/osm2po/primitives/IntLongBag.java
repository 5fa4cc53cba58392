/*
 * Collects int key/long value pairs in an int key array and a long value array tied together, so
 * that sorting the keys moves the values with them. add appends at position size. get and getAll
 * find positions through the key array and read the values there, while getAt reads a value by
 * position directly. writeToStream and readFromStream store the pairs in array order together with
 * a sorted flag that triggers a sort after reading.
 */
package de.cm.osm2po.primitives;

/**
 * Multimap from int keys to long values, stored in parallel arrays.
 * A key may occur several times.
 */
public class IntLongBag implements Var<IntLongBag> {

    private LongArray values = new LongArray();
    private IntArray keys = new IntArray(values); // values move along when keys are sorted
    /**
     * Returned by get when no position is found, so a stored Long.MIN_VALUE looks the same as a
     * missing key.
     */
    public final static long NULLVALUE = Long.MIN_VALUE; // reserved

    private long size;

    public long getSize() {
        return size;
    }

    public void clear() {
        keys.clear();
        values.clear();
        size = 0;
    }

    public IntArray getKeys() {
        return keys;
    }

    public LongArray getValues() {
        return values;
    }

    /**
     * Appends at index size; repeated keys are kept as separate pairs.
     */
    public void add(final int key, final long value) {
        keys.set(size, key);
        values.set(size, value);
        size++;
    }

    public long get(final int key) {
        final long idx = keys.searchAny(key);
        if (IntArray.NOTFOUND == idx) {
            return NULLVALUE;
        }
        return values.get(idx);
    }

    /**
     * Returns one value per position from searchAll, in that order; a null from searchAll gives
     * null.
     */
    public long[] getAll(final int key) {
        final long[] idxs = keys.searchAll(key);
        if (null == idxs) {
            return null;
        }
        final long[] vals = new long[idxs.length];
        for (int i = 0; i < idxs.length; i++) {
            vals[i] = values.get(idxs[i]);
        }
        return vals;
    }

    /**
     * Reads by array position, not by key; after sort, a position refers to the sorted order.
     */
    public long getAt(long idx) {
        return values.get(idx);
    }

    public void sort() {
        keys.sort();
    }

    @Override
    public void writeToStream(final OutStream outStream) {
        // Throws when the key array holds a different number of entries than were added.
        if (size != keys.getSize()) {
            throw new RuntimeException("Size of Bag and underlying data differ");
        }
        final boolean isSorted = keys.isSorted();
        outStream.writeLong(size);
        // Format: long count, byte flag, then count pairs of int key and long value.
        outStream.writeByte(isSorted ? (byte) 1 : (byte) 0);
        for (long i = 0; i < size; i++) {
            outStream.writeInt(keys.get(i));
            outStream.writeLong(values.get(i));
        }
    }

    @Override
    public IntLongBag readFromStream(final InStream inStream) {
        clear();
        final long n = inStream.readLong();
        final boolean isSorted = inStream.readByte() != 0;
        for (long i = 0; i < n; i++) {
            int key = inStream.readInt();
            long val = inStream.readLong();
            add(key, val);
        }
        // Re-sorting restores the key order the bag had when it was written.
        if (isSorted) {
            sort();
        }
        return this;
    }
}
