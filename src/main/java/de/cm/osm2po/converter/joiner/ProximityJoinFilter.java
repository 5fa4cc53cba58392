/*
 * Filters ways by how close they come to points of interest, on top of the class checks of the
 * parent join filter. A way the parent accepts passes only if at least one of its nodes lies
 * within the configured distance of the nearest POI that matches the configured classes. A way the
 * parent rejects gets the configured fallback value. open must run before validate, since it loads
 * the POI source from a named bean.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

public class ProximityJoinFilter extends ClazzJoinFilter {


    private String PROP_DIST    = "joinFilter.proxi.dist";
    private String PROP_BEAN    = "joinFilter.proxi.bean";
    private String PROP_POICLAZZES = "joinFilter.proxi.clazzes";
    private String PROP_ELSE = "joinFilter.proxi.else";

    private PoiExtension poiExt;
    private double perimeter;
    private ClazzFlagPredicate poiFilter;
    private boolean elseValue;
    private Log log;

    @Override
    public void open(Config config, String prefix) {

        super.open(config, prefix);

        log = config.getLog();

        // With prefix "car", the distance key becomes "car.joinFilter.proxi.dist".
        if (prefix != null) {
            PROP_BEAN = prefix + "." + PROP_BEAN;
            PROP_DIST = prefix + "." + PROP_DIST;
            PROP_POICLAZZES = prefix + "." + PROP_POICLAZZES;
            PROP_ELSE = prefix + "." + PROP_ELSE;
        }

        // The default of 5 is in whatever unit GeoUtils.calcDistance returns.
        perimeter = Double.valueOf(config.getProperty(PROP_DIST, "5"));
        elseValue = Boolean.valueOf(config.getProperty(PROP_ELSE, "true"));

        String beanName = config.getProperty(PROP_BEAN);
        VarBean varBean = config.getBean(beanName);
        // A missing bean stops the setup, because validate needs the POI source.
        if (null == varBean) {
            throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
        }
        log.note("Using Nodes of Bean '" + beanName + "'");
        poiExt = (PoiExtension) varBean.get();
        poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public boolean validate(Way way) {

        if (super.validate(way)) {
            // Returns on the first node that is close enough, so a way with no nodes gives false.
            for (Node node : way.getNodes()) {
                double lat = node.getLat();
                double lon = node.getLon();
                OsmNode poi = poiExt.findClosestPoiByCoordinate(lat, lon, poiFilter);
                if (poi != null) {
                    double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    // The test is strict, so a node exactly at the perimeter distance does not
                    // count.
                    if (dist < perimeter) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // Ways the parent rejects get this value, which is true unless configured otherwise.
            return elseValue;
        }
    }

}
