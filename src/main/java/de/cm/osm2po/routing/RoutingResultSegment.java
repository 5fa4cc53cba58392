/*
 * Carries one route segment between the router, the binary stream format and the SOAP answer. The
 * raw edge id is decoded by Graph's static helpers into the segment id and the direction flags,
 * while the other values are plain fields. readFromStream and writeToStream move all fields in one
 * fixed order. For XML binding, getNameString and getLatLons expose the name and the points as
 * plain objects, and the raw LatLons stays hidden.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One segment of a route, looked up from the graph by its edge.
 */
public class RoutingResultSegment implements Var<RoutingResultSegment> {

    /**
     * Only the raw edge id is stored; getId, isOneWay, isReverse and isWrongWay all decode it
     * through Graph on each call, so setEdgeId is their only input.
     */
    private int edgeId;
    private float km;
    private float h;
    private int sourceId;
    private int targetId;
    private byte noTurnBits;
    private int flags;
    /**
     * Both start as empty objects, so getNameString and getLatLons work before any stream read or
     * setter.
     */
    private VarString name = new VarString();
    private LatLons coords = new LatLons();

    public RoutingResultSegment() {
    }

    public void setEdgeId(int edgeId) {
        this.edgeId = edgeId;
    }

    public int getId() {
        return Graph.toSegmentId(edgeId);
    }

    public boolean isOneWay() {
        return Graph.isOneWay(edgeId);
    }

    public boolean isReverse() {
        return Graph.isReverse(edgeId);
    }

    public boolean isWrongWay() {
        return Graph.isWrongWay(edgeId);
    }

    public float getKm() {
        return km;
    }

    public void setKm(float km) {
        this.km = km;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public byte getNoTurnBits() {
        return noTurnBits;
    }

    public void setNoTurnBits(byte noTurnBits) {
        this.noTurnBits = noTurnBits;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public VarString getName() {
        return name;
    }

    /** The name as the SOAP answer carries it. */
    @XmlElement(name = "name")
    public String getNameString() {
        return name.toString();
    }

    /**
     * Hidden from XML binding; getLatLons gives the bound form of the same points.
     */
    @XmlTransient
    public LatLons getCoords() {
        return coords;
    }

    public void setCoords(LatLons coords) {
        this.coords = coords;
    }

    @XmlElement(name = "latLon")
    public LatLon[] getLatLons() {
        // A fresh array is built on each call, one LatLon per coordinate; empty coords yield an
        // empty array, not null.
        LatLon[] latLons = new LatLon[coords.getSize()];
        for (int i = 0; i < latLons.length; i++) {
            latLons[i] = new LatLon().setCoord(coords.getCoord(i));
        }
        return latLons;
    }

    @Override
    public RoutingResultSegment readFromStream(InStream inStream) {
        // The read order must match writeToStream field for field, or every later value shifts;
        // floats travel as their int bits, so km and h round-trip exactly.
        edgeId = inStream.readInt();
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        noTurnBits = inStream.readByte();
        flags = inStream.readInt();
        // The variable-length name and coords come last, after the fixed-width fields, each read
        // by its own readFromStream.
        name.readFromStream(inStream);
        coords.readFromStream(inStream);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Mirror of readFromStream; a field added here must be added there at the same position.
        outStream.writeInt(edgeId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeByte(noTurnBits);
        outStream.writeInt(flags);
        name.writeToStream(outStream);
        coords.writeToStream(outStream);
    }
}
