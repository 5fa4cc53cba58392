/*
 * Finds the point of interest nearest a coordinate by searching only the zone containing it: the
 * coordinate maps to a zone id, each index stored for that zone is loaded as a node, filtered, and
 * compared by distance.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmNode;

public class PoiExtension extends GeoExtensionBase<OsmNode> {

  @Override
  public OsmNode[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
    OsmNode osmNode = findClosestPoiByCoordinate(lat, lon, filter);
    // Returns a one-element array, or null when no node matches.
    return null == osmNode ? null : new OsmNode[]{osmNode};
  }

  public OsmNode findClosestPoiByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
    OsmNode closestPoi = null;
    double closestDist = Double.MAX_VALUE;
    int zoneId = ZoneUtils.createZoneId(lat, lon, getZoneSize());
    int[] poiIdxs = findIndexesForZone(zoneId);
    if (poiIdxs != null) {
      for (int i = 0; i < poiIdxs.length; i++) {
        int idx = poiIdxs[i];
        OsmNode poi = findByIndex(idx, new OsmNode());
        // A null filter accepts every node.
        if (null == filter || filter.matches(poi)) {
          double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
          // The strict comparison keeps the first of equally distant nodes, and only a new closest
          // node gets its index set.
          if (dist < closestDist) {
            poi.setIndex(idx);
            closestDist = dist;
            closestPoi = poi;
          }
        }
      }
    }
    return closestPoi;
  }
}
