/*
 * Collects int key/int value pairs in two growable arrays tied together, so that sorting the keys
 * reorders the values too. Pairs are appended at position size. Lookups go through the key array's
 * search methods and return the values at the positions found. The stream form stores the pairs in
 * array order plus a flag that makes readFromStream sort again after loading.
 */
package de.cm.osm2po.primitives;

/**
 * Multimap from int keys to int values, stored in parallel arrays.
 * A key may occur several times.
 */
public class IntIntBag implements Var<IntIntBag> {

    private IntArray values = new IntArray();
    private IntArray keys = new IntArray(values); // values move along when keys are sorted
    /**
     * get returns this when no match is found, so a stored Integer.MIN_VALUE cannot be told apart
     * from a missing key.
     */
    public final static int NULLVALUE = Integer.MIN_VALUE; // reserved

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

    public IntArray getValues() {
        return values;
    }

    /**
     * Appends at index size and never overwrites, so the same key can be added any number of
     * times.
     */
    public void add(final int key, final int value) {
        keys.set(size, key);
        values.set(size, value);
        size++;
    }

    public int get(final int key) {
        final long idx = keys.searchAny(key);
        if (IntArray.NOTFOUND == idx) {
            return NULLVALUE;
        }
        return values.get(idx);
    }

    /**
     * Gathers the value at each position searchAll reports, in that order; a null from searchAll
     * is passed on as null.
     */
    public int[] getAll(final int key) {
        final long[] idxs = keys.searchAll(key);
        if (null == idxs) {
            return null;
        }
        final int[] vals = new int[idxs.length];
        for (int i = 0; i < idxs.length; i++) {
            vals[i] = values.get(idxs[i]);
        }
        return vals;
    }

    public void sort() {
        keys.sort();
    }

    @Override
    public void writeToStream(final OutStream outStream) {
        // Throws if the key array's size no longer matches the number of pairs added.
        if (size != keys.getSize()) {
            throw new RuntimeException("Size of Bag and underlying data differ");
        }
        final boolean isSorted = keys.isSorted();
        outStream.writeLong(size);
        // Format: long count, one byte sorted flag, then count pairs of int key and int value.
        outStream.writeByte(isSorted ? (byte) 1 : (byte) 0);
        for (long i = 0; i < size; i++) {
            outStream.writeInt(keys.get(i));
            outStream.writeInt(values.get(i));
        }
    }

    @Override
    public IntIntBag readFromStream(final InStream inStream) {
        clear();
        final long n = inStream.readLong();
        final boolean isSorted = inStream.readByte() != 0;
        for (long i = 0; i < n; i++) {
            int key = inStream.readInt();
            int val = inStream.readInt();
            add(key, val);
        }
        // Pairs come back in written order; when the flag was set, they are sorted again.
        if (isSorted) {
            sort();
        }
        return this;
    }
}
