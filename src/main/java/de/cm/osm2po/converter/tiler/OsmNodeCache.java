/*
 * Keeps OSM nodes in memory, keyed by id. Nodes that carry only coordinates go into one
 * id-to-coordinate bag. Full nodes are serialized into a memory stream, and a second bag maps
 * their id to the offset in that stream. Lookups try the coordinate bag first, then the offset
 * bag, and treat Long.MIN_VALUE as not found.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;

public class OsmNodeCache {
    private LongLongBag latLonBag;
    private LongLongBag nodeBag;
    private RandomAccess cache;

    public OsmNodeCache() {
        this.latLonBag = new LongLongBag();
        this.nodeBag = new LongLongBag();
        this.cache = new RandomAccessMemory();
    }

    /**
     * Current write offset of the memory stream, which grows with every full node added.
     */
    public long getUsedCache() {
        return cache.getWriteIndex();
    }

    public void clear() {
        latLonBag.clear();
        nodeBag.clear();
        cache.clear();
    }

    public void sort() {
        latLonBag.sort();
        nodeBag.sort();
    }

    public void add(OsmNode osmNode) {
        if (osmNode.isLatLonOnly()) {
            latLonBag.add(osmNode.getId(), osmNode.getCoord());
        } else {
            // The node's bytes start at this offset. The id is zeroed before writing because the
            // bag already holds it and getAsNode restores it from the key, but this also changes
            // the caller's object.
            long idx = cache.getWriteIndex();
            nodeBag.add(osmNode.getId(), idx);
            osmNode.setId(0);
            osmNode.writeToStream(cache);
        }
    }

    public Node getAsNode(long key) {
        Node node = null;
        long value = latLonBag.get(key);
        if (value != Long.MIN_VALUE) {
            node = new Node();
            node.setId(key);
            node.setCoord(value);
        } else {
            long index = nodeBag.get(key);
            if (index != Long.MIN_VALUE) {
                cache.setReadIndex(index);
                node = new Node();
                node.readFromOsmNodeStream(cache);
                node.setId(key);
            }
        }
        return node;
    }

    public boolean contains(long key) {
        long value = latLonBag.get(key);
        if (value == Long.MIN_VALUE) {
            long index = nodeBag.get(key);
            if (index == Long.MIN_VALUE)
                return false;
        }
        return true;
    }
}
