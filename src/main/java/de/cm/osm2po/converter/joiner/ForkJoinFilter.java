/*
 * Combines several child join filters, each named in a comma-separated fork list and configured
 * under its own prefix. open loads optional beans, creates each child class by reflection, reads
 * its shortEval and alternative switches and opens it with its prefix. close removes the beans it
 * added and closes the children in reverse order. validate combines the children's results with
 * AND, following the short-circuit and alternative rules. It records which children ran so that
 * tiledInto notifies only those.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ForkJoinFilter implements JoinFilter {
  
  private String PROP_FORK = "joinFilter.fork";
  private String PROP_BEAN = "joinFilter.loadbean";
  
  private String[] prefixes;
  private boolean[] shortEvals;
  private boolean[] alternatives;
  private boolean[] calledFilters;
  private JoinFilter[] joinFilters;
  private int nFilters;
  
  private Log log;
  private List<String> loadedBeanList;
  private Config config;
  
  @Override
  public void open(Config config, String prefix) {
    this.log = config.getLog();
    log.debug("Opening " + getClass().getSimpleName());
    loadedBeanList = new ArrayList<String>();
    this.config = config;
    if (prefix != null) {
      PROP_FORK = prefix + "." + PROP_FORK;
      PROP_BEAN = prefix + "." + PROP_BEAN;
    }
    // Beans under this prefix are registered in the shared config. Only newly added ones are
    // remembered, so close removes just those.
    Map<String, VarBean> beans = config.loadBeans(PROP_BEAN+".");
    if (!beans.isEmpty()) {
      for(Map.Entry<String, VarBean> entry : beans.entrySet()) {
        if (config.putBean(entry.getKey(), entry.getValue())) {
          loadedBeanList.add(entry.getKey());
        } else {
          log.warn(getClass().getSimpleName() + ": Bean '" + entry.getKey() + "' already loaded");
        }
      }
    }
    String fork = config.getProperty(PROP_FORK);
    String[] forks = new String[0];
    // Without the property the fork list stays empty, and validate then rejects every way.
    if (null == fork) {
      log.error("Missing Property: '" + PROP_FORK + "'");
    } else {
      forks = fork.split(",");
    }
    for(int i=0; i<forks.length; i++) {
      // Trimming turns "a, b" into "a" and "b".
      forks[i] = forks[i].trim();
    }
    prefixes = new String[forks.length];
    shortEvals = new boolean[forks.length];
    calledFilters = new boolean[forks.length];
    alternatives = new boolean[forks.length];
    joinFilters = new JoinFilter[forks.length];
    nFilters = 0;
    for(int i=0; i<forks.length; i++) {
      String key = forks[i] + "." + JoinFilter.PROP_PREFIX + "class";
      String clazz = config.getProperty(key);
      try {
        // A failed load, instantiation or cast skips that entry without advancing nFilters, so the
        // surviving children stay packed at the front.
        joinFilters[nFilters] = (JoinFilter) Config.loadClass(clazz).newInstance();
        prefixes[nFilters] = forks[i];
        boolean shortEval = Boolean.valueOf(config.getProperty(forks[i] + "." + JoinFilter.PROP_PREFIX + "shortEval")).booleanValue();
        shortEvals[nFilters] = shortEval;
        boolean alternative = Boolean.valueOf(config.getProperty(forks[i] + "." + JoinFilter.PROP_PREFIX + "alternative")).booleanValue();
        alternatives[nFilters] = alternative;
        nFilters++;
      } catch (Exception e) {
        log.error("Could not create '" + key + "'");
      }
    }
    // These arrays are trimmed to the loaded count. calledFilters and alternatives keep their full
    // length, but only their first nFilters entries are read.
    prefixes = Arrays.copyOf(prefixes, nFilters);
    joinFilters = Arrays.copyOf(joinFilters, nFilters);
    shortEvals = Arrays.copyOf(shortEvals, nFilters);
    if (0 == nFilters) {
      log.error("There is no filter to fork");
    }
    
    // Children are opened only after all of them have been created.
    for(int i=0; i<nFilters; i++) {
      log.info("Opening Fork '" + prefixes[i] + "' for " + joinFilters[i].getClass().getSimpleName());
      joinFilters[i].open(config, prefixes[i]);
    }
  }

  @Override
  public void close() {
    for(String bean : loadedBeanList) {
      config.deleteBean(bean);
    }
    // Children are closed in the reverse of their opening order.
    for(int i=nFilters-1; i>=0; i--) {
      joinFilters[i].close();
    }
  }

  @Override
  public boolean validate(Way way) {
    if (0  == nFilters) return false;
    boolean allValid = true;
    Arrays.fill(calledFilters, false);
    for(int i=0; i<nFilters; i++) {
      // An alternative child is skipped while everything so far has passed, so it runs only after
      // an earlier failure. For example, if normal child A fails and alternative child B passes,
      // allValid goes back to true.
      if (allValid && alternatives[i]) continue;
      boolean valid = joinFilters[i].validate(way);
      calledFilters[i] = true;
      if (valid && alternatives[i]) allValid = true;
      allValid &= valid;
      // With shortEval set, a failure at this child ends the evaluation; the later children are
      // not called and keep calledFilters false.
      if (!allValid && shortEvals[i]) {
        return allValid;
      }
    }
    return allValid;
  }

  @Override
  public void tiledInto(int tileId, boolean written) {
    for(int i=0; i<nFilters; i++) {
      // Only children that validated the last way are told where it was tiled.
      if (calledFilters[i]) {
        joinFilters[i].tiledInto(tileId, written);
      }
    }
  }

}
