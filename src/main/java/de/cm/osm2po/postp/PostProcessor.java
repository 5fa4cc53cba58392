package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

public interface PostProcessor {
	/**
	 * Runs this Post-Processor.<br>
	 *
	 * @param config the configuration
	 * @param index  an index pointing to the variables
	 *               in the config <i>#postp.index.xyz</i>
	 * @throws Exception on any failure
	 */
	void run(Config config, int index) throws Exception;
}
