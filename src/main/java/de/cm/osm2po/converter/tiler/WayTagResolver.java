/*
 * Extends TagResolver with way queries: one-way kind, speed in km/h, and level-crossing,
 * roundabout and polygon flags. The ONEWAY constants are the values for getOneWayType.
 */
package de.cm.osm2po.converter.tiler;

@SuppressWarnings("UnusedDeclaration")
public interface WayTagResolver extends TagResolver {

	public static final int ONEWAY_NO = 0;
	public static final int ONEWAY_YES = 1;
	public static final int ONEWAY_YES_ROUNDABOUT = 2;
	public static final int ONEWAY_YES_REVERSED = -1;
	public static final int ONEWAY_YES_UNKNOWN = -2;

	public abstract int getOneWayType();

	public abstract int getSpeedInKmh();

	public abstract boolean isLevelCrossing();
	
	public abstract boolean isRoundabout();

	public abstract boolean isPolygon();
}
