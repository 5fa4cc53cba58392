package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Implementation decides which OSM ways will be joined and finally tiled.
 */
public interface JoinFilter {
  
  public static final String PROP_PREFIX = "joinFilter.";

  public void open(Config config, String prefix);
  
  public void close();
  
  public boolean validate(Way way);

  public void tiledInto(int tileId, boolean written);
  
}
