/*
 * Maps integer ids to values and back, stored as two on-disk indexes. In build mode, add collects
 * (id, value) pairs and groups runs of equal values before handing them to a merge sorter. build
 * then merges every id list of a value into the value index, records each id's value position in a
 * second sorter and writes an id index from it. The output is a long giving the value index
 * length, then the value index, then the id index, and connect reads that layout back. After build
 * or connect, find and get answer lookups by binary search.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A Dictionary for serializing strings and other primitive types.
 */
public class Dictionary<T extends Var<T> & Proto<T> & Comparable<T>> {

    private Log log;

    /** Are we in Build-Mode or Production-Mode? */
    boolean buildMode;

    /**
     * Current value: the pending run in add, or the group being merged in build.
     */
    private T var;
    private VarInt varInt;
    /**
     * ids and nIds form a growable buffer shared by add and both build phases. Only the first nIds
     * entries are valid.
     */
    private int nIds;
    private int[] ids;

    private File tmpFile;
    /**
     * varSorter orders (value, ids) runs so that equal values meet. idSorter collects (id, value
     * position) pairs for the reverse index.
     */
    private VarMergeSorter<VarKeyVal<T, VarIntArray>> varSorter;
    private VarMergeSorter<VarKeyVal<VarInt, VarInt>> idSorter;
    /**
     * These initializers give a runtime-mode instance indexes that connect can attach to. create
     * replaces both.
     */
    private Index<VarKeyVal<T, VarIntArray>> varIndex = new IndexOpt<VarKeyVal<T, VarIntArray>>();
    private Index<VarKeyVal<VarInt, VarIntArray>> idIndex = new IndexOpt<VarKeyVal<VarInt, VarIntArray>>();


    /**
     * Create a Dictionary instance for Build-Mode.
     * 
     * @param workDir
     *            used for temporary files.
     */
    public Dictionary<T> create(File workDir, Log log) {

        if (null == log) {
            log = Log.stdout();
        }

        this.log = log;
        buildMode = true;
        tmpFile = Utils.createTmpFile(workDir);

        varSorter = new VarMergeSorter<VarKeyVal<T, VarIntArray>>(1024 * 1024 * 4, workDir);
        idSorter = new VarMergeSorter<VarKeyVal<VarInt, VarInt>>(1024 * 1024 * 16, workDir);

        varIndex = new IndexOpt<VarKeyVal<T, VarIntArray>>().create(workDir, log);
        idIndex = new IndexOpt<VarKeyVal<VarInt, VarIntArray>>().create(workDir, log);

        var = null;
        nIds = 0;
        // Capacity starts at 1, and add doubles it whenever it is full: 2, 4, 8 and so on.
        ids = new int[1];

        return this;
    }


    /** Connects with a RAD for Production-Mode */
    public void connect(RandomRead rr) {

        // The first long is the value index length written by build. The id index starts that many
        // bytes after the position that follows this long.
        long idxIndexOffset = rr.readLong();
        long offset = rr.getReadIndex();
        varIndex.connect(rr); // will set current Pos
        synchronized (rr) {
            rr.setReadIndex(offset + idxIndexOffset);
        }
        idIndex.connect(rr); // will set current Pos
    }


    /**
     * Add a pair e.g. (15, "Main St."). Ids of consecutive equal values are collected
     * and handed to the sorter once the value changes.
     */
    public void add(int id, T var) {

        if (!buildMode) {
            throw new IllegalStateException("Not in Build-Mode");
        }

        // A null value never matches, so it always closes the current run. For example, adding
        // (1,a), (2,a), (3,b) sends (a,[1,2]) to the sorter when 3 arrives and leaves [3] pending
        // for b.
        if (var != null && var.equals(this.var)) {
            if (ids.length == nIds) {
                // Doubling keeps appends cheap, and the buffer is trimmed to nIds only when the
                // run is flushed.
                ids = Arrays.copyOf(ids, nIds * 2);
            }
        } else {
            if (nIds > 0) {
                int[] ids = Arrays.copyOf(this.ids, nIds);
                VarKeyVal<T, VarIntArray> kv = new VarKeyVal<T, VarIntArray>(this.var,
                        new VarIntArray(ids));
                varSorter.add(kv);
                nIds = 0;
                this.var = null;
            }
        }

        ids[nIds++] = id;
        this.var = var;
    }


