/*
 * Runs a join filter again over the ways already joined in the working directory. The filter class
 * comes from config unless the joinFilter.class property for this post-processor names another
 * class. In that case the post-processor prefix is passed to open so the filter can read its own
 * settings. The filter is opened, validates each joined way, and is then closed.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.joiner.JoinedWaysIterator;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;

public class JoinRereader implements PostProcessor {

    @Override
    public void run(Config config, int index) throws Exception {
        String prefix = null;
        Class<? extends JoinFilter> joinFilterClass = config.getJoinFilterClass();
        String strJoinFilterClass = config.getProperty(Config.POSTP(index) + ".joinFilter.class");
        // With the default filter, prefix stays null.
        if (strJoinFilterClass != null) {
            joinFilterClass = (Class<? extends JoinFilter>) Config.loadClass(strJoinFilterClass);
            prefix = Config.POSTP(index);
        }
        // newInstance requires the filter class to have an accessible no-argument constructor.
        JoinFilter joinFilter = joinFilterClass.newInstance();
        Log log = config.getLog();
        log.info("Filtering Ways from '" + config.getWorkDir() + "' with '" + joinFilter.getClass().getSimpleName() + "'");
        joinFilter.open(config, prefix);
        for (Way way : new JoinedWaysIterator(config)) {
            joinFilter.validate(way);
        }
        // close is skipped if validate throws, because there is no finally block.
        joinFilter.close();
    }

}
