package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

/**
 * The node of a joined {@link Way} with its relation memberships (null if none).
 */
public class Node extends OsmNode {

	private Membership[] memberships;

	public Membership[] getMemberships() {
		return memberships;
	}

	public void setMemberships(Membership[] memberships) {
		this.memberships = memberships;
	}

	/**
	 * A member of a relation (a restriction's via node) carries more than a coordinate.
	 */
	@Override
	public boolean isLatLonOnly() {
		return super.isLatLonOnly() && null == memberships;
	}

	/**
	 * Reads a record written by {@link OsmNode#writeToStream(OutStream)}, without memberships.
	 */
	public Node readFromOsmNodeStream(InStream inStream) {
		super.readFromStream(inStream);
		memberships = null;
		return this;
	}

	@Override
	public Node readFromStream(InStream inStream) {
		super.readFromStream(inStream);
		memberships = Membership.readArray(inStream);
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		super.writeToStream(outStream);
		Membership.writeArray(memberships, outStream);
	}
}
