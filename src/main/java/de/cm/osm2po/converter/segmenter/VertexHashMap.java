/*
 * Maps long keys to Vertices by serializing each Vertex into an in-memory random-access stream and
 * keeping only its start position in a long-to-long hash table. get rebuilds a new Vertex from
 * that position, and override rewrites a Vertex at the position recorded by put or get.
 */
package de.cm.osm2po.converter.segmenter;

import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongLongHashMap;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;

/**
 * A Map used to temporarily store Vertices.
 * 
 * The Map holds the stream index of each Vertex; a null Vertex is stored
 * as NULLOBJECT.
 */
public class VertexHashMap {

    /**
     * Equals Long.MIN_VALUE + 1, so it stays distinct from Long.MIN_VALUE, which marks a missing
     * key.
     */
    public static final long NULLOBJECT = -9223372036854775807L;
    private RandomAccess cache;
    private LongLongHashMap map;

    public VertexHashMap() {
        this(1 << 20);
    }

    public VertexHashMap(int hashSize) {
        cache = new RandomAccessMemory();
        map = new LongLongHashMap(hashSize);
    }

    public void clear() {
        cache.clear();
        map.clear();
    }

    public boolean isEmpty() {
        return map.getSize() == 0;
    }

    public LongArray getKeys() {
        return map.getRawKeys();
    }

    public int getCollisionsMax() {
        return map.getCollisionsMax();
    }

    public double getCollisionsAvg() {
        return map.getCollisionsAvg();
    }

    public void put(long key, Vertex vertex) {

        if (null == vertex) {

            map.put(key, NULLOBJECT);

        } else {

            // The position is taken before writing, so it points at this Vertex's first byte.
            long index = cache.getWriteIndex();
            map.put(key, index);

            vertex.writeToStream(cache);
            vertex.setReadIndex(index);

        }

    }

    public Vertex get(long key) {

        long idx = map.get(key);
        Vertex vertex = null;

        // Long.MIN_VALUE marks a missing key
        if (Long.MIN_VALUE != idx) {

            vertex = new Vertex();

            // A key stored with a null Vertex returns an empty new Vertex, not null; only missing
            // keys return null.
            if (NULLOBJECT != idx) {
                cache.setReadIndex(idx);
                vertex.readFromStream(cache);
                vertex.setReadIndex(idx);
            }
        }

        return vertex;
    }

    public boolean contains(long key) {
        long idx = map.get(key);
        return idx != Long.MIN_VALUE;
    }

    public boolean isNull(long key) {
        long idx = map.get(key);
        return idx == NULLOBJECT;
    }

    public void override(Vertex vertex) {
        long oldIndex = cache.getWriteIndex();
        cache.setWriteIndex(vertex.getReadIndex());
        vertex.writeToStream(cache);
        // Restoring the write position lets later put calls keep appending after the last record.
        cache.setWriteIndex(oldIndex);
    }

}
