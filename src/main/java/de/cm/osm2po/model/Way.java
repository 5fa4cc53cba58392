package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

/**
 * An {@link OsmWay} with its refs resolved to {@link Node}s
 * and the relation memberships of the way (null if none).
 */
public class Way extends OsmWay {

	private Node[] nodes;
	private Membership[] memberships;

	public Node[] getNodes() {
		return nodes;
	}

	public void setNodes(Node[] nodes) {
		this.nodes = nodes;
	}

	public Membership[] getMemberships() {
		return memberships;
	}

	public void setMemberships(Membership[] memberships) {
		this.memberships = memberships;
	}

	/**
	 * Reads a plain {@link OsmWay} record; nodes and memberships become null.
	 */
	public Way readFromOsmWayStream(InStream inStream) {
		super.readFromStream(inStream);
		nodes = null;
		memberships = null;
		return this;
	}

	/**
	 * Writes a plain {@link OsmWay} record.
	 */
	public void writeToOsmWayStream(OutStream outStream) {
		super.writeToStream(outStream);
	}

	@Override
	public Way readFromStream(InStream inStream) {
		super.readFromStream(inStream);
		int n = (int) VarNum.readUnsigned(inStream);
		nodes = new Node[n];
		for (int i = 0; i < n; i++) {
			nodes[i] = new Node().readFromStream(inStream);
		}
		memberships = Membership.readArray(inStream);
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		super.writeToStream(outStream);
		int n = null == nodes ? 0 : nodes.length;
		VarNum.writeUnsigned(n, outStream);
		for (int i = 0; i < n; i++) {
			nodes[i].writeToStream(outStream);
		}
		Membership.writeArray(memberships, outStream);
	}
}