    public void build(OutStream os) {

        if (!buildMode) {
            throw new IllegalStateException("Not in Build-Mode");
        }

        log.debug("Building " + this.getClass().getSimpleName() + " at " + new Date().toString()
                + " - " + Utils.MB());

        OutStream osTmp = new OutStreamDisk(tmpFile);

        // nIds is zero only if nothing was ever added, since every add leaves at least one pending
        // id. In that case both indexes are built empty.
        if (nIds > 0) {

            // The null value flushes the last run to the sorter. The extra entry this call leaves
            // behind is dropped when nIds is reset before the id phase.
            add(0, null); // flushes the pending ids

            log.debug("Building Value-Lookup-Index");

            var = null;
            List<int[]> idList = new ArrayList<int[]>();
            // Sorted runs of one value arrive together, and their id arrays gather in idList until
            // the key changes. For example, runs (a,[1,2]) and (a,[5]) become ids [1,2,5] for a.
            for (VarKeyVal<T, VarIntArray> kv : varSorter) {

                if (var != null && !kv.getKey().equals(var)) {
                    int[][] arr2D;
                    int[] arr1D;
                    arr2D = ArrayUtils.intArrayListToArray2D(idList);
                    idList.clear();

                    arr1D = ArrayUtils.intArrayConcat(arr2D);
                    arr1D = ArrayUtils.intArrayDistinct(arr1D);

                    ids = arr1D;

                    writeToNameIndexAndIndexSorter();
                    ids = null;
                }

                var = kv.getKey();
                idList.add(kv.getVal().getInts());
            }

            // The last group never sees a key change inside the loop, so it is written here.
            int[][] arr2D;
            int[] arr1D;
            arr2D = ArrayUtils.intArrayListToArray2D(idList);
            idList.clear();

            arr1D = ArrayUtils.intArrayConcat(arr2D);
            arr1D = ArrayUtils.intArrayDistinct(arr1D);

            ids = arr1D;

            writeToNameIndexAndIndexSorter();
            ids = null;

            varSorter.clear();
        }

        // The value index goes to a temporary file first so that its byte length can be written
        // ahead of it in os.
        varIndex.build(osTmp);

        os.writeLong(osTmp.getWriteIndex());
        osTmp.close();

        byte buf[] = new byte[4096];
        InStream is = new InStreamDisk(tmpFile);
        while (!is.isEof()) {
            int n = is.readBytes(buf);
            os.writeBytes(buf, n);
        }
        is.close();
        tmpFile.delete();

        log.debug("Building Id-Lookup-Index");

        varInt = null;
        ids = new int[1];
        nIds = 0;
        // idSorter yields pairs grouped by id, and each group's value positions become one
        // id-index entry. For example, (4,0), (4,2), (7,2) give 4 -> [0,2] and 7 -> [2].
        for (VarKeyVal<VarInt, VarInt> kv : idSorter) {
            if (varInt != null && !kv.getKey().equals(varInt)) {
                ids = Arrays.copyOf(ids, nIds);
                ids = ArrayUtils.intArrayDistinct(ids);
                writeToIndexIndex();
                nIds = 0;
            }
            varInt = kv.getKey();
            if (ids.length == nIds) {
                ids = Arrays.copyOf(ids, nIds * 2);
            }
            ids[nIds++] = kv.getVal().getInt();
        }
        if (nIds > 0) {
            ids = Arrays.copyOf(ids, nIds);
            ids = ArrayUtils.intArrayDistinct(ids);
            writeToIndexIndex();
            nIds = 0;
        }

        idIndex.build(os);

        idSorter.clear();
        log.debug(this.getClass().getSimpleName() + " created at " + new Date().toString() + " - "
                + Utils.MB());

        // Leaving build mode enables find and get and blocks any further add or build.
        buildMode = false;
    }


