/*
 * Edge is a mutable record of a directed edge: its id, source and target ids, two float measures,
 * an int of flags and a byte of no-turn bits. readFromStream and writeToStream move these fields
 * through the stream classes in one fixed order. The reverse and one-way states are not stored but
 * decoded from the id by Graph. Sorting uses only the source id.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Proto;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.routing.Graph;

/**
 * <p>An edge is the directed connection
 * between a <b>source</b> and a <b>target</b> node.
 * According to graph theory an edge contains
 * the <b>weight</b>.
 * </p>
 * <p>The necessary link information is contained in the
 * <b>flags</b>.
 * </p>
 */
public class Edge implements Var<Edge>, Proto<Edge>, Comparable<Edge> {

    private int id;
    private int sourceId;
    private int targetId;

    private float km;
    private float h;

    private int flags;
    private byte noTurnBits;

    public final int getId() {
        return id;
    }

    public final int getSourceId() {
        return sourceId;
    }

    public final int getTargetId() {
        return targetId;
    }

    public final void setKm(float km) {
        this.km = km;
    }

    public final float getKm() {
        return km;
    }

    public final void setH(float h) {
        this.h = h;
    }

    public final float getH() {
        return h;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Logically OR <code>flags</code> with the current flags.
     */
    public final void overlayFlags(int flags) {
        // OR only ever adds bits, so current 0b0101 overlaid with 0b0010 gives 0b0111; clearing
        // any bit needs setFlags.
        this.flags |= flags;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setNoTurnBits(byte noTurnBits) {
        this.noTurnBits = noTurnBits;
    }

    public final byte getNoTurnBits() {
        return noTurnBits;
    }

    public Edge() {
    }

    public Edge(int id, int sourceId, int targetId, float km, float h, int flags) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
        this.flags = flags;
    }

    public final boolean isReverse() {
        // The answer depends on how Graph encodes state into the id, so assigning a different id
        // can change both this and isOneWay.
        return Graph.isReverse(id);
    }

    public final boolean isOneWay() {
        return Graph.isOneWay(id);
    }

    @Override
    public Edge readFromStream(InStream inStream) {
        id = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        // Floats travel as their raw int bits, so ordinary values return bit for bit unchanged.
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        noTurnBits = inStream.readByte();
        flags = inStream.readInt();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        outStream.writeByte(noTurnBits);
        outStream.writeInt(flags);
    }

    @Override
    public String toString() {
        String s = "Id:" + id +
                " Reverse:" + isReverse() +
                " OneWay:" + isOneWay() +
                " SourceId:" + sourceId +
                " TargetId:" + targetId +
                " km:" + km +
                " h:" + h +
                " NoTurnBits:" + noTurnBits + " (" + Integer.toBinaryString(noTurnBits) + ")" +
                " Flags:" + flags + " (" + Integer.toBinaryString(flags) + ")";
        return s;
    }

    @Override
    public Edge clear() {
        // Zeroes all seven fields and returns this, so one instance can be reused across reads.
        id = 0;
        sourceId = 0;
        targetId = 0;
        km = 0.0f;
        h = 0.0f;
        flags = 0;
        noTurnBits = 0;
        return this;
    }

    @Override
    public Edge copy() {
        // Every field is a primitive, so the copy shares no state with this edge.
        Edge edge = new Edge();
        edge.id = id;
        edge.sourceId = sourceId;
        edge.targetId = targetId;
        edge.km = km;
        edge.h = h;
        edge.flags = flags;
        edge.noTurnBits = noTurnBits;
        return edge;
    }

    @Override
    public int compareTo(Edge that) {
        // Only sourceId is compared, so edges leaving the same node compare as 0 whatever their id
        // or target. Using comparisons instead of subtraction avoids int overflow for ids far
        // apart.
        if (this.sourceId < that.sourceId) {
            return -1;
        }
        if (this.sourceId > that.sourceId) {
            return 1;
        }
        return 0;
    }

}
