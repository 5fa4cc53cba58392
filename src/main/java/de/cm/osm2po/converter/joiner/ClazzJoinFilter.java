/*
 * Accepts ways by their clazz and flags. open reads both settings from the config, optionally
 * under a prefix, and builds one predicate. validate then applies that predicate to each way that
 * is not marked invalid.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Way;

/**
 * Filters OSM ways based on their Clazz (Way-Attribute) and Flags (Way-Attribute).
 * See also {@link ClazzFlagPredicate}.
 */
public class ClazzJoinFilter implements JoinFilter {

  private String PROP_CLAZZES = "joinFilter.clazzes";
  private String PROP_FLAGS = "joinFilter.flags";
  
  private ClazzFlagPredicate filter;
  
  @Override
  public void open(Config config, String prefix) {
    if (prefix != null) {
      // With prefix "a" the keys become "a.joinFilter.clazzes" and "a.joinFilter.flags".
      PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
      PROP_FLAGS = prefix + "." + PROP_FLAGS;
    }
    String strFlags = config.getProperty(PROP_FLAGS);
    String strClazzes = config.getProperty(PROP_CLAZZES);
    filter = new ClazzFlagPredicate(strFlags, strClazzes);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean validate(Way way) {
    // Invalid ways are rejected before the predicate is consulted.
    if (way.isInvalid()) return false;
    return filter.matches(way);
  }

  @Override
  public void tiledInto(final int tileId, final boolean written) {
  }
 
}
