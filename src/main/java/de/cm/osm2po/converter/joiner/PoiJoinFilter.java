/*
 * Links POIs to the road network. For every node of each way the parent class accepts, it asks the
 * PoiExtension bean for the closest POI that passes the configured clazz filter, and keeps, per
 * POI index, the single way node nearest to that POI. open must run first to read the prefixed
 * properties and the bean. validate then builds up those pairs and a lat/lon box around all
 * visited nodes. close writes each pair as two OSM nodes plus a two-node linking way into an XML
 * file, then logs how many filtered POIs inside that box got no link.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class PoiJoinFilter extends ClazzJoinFilter {

    /**
     * Version attribute appended to every written node and way element.
     */
    private static final String V = "version=\"1\"";

    /**
     * Property keys. open prepends the prefix, so prefix "x" turns this into
     * "x.joinFilter.link.out", and the prefixed names are what the log messages show.
     */
    private String PROP_OUT = "joinFilter.link.out";
    private String PROP_BEAN = "joinFilter.link.bean";
    private String PROP_TAG = "joinFilter.link.tag";
    private String PROP_POIIDOFFS = "joinFilter.link.poiIdOffset";
    private String PROP_POICLAZZES = "joinFilter.link.poiClazzes";
    private String PROP_DEBUG = "joinFilter.link.debug";

    private PoiExtension poiExt;
    private Log log;
    private boolean debugErrors;
    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;
    private long poiIdOffset;
    private ClazzFlagPredicate poiFilter;
    private File toFile;
    /**
     * Keyed by POI index from the extension. The value is the way node closest to that POI among
     * all ways validated so far.
     */
    private Map<Integer, NearestNode> nearestNodeMap;
    private String tagKey;
    private String tagValue;

    /**
     * Mutable holder, so a closer node can replace the stored one in place without another map
     * put.
     */
    private static class NearestNode {

        OsmNode node;
        double dist;
    }

    @Override
    public void open(Config config, String prefix) {

        super.open(config, prefix);

        // Starts as an inverted box (min above max) so the first visited node sets both bounds;
        // close uses lat1 <= lat2 to tell whether any node was seen at all.
        lat1 = 90.0;
        lon1 = 180.0;
        lat2 = -90.0;
        lon2 = -180.0;

        log = config.getLog();

        if (prefix != null) {
            PROP_OUT = prefix + "." + PROP_OUT;
            PROP_BEAN = prefix + "." + PROP_BEAN;
            PROP_TAG = prefix + "." + PROP_TAG;
            PROP_POIIDOFFS = prefix + "." + PROP_POIIDOFFS;
            PROP_POICLAZZES = prefix + "." + PROP_POICLAZZES;
            PROP_DEBUG = prefix + "." + PROP_DEBUG;
        }

        String beanName = config.getProperty(PROP_BEAN);
        VarBean varBean = config.getBean(beanName);
        // A missing bean fails fast here, and the cast below also requires the bean to hold a
        // PoiExtension.
        if (null == varBean) {
            throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
        }
        log.debug("Using Bean '" + beanName + "'");
        poiExt = (PoiExtension) varBean.get();

        String xmlFilePath = config.getProperty(PROP_OUT);
        String osmTag = config.getProperty(PROP_TAG);
        // Boolean.valueOf gives false for a missing or non-"true" property.
        debugErrors = Boolean.valueOf(config.getProperty(PROP_DEBUG));
        // An unset offset defaults to 0, while a non-numeric value throws NumberFormatException.
        poiIdOffset = Long.parseLong(config.getProperty(PROP_POIIDOFFS, "0"));

        // Without a configured path the file is <workDir>/<prefix>_poi.osm. A bare file name with
        // no directory part is also put in the work dir, and any path with a parent is used as
        // given.
        if (null == xmlFilePath) {
            toFile = new File(config.getWorkDir(), config.getPrefix() + "_poi.osm");
        } else {
            toFile = new File(xmlFilePath);
            if (null == toFile.getParent()) {
                toFile = new File(config.getWorkDir(), toFile.getName());
            }
        }

        // Expected as key/value: "amenity/parking" gives key amenity and value parking. Any other
        // part count, such as "a/b/c", only logs a warning and leaves tagKey null, so no extra tag
        // is written.
        if (osmTag != null) {
            String[] tagKV = osmTag.split("/");
            if (tagKV.length == 2) {
                tagKey = tagKV[0].trim();
                tagValue = tagKV[1].trim();
            } else {
                log.warn("Use '/' to separate key and value of '" + osmTag + "'");
            }
        }

        poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
        nearestNodeMap = new HashMap<>(4096);
    }

    @Override
    public void close() {
        super.close();
        // The file is written even when nothing was linked; it then holds only an empty osm
        // element.
        writeOsmXml();
        if (lat1 <= lat2) logStatistics();
    }

    @Override
    public boolean validate(Way way) {

        // Ways the parent rejects are skipped but still reported valid, since this method returns
        // true in every case.
        if (super.validate(way)) {

            for (Node node : way.getNodes()) {
                double lat = node.getLat();
                double lon = node.getLon();
                // The lookup runs per node, so one way can link to several POIs and a POI can be
                // reached from nodes of many ways; only the nearest node per POI is kept.
                OsmNode poi = poiExt.findClosestPoiByCoordinate(lat, lon, poiFilter);

                if (lat < lat1) {
                    lat1 = lat;
                }
                if (lat > lat2) {
                    lat2 = lat;
                }

                if (lon < lon1) {
                    lon1 = lon;
                }
                if (lon > lon2) {
                    lon2 = lon;
                }

                if (poi != null) {
                    double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    int poiIdx = poi.getIndex();
                    NearestNode nearestNode = nearestNodeMap.get(poiIdx);
                    if (null == nearestNode) {
                        nearestNode = new NearestNode();
                        nearestNode.node = node;
                        nearestNode.dist = dist;
                        nearestNodeMap.put(poiIdx, nearestNode);
                    } else if (dist < nearestNode.dist) {
                        nearestNode.dist = dist;
                        nearestNode.node = node;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes one node element. POI ids get poiIdOffset added, way node ids are written unchanged,
     * and the name, clazz and flags tags are left out when null or zero.
     */
    private void writeNodeXml(Writer xml, OsmNode osmNode, boolean isPoi) throws Exception {
        byte  clazz = osmNode.getClazz();
        int flags = osmNode.getFlags();
        VarString vName = osmNode.getName();
        String name = null == vName ? null : Utils.stringToXmlUTF8(vName.toString());
        long nodeId = osmNode.getId();
        if (isPoi) {
            nodeId += poiIdOffset;
        }

        xml.write("\n  <node id=\"" + nodeId
                + "\" lat=\"" + osmNode.getLat()
                + "\" lon=\"" + osmNode.getLon() + "\" " + V + ">");
        xml.write("\n    <tag k=\"ispoi\" v=\"" + isPoi + "\"/>");
        if (name != null) {
            xml.write("\n    <tag k=\"name\" v=\"" + name + "\"/>");
        }
        if (tagKey != null) {
            xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
        }
        if (clazz != 0) {
            xml.write("\n    <tag k=\"clazz\" v=\"" + clazz + "\"/>");
        }
        if (flags != 0) {
            xml.write("\n    <tag k=\"flags\" v=\"" + flags + "\"/>");
        }
        xml.write("\n  </node>");
    }

    private void writeOsmXml() {
        try {
            if (toFile.getParentFile() != null) {
                toFile.getParentFile().mkdirs();
            }
            Writer xml = new PrintWriter(toFile, Utils.UTF8);
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<osm version=\"0.6\" generator=\"OSM2PO\">");

            // First pass writes, for each map entry, the way node and then the POI node.
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
                OsmNode osmNode = entry.getValue().node;

                writeNodeXml(xml, osmNode, false);
                writeNodeXml(xml, poiNode, true);
            }

            long wayId = 0;
            // Second pass walks the same unmodified map again, so ways follow the same order as
            // the node pairs and are numbered from 1.
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
                wayId++;
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
                OsmNode osmNode = entry.getValue().node;

                VarString vPoiName = poiNode.getName();
                String poiName = null == vPoiName ? null : Utils.stringToXmlUTF8(vPoiName.toString());
                // Uses the same offset as writeNodeXml, so this nd ref matches the POI node
                // written in the first pass.
                long poiId = poiNode.getId() + poiIdOffset;
                
                xml.write("\n  <way id=\"" + wayId + "\" " + V
                        + ">");
                xml.write("\n    <nd ref=\"" + osmNode.getId() + "\"/>");
                xml.write("\n    <nd ref=\"" + poiId + "\"/>");
                xml.write("\n    <tag k=\"distance\" v=\"" + entry.getValue().dist + "\"/>");
                if (poiName != null) {
                    xml.write("\n    <tag k=\"name\" v=\"" + poiName + "\"/>");
                }
                if (tagKey != null) {
                    xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
                }
                xml.write("\n  </way>");
            }

            xml.write("\n</osm>");
            xml.close();

        } catch (Exception e) {
            // Any failure, checked or not, leaves close as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Log some statistics for closer analysis
     */
    private void logStatistics() {
        int nMissing = 0;
        int nPois = 0;
        Bounding bounding = new Bounding(lat1, lon1, lat2, lon2);
        log.info("Checking missing connections in " + toFile.getName() + "\ninside " + bounding);
        // Walks POI indices from 0 until the extension returns null. It counts only POIs that pass
        // the clazz filter and lie inside the box of visited way nodes, and those without a map
        // entry count as missing.
        for (int x = 0;; x++) {
            OsmNode poi = poiExt.findByIndex(x, new OsmNode());
            if (null == poi) {
                break;
            }
            if (poiFilter.matches(poi) && bounding.contains(poi)) {
                if (null == nearestNodeMap.get(x)) {
                    nMissing++;
                    if (debugErrors) {
                        log.debug(poi.getName() + " NOT connected: " + poi);
                    }
                }
                nPois++;
            }
        }

        if (0 == nMissing) {
            log.info(Utils.DF(nPois) + " POIs checked, all connected.");
        } else {
            String msg = Utils.DF(nPois) + " POIs checked, " + Utils.DF(nMissing) + " connections missing.";
            if (debugErrors) {
                msg += "\nDetailed Logs on Debug-Level.";
            } else {
                // Names the prefixed debug property built in open.
                msg += "\nSet " + PROP_DEBUG + "=true to see details.";
            }
            log.warn(msg);
        }
    }
}
