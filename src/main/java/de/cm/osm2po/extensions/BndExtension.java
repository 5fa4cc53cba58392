/*
 * Finds boundary polygons through the zone index that GeoExtensionBase provides, either for one
 * point or for a set of zones. findByCoordinate takes the zone bucket of the point, loads each
 * candidate that passes the filter and keeps only those whose shape really contains the point.
 * findByZones gathers the indexes of all given zones first, filters them on their class byte
 * without loading them, and loads each one only after that.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmPolygon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BndExtension extends GeoExtensionBase<OsmPolygon> {

  /**
   * Returns all OsmPolygons that contain the specified geographic coordinate.
   */
  @Override
  public OsmPolygon[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
    Log log = getLog();
    int[] polyIdxs = findIndexesForZone(lat, lon);
    // Starts with room for eight hits and doubles when full; the copy at the end trims it to n, so
    // a point with no hits gives a zero-length array.
    OsmPolygon[] polygons = new OsmPolygon[8];
    int n = 0;
    if (polyIdxs != null) {
      for (int i = 0; i < polyIdxs.length; i++) {
        int idx = polyIdxs[i];
        OsmPolygon p = findByIndex(idx, new OsmPolygon());
        // Here the filter sees the loaded polygon, and it runs before the more costly containment
        // test.
        if (filter != null && !filter.matches(p)) {
          continue;
        }
        p.setIndex(idx);
        if (p.contains(lat, lon)) {
          if (polygons.length == n) {
            polygons = Arrays.copyOf(polygons, polygons.length * 2);
          }
          polygons[n++] = p;
          if (log.isEnabled(Log.LEVEL_DATA)) {
            log.data("In poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
          }
        } else {
          if (log.isEnabled(Log.LEVEL_DATA)) {
            log.data("Not in poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
          }
        }
      }
    }
    log.debug(Utils.DF(n) + " MultiPolygons contain (" + Utils.roundE5(lat) + " " + Utils.roundE5(lon) + ")");
    return Arrays.copyOf(polygons, n);
  }

  public final OsmPolygon[] findByZones(int[] zoneIds, ClazzFlagPredicate filter) {
    // A set keeps each index once even when it is listed under several of the given zones. The
    // filter checks the stored class byte, so rejected polygons are never loaded.
    Set<Integer> polyIdxSet = new HashSet<Integer>(256);
    if (zoneIds != null) {
      for (int zoneId : zoneIds) {
        int[] idxs = findIndexesForZone(zoneId);
        if (idxs != null) {
          for (int idx : idxs) {
            if (null == filter || filter.matches(findClazzByIndex(idx))) {
              polyIdxSet.add(idx);
            }
          }
        }
      }
    }
    OsmPolygon[] zonePolys = new OsmPolygon[polyIdxSet.size()];
    int n = 0;
    // The result follows the set's iteration order, not the order of zoneIds.
    for (Integer polyIdx : polyIdxSet) {
      OsmPolygon multiPolygon = findByIndex(polyIdx, new OsmPolygon());
      multiPolygon.setIndex(polyIdx);
      zonePolys[n++] = multiPolygon;
    }
    polyIdxSet.clear();
    return zonePolys;
  }
}
