package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A step of the conversion, driven by Main: init, run, close.
 */
public interface Processor {
	void init(Config config);
	void run();
	void close();
}
