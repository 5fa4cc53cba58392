/*
 * Decides which parsed ways go on to joining, and adjusts them while checking. open reads the
 * prefixed properties (default speed, route way clazzes, boundings) from Config and must run
 * before validate, which depends on the state it builds. validate lets relation membership
 * override the way's own invalid flag, fills in a missing name and speed from route relations, and
 * marks level-crossing and barrier nodes. If polygons are configured, it then keeps only ways with
 * an end node inside one. tiledInto and close do nothing.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarString;

import java.util.HashSet;
import java.util.Set;

public class DefaultJoinFilter implements JoinFilter {

  /**
   * Property keys are instance fields so open can prepend the caller's prefix, e.g. prefix "car"
   * turns the speed key into "car.joinFilter.defaultSpeed".
   */
  protected String PROP_BOUNDINGS          = "joinFilter.boundings";
  protected String PROP_LONLAT_ORDER       = "joinFilter.boundings.longitudeFirst";
  protected String PROP_DEFAULT_SPEED      = "joinFilter.defaultSpeed";
  protected String PROP_ROUTEWAYCLAZZES    = "joinFilter.routeWayClazzes";
  
  /**
   * Null when no boundings property is set, which switches the polygon test in validate off.
   */
  private Boundings[] boundings;
  private Log log;
  private int defaultSpeed;
  /**
   * Null when the property is absent; a clazz in this set lets a way pass only through a route
   * relation.
   */
  private Set<Byte> routeWayClazzSet;
  

  public DefaultJoinFilter() {
  }
  
  public void tiledInto(int tileId, boolean written) {
    
  }

  @Override
  public void open(Config config, String prefix) {
    this.log = config.getLog();
    if (null == this.log) {
      this.log = Log.empty();
    }
    
    if (prefix != null) {
      PROP_BOUNDINGS = prefix + "." + PROP_BOUNDINGS;
      PROP_LONLAT_ORDER = prefix + "." + PROP_LONLAT_ORDER;
      PROP_DEFAULT_SPEED = prefix + "." + PROP_DEFAULT_SPEED;
      PROP_ROUTEWAYCLAZZES = prefix + "." + PROP_ROUTEWAYCLAZZES;
    }
    
    // Speed in km/h given to route members that have none; a non-numeric value makes parseInt
    // throw.
    defaultSpeed = Integer.parseInt(config.getProperty(PROP_DEFAULT_SPEED, "30"));
    
    String routeWayClazzes = config.getProperty(PROP_ROUTEWAYCLAZZES);
    if (routeWayClazzes != null) {
      routeWayClazzSet = new HashSet<Byte>();
      for (String strClazz : routeWayClazzes.split(",")) {
        // Each comma-separated entry must fit a signed byte (-128..127) or Byte.valueOf throws;
        // "1, 2" yields {1, 2}.
        routeWayClazzSet.add(Byte.valueOf(strClazz.trim()));
      }
    }
    
    String strBoundings = config.getProperty(PROP_BOUNDINGS);
    if (strBoundings != null) {
      // Boolean.valueOf gives false for a missing property, so coordinates are read latitude first
      // by default.
      boolean lonFirst = Boolean.valueOf(config.getProperty(PROP_LONLAT_ORDER)).booleanValue();
      String[] sbs = strBoundings.split(";");
      log.info("Parsing " + sbs.length + " boundings, longitudeFirst=" + lonFirst);
      boundings = new Boundings[sbs.length];
      for(int i=0; i<sbs.length; i++) {
        Boundings poly = new Boundings(sbs[i], lonFirst);
        boundings[i] = poly;
        log.debug(poly.toString());
      }
    }
  }

  @Override
  public void close() {
  }

  /**
   * Returns true for ways which start or end within at least one polygon (if set). Polygons are configured 
   * with joinFilter.boundings, separated by ';'.
   */
  @Override
  public boolean validate(Way way) {
    // Set when the way belongs to any relation other than a turn restriction; such ways skip the
    // invalid and clazz checks below.
    boolean validByRelation = false;
    if(way.getMemberships() != null) {
      for(Membership membership : way.getMemberships()) {
        byte relationClazz = membership.getClazz();
        // upper bits of the relation clazz encode the relation type
        if (RelationTagResolver.CLAZZ_RESTRICTION != (~0xf & relationClazz)) {
          validByRelation = true;
          if (RelationTagResolver.CLAZZ_ROUTE == (~0xf & relationClazz)) {
            way.setRouteMember(true);
            VarString relationName = membership.getName();
            if ((RelationTagResolver.CLAZZ_ROUTE_ROAD == relationClazz) && way.getName().isEmpty() && relationName != null) {
              // set ways name if missing
              way.setName(relationName);
            }
            if (way.getKmh() <= 0) {
              // set default speed if missing
              way.setKmh(defaultSpeed);
            }
          }
        }
      }
    }
    if (!validByRelation) {
      if (way.isInvalid()) return false;
      // Without a qualifying relation, a way whose clazz is listed is dropped unless it is already
      // a route member, e.g. listed clazz 5 with no relation returns false.
      if ((!way.isRouteMember()) && (routeWayClazzSet != null) && routeWayClazzSet.contains(way.getClazz())) return false; 
    }
    // mark level crossings and barriers
    for (Node nd : way.getNodes()) {
      // The node id gets level 1 encoded through OsmNode.setIdLevel only when both the node and
      // its way are level crossings.
      if (nd.isLevelCrossing() && way.isLevelCrossing()) {
        nd.setId(OsmNode.setIdLevel(nd.getId(), 1L));
      }
      if (nd.isBarrier()) {
        // Flags barriers in the top bit of the node clazz and leaves the low seven bits unchanged.
        nd.setClazz( (byte) (nd.getClazz() | 0x80));
      }
    }
    if (null == boundings) return true;
    // Only the first and last nodes are tested, so a way that passes through a polygon with both
    // ends outside is rejected.
    Node[] nodes = way.getNodes();
    final int nx1 = 0;
    final int nx2 = nodes.length-1;
    final double lat1 = nodes[nx1].getLat();
    final double lon1 = nodes[nx1].getLon();
    final double lat2 = nodes[nx2].getLat();
    final double lon2 = nodes[nx2].getLon();
    for (int i=0; i<boundings.length; i++) {
      if (boundings[i].contains(lat1, lon1)) return true;
      if (boundings[i].contains(lat2, lon2)) return true;
    }
    return false;
  }
 
}
