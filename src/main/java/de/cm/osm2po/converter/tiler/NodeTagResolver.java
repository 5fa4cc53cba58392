/*
 * Extends the tag callbacks with node coordinates, actions and crossing or barrier queries.
 */
package de.cm.osm2po.converter.tiler;

public interface NodeTagResolver extends TagResolver {

    void onCoordinate(double lat, double lon);

    void onAction(String action);

    boolean isLevelCrossing();

    boolean isBarrier();
}
