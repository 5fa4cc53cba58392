/*
 * Holds one way as a mutable record: identity and classification fields, a growable list of node
 * ids, and a bitmask of internal boolean properties, with a binary round trip. Callers fill it
 * through setters and addRef, or through readFromStream, which calls clear first so one instance
 * can be reused across many reads. writeToStream and readFromStream handle the fields in the same
 * order (id, clazz, flags, internal flags, kmh, name, optional custom value, refs), so a change to
 * one must be mirrored in the other.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Proto;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.util.Arrays;

public class OsmWay implements OsmObject<OsmWay> {

    /**
     * Each constant is a distinct power of two within internFlags, and NULL is the empty mask;
     * only reverse touches REVERSED.
     */
    public static final int INTERN_FLAG_NULL = 0;
    public static final int INTERN_FLAG_INVALID = 1;
    public static final int INTERN_FLAG_ONEWAY = 2;
    public static final int INTERN_FLAG_REVERSED = 4;
    public static final int INTERN_FLAG_LEVELCROSSING = 8;
    public static final int INTERN_FLAG_ROUNDABOUT = 16;
    public static final int INTERN_FLAG_ROUTEMEMBER = 32;
    public static final int INTERN_FLAG_POLYGON = 64;

    /**
     * Bitmask of the INTERN_FLAG_* values, set by the boolean setters and by reverse, and written
     * to the stream as a whole.
     */
    private int internFlags;
    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private int kmh;
    private Var<?> custom;
    /**
     * Neither reset by clear nor serialized, so it keeps its value across reuse and reads.
     */
    private int index;
    private final static int INITIAL_REF_ARRAY_SIZE = 10;
    /**
     * Only the first nRefs entries are meaningful and the rest is spare capacity; it is null until
     * the first addRef after clear.
     */
    private long[] refs;
    private int nRefs;

    public OsmWay() {
        clear();
    }

    /**
     * Resets every field except index. A new VarString is created rather than the old one emptied,
     * so one passed in through setName is left as it was; a Proto custom value is cleared before
     * it is dropped.
     */
    public void clear() {
        id = 0;
        name = new VarString();
        if (custom instanceof Proto) {
            ((Proto) custom).clear();
        }
        custom = null;
        clazz = 0;
        flags = 0;
        internFlags = 0;
        kmh = 0;
        clearRefs();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public VarString getName() {
        return name;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public Var<?> getCustom() {
        return custom;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    public int getRefsSize() {
        return nRefs;
    }

    public long getRef(int idx) {
        return refs[idx];
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getKmh() {
        return kmh;
    }

    public void setKmh(int kmh) {
        this.kmh = kmh;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    public void setCustom(Var<?> custom) {
        this.custom = custom;
    }

    public void clearRefs() {
        refs = null;
        nRefs = 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getInternFlags() {
        return this.internFlags;
    }

    /**
     * Appends a node id and returns this for chaining. A ref equal to the immediately preceding
     * one is rejected, but the same id may reappear later, as when a ring closes. Capacity doubles
     * when full, so the 11th ref grows the initial 10 slots to 20.
     */
    public OsmWay addRef(long refId) throws IllegalArgumentException {

        if (null == refs) {
            refs = new long[INITIAL_REF_ARRAY_SIZE];
        }
        if ((nRefs > 0) && refId == refs[nRefs-1]) {
            throw new IllegalArgumentException("Redundant Ref " + refId + " in way " + id);
        }

        if (nRefs == refs.length) {
            refs = Arrays.copyOf(refs, refs.length * 2);
        }

        refs[nRefs++] = refId;

        return this;
    }

    public boolean isInvalid() {
        return 0 != (internFlags & INTERN_FLAG_INVALID);
    }

    public void setInvalid(boolean isInvalid) {
        if (isInvalid) {
            this.internFlags |= INTERN_FLAG_INVALID;
        } else {
            this.internFlags &= ~INTERN_FLAG_INVALID;
        }
    }

    public boolean isOneWay() {
        return 0 != (internFlags & INTERN_FLAG_ONEWAY);
    }

    public void setOneWay(boolean isOneWay) {
        if (isOneWay) {
            this.internFlags |= INTERN_FLAG_ONEWAY;
        } else {
            this.internFlags &= ~INTERN_FLAG_ONEWAY;
        }
    }

    public boolean isLevelCrossing() {
        return 0 != (internFlags & INTERN_FLAG_LEVELCROSSING);
    }

    public void setLevelCrossing(boolean isLevelCrossing) {
        if (isLevelCrossing) {
            this.internFlags |= INTERN_FLAG_LEVELCROSSING;
        } else {
            this.internFlags &= ~INTERN_FLAG_LEVELCROSSING;
        }
    }

    public boolean isRoundabout() {
        return 0 != (internFlags & INTERN_FLAG_ROUNDABOUT);
    }

    public void setRoundabout(boolean isRoundabout) {
        if (isRoundabout) {
            this.internFlags |= INTERN_FLAG_ROUNDABOUT;
        } else {
            this.internFlags &= ~INTERN_FLAG_ROUNDABOUT;
        }
    }


    public boolean isRouteMember() {
        return 0 != (internFlags & INTERN_FLAG_ROUTEMEMBER);
    }

    public void setRouteMember(boolean isRouteMember) {
        if (isRouteMember) {
            this.internFlags |= INTERN_FLAG_ROUTEMEMBER;
        } else {
            this.internFlags &= ~INTERN_FLAG_ROUTEMEMBER;
        }
    }

    public boolean isPolygon() {
        return 0 != (internFlags & INTERN_FLAG_POLYGON);
    }

    public void setPolygon(boolean isPolygon) {
        if (isPolygon) {
            this.internFlags |= INTERN_FLAG_POLYGON;
        } else {
            this.internFlags &= ~INTERN_FLAG_POLYGON;
        }
    }

    /**
     * True for A,B,A (three refs, first equals last); two refs are never a ring, even if both
     * match.
     */
    public boolean isRing() {
        return (nRefs > 2) && (refs[0] == refs[nRefs - 1]);
    }

    /**
     * Toggling REVERSED rather than setting it means two calls restore both the order and the
     * flag. With no refs the loop starts at x=0, y=-1 and never reads the null array.
     */
    public final void reverse() {

        internFlags ^= INTERN_FLAG_REVERSED;

        // Swaps from both ends toward the middle; with an odd count the centre entry stays put.
        for (int y=nRefs-1, x=0; x<y; x++, y--) {
            long tmp = refs[x];
            refs[x] = refs[y];
            refs[y] = tmp;
        }
    }

    @Override
    public String toString() {
        String w =  "Id:" + id +
                    " Name:" + "'" + name + "'" +
                    " Clazz:" + clazz +
                    " Flags:" + flags +
                    " Kmh:" + kmh ;

        if (nRefs > 0) {
            w += "\nRefs[" + nRefs + "]:";
            for (int i=0; i< nRefs; i++) {
                if (i > 0) w += ",";
                w += refs[i];
            }
        }

        return w;
    }

    @Override
    public OsmWay readFromStream(InStream inStream) {

        // No state from a previous read survives, apart from index.
        clear();
        id = inStream.readLong();
        clazz = inStream.readByte();
        flags = (int)VarNum.readUnsigned(inStream);
        internFlags = (int)VarNum.readUnsigned(inStream);
        kmh = (int)VarNum.readUnsigned(inStream);
        name.readFromStream(inStream);

        // A type byte of 0 means no custom value, matching what writeToStream emits for null.
        byte varType = inStream.readByte();
        if (varType != 0) {
            custom = VarTypeDesk.newInstanceOf(varType);
            custom.readFromStream(inStream);
        }

        nRefs = (int)VarNum.readUnsigned(inStream);
        // Sized exactly to the count read, leaving no spare capacity.
        refs = new long[nRefs];

        for (int i=0; i<nRefs; i++) {
            refs[i] = inStream.readLong();
        }

        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);
        outStream.writeByte(clazz);
        VarNum.writeUnsigned(flags, outStream);
        VarNum.writeUnsigned(internFlags, outStream);
        VarNum.writeUnsigned(kmh, outStream);
        name.writeToStream(outStream);

        if (custom != null) {
            // The type id of the runtime class lets readFromStream create the same class through
            // VarTypeDesk.
            Class<? extends Var<?>> varClass = (Class<? extends Var<?>>) custom.getClass();
            outStream.writeByte(VarTypeDesk.typeIdOf(varClass));
            custom.writeToStream(outStream);
        } else {
            outStream.writeByte((byte)0);
        }

        VarNum.writeUnsigned(nRefs, outStream);

        for (int i=0; i<nRefs; i++) {
            outStream.writeLong(refs[i]);
        }
    }
}
