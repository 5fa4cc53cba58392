/*
 * Holds one segment as five ints (its id, source and target ids, and source and target indices)
 * and serializes them as a fixed sequence of ints. The full constructor checks the values; the
 * no-argument one leaves all fields zero for readFromStream to fill.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

public class WaySegment implements Var<WaySegment> {

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getSourceIdx() {
        return sourceIdx;
    }

    public int getTargetIdx() {
        return targetIdx;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    private int id;
    private int sourceId;
    private int targetId;
    private int sourceIdx;
    private int targetIdx;

    public WaySegment() {
    }

    /**
     * The fields are assigned before the check so the exception message built by toString shows
     * the rejected values. A zero id of any kind is refused, as are equal indices such as 3 and 3;
     * the indices may run in either direction, since only their difference is tested.
     */
    public WaySegment(int id, int sourceId, int targetId, int sourceNodeIdx, int targetNodeIdx) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.sourceIdx = sourceNodeIdx;
        this.targetIdx = targetNodeIdx;
        if ((0 == id) ||
            (0 == sourceId) ||
            (0 == targetId) ||
            (targetNodeIdx - sourceNodeIdx) == 0)
        {
            throw new RuntimeException("Invalid WaySegment \n" + toString());
        }
    }

    @Override
    public String toString() {
        return "Id:" + id + " SourceId:" + sourceId + " TargetId:" + targetId + " SourceIdx:" + sourceIdx + " TargetIdx:" + targetIdx;
    }

    @Override
    public WaySegment readFromStream(InStream inStream) {
        // Reads in the order writeToStream writes, without the constructor's checks.
        id = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        sourceIdx = inStream.readInt();
        targetIdx = inStream.readInt();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(sourceIdx);
        outStream.writeInt(targetIdx);
    }
}