    /**
     * Pushes the merged value entry. For every id in it, the position that push returned is
     * queued, and the id index later stores that position.
     */
    private void writeToNameIndexAndIndexSorter() {
        VarKeyVal<T, VarIntArray> kvOut = new VarKeyVal<T, VarIntArray>(var, new VarIntArray(ids));
        int pos = varIndex.push(kvOut);
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            idSorter.add(new VarKeyVal<VarInt, VarInt>(new VarInt(id), new VarInt(pos)));
        }
    }


    private void writeToIndexIndex() {
        VarKeyVal<VarInt, VarIntArray> kvOut = new VarKeyVal<VarInt, VarIntArray>(varInt,
                new VarIntArray(ids));
        idIndex.push(kvOut);
    }


    /**
     * Fetches the unique Var-Id pair at the given position.
     * 
     * @return null if idx is outside the index.
     */
    public final VarKeyVal<T, VarIntArray> fetch(int idx, T varRef) {
        // Out-of-range positions clear varRef so that the caller does not keep a stale value.
        if (idx < 0 || idx >= getVarIndexSize()) {
            varRef.clear();
            return null;
        }
        return varIndex.fetch(idx, new VarKeyVal<T, VarIntArray>(varRef, new VarIntArray()));
    }


    /**
     * The number of unique Values this Dict contains.
     * It`s the upper bound for fetch().
     */
    public final int getVarIndexSize() {
        return varIndex.getIndexSize();
    }


    /**
     * Searches the first Occurrence of 'value'.
     * 
     * @return the leftmost position within the Index Section whose value is not less than
     *         'value'.
     */
    @SuppressWarnings("unchecked")
    public final int find(T searchValue) {
        if (buildMode) {
            throw new IllegalStateException("Not in Runtime-Mode");
        }
        return searchFirstVar(searchValue);
    }


    /**
     * Returns the value-index positions linked to id, usable with fetch, or null when the id is
     * absent or has none.
     */
    public final int[] get(int id) {

        if (buildMode) {
            throw new IllegalStateException("Not in Runtime-Mode");
        }

        int pos = searchIdx(id);
        if (pos < 0) {
            return null;
        }

        VarKeyVal<VarInt, VarIntArray> kv = idIndex.fetch(pos, new VarKeyVal<VarInt, VarIntArray>(
                new VarInt(), new VarIntArray()));

        // searchIdx gives the first key not below id, so the key is compared to confirm an exact
        // hit.
        if (null != kv && id == kv.getKey().getInt()) {
            int[] idxs = kv.getVal().getInts();
            if (null == idxs || 0 == idxs.length) {
                return null;
            }
            return idxs;
        }

        return null;
    }


    /**
     * Returns the ids stored for var, or null when var is null, absent or has no ids.
     */
    public final int[] get(T var) {

        if (buildMode) {
            throw new IllegalStateException("Not in Runtime-Mode");
        }

        if (null == var) {
            return null;
        }

        int pos = searchFirstVar(var);
        VarKeyVal<T, VarIntArray> kv = varIndex.fetch(pos, new VarKeyVal<T, VarIntArray>(
                var.copy(), new VarIntArray()));
        if (null != kv && var.equals(kv.getKey())) {
            int[] ids = kv.getVal().getInts();
            if (null == ids || 0 == ids.length) {
                return null;
            }
            return ids;
        }
        return null;
    }


    private int searchIdx(int id) {
        int left = 0;
        int right = idIndex.getIndexSize() - 1;
        VarKeyVal<VarInt, VarIntArray> kv;
        kv = new VarKeyVal<VarInt, VarIntArray>(new VarInt(), new VarIntArray());
        return binarySearchIdx(id, left, right, kv);
    }


    /**
     * Lower-bound search: an equal key sends the search left, so it ends on the first key >= id.
     * For example, with keys [3,7,9] and id 7, mid 1 holds 7 and right becomes 0; mid 0 holds 3
     * and left becomes 1; the result is 1. An id above every key returns the index size.
     */
    private int binarySearchIdx(int id, int left, int right, VarKeyVal<VarInt, VarIntArray> kv) {
        if (right < left) {
            return left;
        }
        int mid = (left + right) >>> 1;
        int x = idIndex.fetch(mid, kv).getKey().getInt();
        if (id > x) {
            return binarySearchIdx(id, mid + 1, right, kv);
        } else {
            return binarySearchIdx(id, left, mid - 1, kv);
        }
    }


    /**
     * Binary-Search the Var. Find the leftmost (first) Entry.
     * 
     * @return the leftmost position whose value is not less than searchValue.
     */
    private int searchFirstVar(T searchValue) {
        int left = 0;
        int right = varIndex.getIndexSize() - 1;
        VarKeyVal<T, VarIntArray> compareValue;
        compareValue = new VarKeyVal<T, VarIntArray>(searchValue.copy(), new VarIntArray());
        return binarySearchVar(searchValue, compareValue, left, right);
    }


    /**
     * Same lower-bound recursion over values using compareTo. compareValue is reused as the fetch
     * buffer at every step.
     */
    private int binarySearchVar(T searchValue, VarKeyVal<T, VarIntArray> compareValue, int left,
            int right) {
        if (right < left) {
            return left;
        }
        int mid = (left + right) >>> 1;
        T v = varIndex.fetch(mid, compareValue).getKey();
        if (searchValue.compareTo(v) > 0) {
            return binarySearchVar(searchValue, compareValue, mid + 1, right);
        } else {
            return binarySearchVar(searchValue, compareValue, left, mid - 1);
        }
    }

}
