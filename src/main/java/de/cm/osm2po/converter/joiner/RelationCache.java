/*
 * Builds a reverse lookup from relation members to the relations that contain them. add writes
 * each relation's header into an in-memory buffer and keeps its start offset in an index. It then
 * stores one key/value pair per member in a bag, with type and ref packed into the key and member
 * order, role and index position packed into the value. Lookups decode every value, seek to the
 * stored offset and reread the relation header to build each Membership.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.primitives.LongArrayAsc;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;

/**
 * A simplified Lookup-Table to retrieve Relations by a given member. An entry looks like this...
 * 2b Type + 62b RefId => 24b MbrOrder + 8b RelRole + 32b RelIndex
 */
public class RelationCache {

    /**
     * Keys keep the member type in the top 2 bits and the ref in the low 62.
     */
    private static final int REFIDBITS = 64 - 2;
    private static final long REFIDMASK = (1L << REFIDBITS) - 1L;

    private LongLongBag members = new LongLongBag();
    private LongArrayAsc index = new LongArrayAsc();
    private RandomAccess ram = new RandomAccessMemory();

    public void clear() {
        members.clear();
        index.clear();
        ram.clear();
    }

    public void sort() {
        members.sort();
    }

    public boolean add(OsmRelation osmRelation) {

        // idx must fit in 31 bits, because lookups read it back by masking with Integer.MAX_VALUE.
        long idx = index.push(ram.getWriteIndex());
        if (idx > Integer.MAX_VALUE) {
            throw new IllegalStateException("Too many Relations for Cache");
        }
        osmRelation.writeToStreamWithoutMembers(ram);

        long order = 0;
        for (OsmRelation.Member member : osmRelation.getMembers()) {
            long ref = member.getRef();
            long type = member.getType() & 0xFF;
            long role = member.getRole() & 0xFF;

            if (ref > REFIDMASK) {
                throw new IllegalStateException("OSM Id " + ref + " exceeds range in Relation " + osmRelation.getId());
            }

            // Only the low 2 bits of type survive the shift by 62, so type 2 with ref 7 gives
            // binary 10 followed by 7 in the low bits.
            long key = type << REFIDBITS | ref & REFIDMASK;
            // Order 1, role 3 and idx 5 give (1<<40)|(3<<32)|5: 24 bits of order, 8 of role and 32
            // of index.
            long value = order++ << 40 | role << 32 | idx;

            members.add(key, value);
        }
        return true;
    }

    public Membership[] lookupNodeMemberships(long nodeId) {
        // Type codes 1, 2 and 3 mark node, way and relation members and must match what add packs
        // from member.getType().
        return lookupMemberships(nodeId, (byte) 1);
    }

    public Membership[] lookupWayMemberships(long wayId) {
        return lookupMemberships(wayId, (byte) 2);
    }

    public Membership[] lookupRelationMemberships(long relationId) {
        return lookupMemberships(relationId, (byte) 3);
    }

    private Membership[] lookupMemberships(long ref, byte type) {

        long key = ((long) type) << REFIDBITS | ref & REFIDMASK;
        long[] vals = members.getAll(key);

        // A ref with no memberships returns null, not an empty array.
        if (null == vals) {
            return null;
        }

        Membership[] memberships = new Membership[vals.length];
        OsmRelation osmRelation = new OsmRelation();

        for (int i = 0; i < vals.length; i++) {
            int idx = (int) (vals[i] & Integer.MAX_VALUE);
            byte role = (byte) ((vals[i] >>> 32) & 0xFF);
            int order = (int) (vals[i] >>> 40);

            long ptr = index.get(idx);

            // Seeks to the offset recorded by add, then reads only the header, since members were
            // never written.
            ram.setReadIndex(ptr);
            osmRelation.readFromStreamWithoutMembers(ram);
            memberships[i] = new Membership(role, order, osmRelation);
        }
        return memberships;
    }
}
