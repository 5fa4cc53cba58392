/*
 * A Way split into WaySegments, each pointing at an inclusive range of the way's node array by
 * source and target index. Geometry and end nodes are looked up through getNodes, so segment
 * indexes must stay valid for that array. The stream form is the Way record, then a segment count,
 * then each segment. readFromWayStream reads a plain Way record and leaves segments null.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

/**
 * A {@link Way} split into {@link WaySegment}s, which address its nodes by index.
 */
public class SegmentedWay extends Way {

	private WaySegment[] segments;

	public WaySegment[] getSegments() {
		return segments;
	}

	public void setSegments(WaySegment[] segments) {
		this.segments = segments;
	}

	public void clearMemberships() {
		setMemberships(null);
	}

	/**
	 * @return the coordinates of the segment's nodes, source and target included.
	 */
	public LatLons getSegmentGeometry(int segIdx) {
		WaySegment segment = segments[segIdx];
		Node[] nodes = getNodes();
		LatLons latLons = new LatLons();
		// Both ends are included, so source 2 and target 5 give 4 coordinates; if source is past
		// target, the result is empty.
		for (int i = segment.getSourceIdx(); i <= segment.getTargetIdx(); i++) {
			latLons.append(nodes[i].getCoord());
		}
		return latLons;
	}

	public Node getSourceNode(int segIdx) {
		return getNodes()[segments[segIdx].getSourceIdx()];
	}

	public Node getTargetNode(int segIdx) {
		return getNodes()[segments[segIdx].getTargetIdx()];
	}

	/**
	 * Reads a {@link Way} record; segments become null.
	 */
	public SegmentedWay readFromWayStream(InStream inStream) {
		super.readFromStream(inStream);
		// The Way record holds no segments, so getSegments returns null until segments are set.
		segments = null;
		return this;
	}

	@Override
	public String toString() {
		String w = super.toString();
		// The null check covers ways read by readFromWayStream.
		for (int i = 0; null != segments && i < segments.length; i++) {
			w += "\nSegment[" + i + "] " + segments[i];
		}
		return w;
	}

	@Override
	public SegmentedWay readFromStream(InStream inStream) {
		super.readFromStream(inStream);
		int n = (int) VarNum.readUnsigned(inStream);
		// A count of 0 gives an empty array, not null, so null segments that were written come
		// back as empty.
		segments = new WaySegment[n];
		for (int i = 0; i < n; i++) {
			segments[i] = new WaySegment().readFromStream(inStream);
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		super.writeToStream(outStream);
		// Null segments are written as count 0.
		int n = null == segments ? 0 : segments.length;
		VarNum.writeUnsigned(n, outStream);
		for (int i = 0; i < n; i++) {
			segments[i].writeToStream(outStream);
		}
	}
}
