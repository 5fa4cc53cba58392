package de.cm.osm2po.routing;

/**
 * Indicates, that a object supports overlay vertices.
 */
public interface OverlayAware {

}
