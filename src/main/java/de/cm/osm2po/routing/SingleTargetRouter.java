/*
 * Declares a point-to-point route search over a plain Graph or an OverlayGraph, bounded by
 * maxCost, plus access to visited vertices, reset and logging.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

public interface SingleTargetRouter {

    int[] findPath(final Graph graph, final int sourceId, final int targetId, final float maxCost, final Properties properties);

    int[] findPath(final OverlayGraph graph, final int sourceVid, final int targetVid, final float maxCost, final Properties properties);

    int[] getVisited();

    void reset();

    void setLog(Log log);
}
