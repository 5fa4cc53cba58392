/*
 * Defines a single callback through which an implementation receives a Props object.
 */
package de.cm.osm2po;

import de.cm.osm2po.misc.Props;

public interface Configurer {
	
	void configure(Props p);

}
