/*
 * Answers geocoding requests by picking a lookup mode from the command and a one-character prefix
 * of the "geocode" parameter. It then queries a boundary, street-name or POI extension stored in
 * the graph and encodes the hits as GeoJSON. handle normalizes the command and parameter, splits
 * the parameter on commas into search terms with per-term exact flags, loads only the extensions
 * the chosen mode needs, and hands off to one find method. Each find method returns GeoJSON bytes
 * or null, and null becomes a no-data error. The log field is assigned in handle and read by the
 * street search, so the find methods expect handle to have run first.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Arrays;
import java.util.Properties;

public class GeoHandler implements ServiceHandler {

    /**
     * Reassigned from the config on every handle call; only findStreetsByName logs through it.
     */
    private Log log;

    /**
     * Returns a 200 JSON response for commands starting with "fg" or for "clickCA", and null for
     * any other command. A missing extension raises ServiceException, a too-short term raises
     * IllegalArgumentException, and an empty result raises ERR_NO_DATA_FOUND.
     */
    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resc) throws Exception {

        log = config.getLog();

        String subCmd = cmd;
        boolean debugUi = "clickCA".equals(cmd); // debug UI: bounds at the clicked coordinate
        if (debugUi) {
            // subCmd is already "fgbc" here, so the prefix switch below is skipped and the built
            // "lat,lon" value needs no prefix.
            subCmd = "fgbc";
            String lat = request.getProperty("lat");
            String lon = request.getProperty("lon");
            request.setProperty("geocode", lat + "," + lon);
        }

        if (subCmd != null && subCmd.startsWith("fg")) {

            // A missing or empty parameter becomes "?", which falls to the default POI-by-name
            // mode and then fails the three-character minimum, ending in IllegalArgumentException
            // rather than a search.
            String geocodeParam = request.getProperty("geocode", "?");
            if (0 == geocodeParam.length()) {
                geocodeParam = "?";
            }

            // Only the bare "fg" command reads a prefix; a caller sending a full mode such as
            // "fgbn" must omit it, since nothing is stripped then.
            if ("fg".equals(subCmd)) {
                switch (geocodeParam.charAt(0)) {
                    case '@':
                        subCmd = "fgbn";
                        break; // bounds by name
                    case ';':
                        subCmd = "fgbc";
                        break; // bounds by coordinate
                    case ':':
                        subCmd = "fgbx";
                        break; // bounds by index-id
                    case '~':
                        subCmd = "fgsn";
                        break; // streets by name
                    case '*':
                        subCmd = "fgpn";
                        break; // pois by name
                    case ',':
                        subCmd = "fgpc";
                        break; // closest poi by coordinate
                    default:
                        subCmd = "fgpn"; // default pois by name
                        break;
                }
                // The prefix is dropped for every mode except the unprefixed default:
                // "@Springfield" becomes "Springfield" in fgbn, "*Bar" becomes "Bar" in fgpn, but
                // a plain "Bar" stays "Bar".
                if (!"fgpn".equals(subCmd) || '*' == geocodeParam.charAt(0)) {
                    // remove prefix
                    geocodeParam = geocodeParam.substring(1);
                }
            }
            // The find methods read at most the first two terms, and the coordinate modes require
            // exactly two. For example, "Main St, Springfield$" yields ["Main St","Springfield"]
            // with exacts [false,true].
            String[] geocodes = geocodeParam.split(",");
            boolean[] exacts = new boolean[geocodes.length];
            for (int i = 0; i < geocodes.length; i++) {
                String geocode = geocodes[i].trim();
                // A trailing "$" marks a term for exact matching and is removed before the length
                // check.
                if (geocode.endsWith("$")) {
                    geocode = geocode.substring(0, geocode.length() - 1);
                    exacts[i] = true;
                }
                // Name modes (fgbn, fgsn, fgpn) need at least three characters per term; the
                // coordinate and index modes need at least one.
                int minLen = subCmd.endsWith("n") ? 3 : 1;
                if (geocode.length() < minLen) {
                    throw new IllegalArgumentException("At least 3 characters expected: '" + geocode + "'");
                }
                geocodes[i] = geocode;
            }
            byte BND_EXTENSION_CLAZZ = -127;
            // Extension ids come from config through Byte.valueOf, so a non-numeric value or one
            // outside -128..127 throws NumberFormatException; the class bytes are fixed.
            byte BND_EXTENSION_ID = Byte.valueOf(config.getProperty("service.handler.bndExtensionId", "0"));
            byte POI_EXTENSION_CLAZZ = -127;
            byte POI_EXTENSION_ID = Byte.valueOf(config.getProperty("service.handler.poiExtensionId", "0"));

            // Set only for street search, which needs the boundary extension just when a second
            // term names the bounds.
            boolean bndOptional = false;

            SndExtension sex = null;
            if (subCmd.equals("fgsn")) {
                bndOptional = true;
                Var<?> ex = graph.getExtension(SndExtensionBuilder.EXTENSION_ID, SndExtensionBuilder.EXTENSION_CLAZZ);
                if (!(ex instanceof SndExtension)) {
                    throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + SndExtension.class.getSimpleName());
                }
                sex = (SndExtension) ex;
            }

            BndExtension bex = null;
            // For fgsn with a single term, a missing boundary extension is tolerated and bex stays
            // null; findStreetsByName then filters by the viewport and never touches bex.
            if (bndOptional || subCmd.startsWith("fgb")) {
                Var<?> ex = graph.getExtension(BND_EXTENSION_ID, BND_EXTENSION_CLAZZ);
                if (ex instanceof BndExtension) {
                    bex = (BndExtension) ex;
                } else if (!bndOptional || geocodes.length > 1) { // a second geocode names the bounds
                    throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + BndExtension.class.getSimpleName());
                }
            }

            PoiExtension pex = null;
            if (subCmd.startsWith("fgp")) {
                Var<?> ex = graph.getExtension(POI_EXTENSION_ID, POI_EXTENSION_CLAZZ);
                if (!(ex instanceof PoiExtension)) {
                    throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + PoiExtension.class.getSimpleName());
                }
                pex = (PoiExtension) ex;
            }
            // Parsed for every mode, but only the single-term street search reads it.
            Bounding bbox = ServiceHelpers.parseBounding(request);

            byte[] response = null;

            if (subCmd.equals("fgbn")) {
                response = findBoundsByName(bex, exacts, bbox, geocodes);
            } else if (subCmd.equals("fgbc")) {
                response = findBoundsByCoordinate(bex, bbox, debugUi, geocodes);
            } else if (subCmd.equals("fgbx")) {
                response = findBoundsByIndex(bex, bbox, geocodes);
            } else if (subCmd.equals("fgsn")) {
                response = findStreetsByName(graph, bex, sex, exacts, bbox, geocodes);
            } else if (subCmd.equals("fgpn")) {
                response = findPoisByName(pex, exacts, geocodes);
            } else if (subCmd.equals("fgpc")) {
                response = findPoiByCoordinate(pex, exacts, geocodes);
            }

            // Every find method signals "nothing found" with null, which is turned into a no-data
            // error here instead of an empty collection.
            if (null == response) {
                throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND, "cmd=" + subCmd);
            }

            return new ServiceResponse(HTTP_200, MIME_JSON, response);
        }
        return null;
    }

    /**
     * Looks up edges whose name matches the first term. With one term it keeps those whose
     * geometry center lies in the request bounding box; with two it keeps those inside any
     * boundary matching the second term. Each kept edge is emitted as a line with its name, its
     * edge index and, in the two-term case, the containing boundary's name. Returns null when no
     * edge is kept.
     */
    protected byte[] findStreetsByName(Graph graph, BndExtension bex, SndExtension sex, boolean[] exacts, Bounding bbox, String... geocodes) {
        int nFound = 0;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        if (geocodes != null && geocodes.length > 0) {
            int[] edgeIdxs = sex.findByName(geocodes[0], exacts[0]);
            VarString[] edgeBoundsNames = null;
            if (edgeIdxs != null) {
                edgeBoundsNames = new VarString[edgeIdxs.length];
                // use the viewport
                if (geocodes.length == 1) {
                    log.warn("StreetFinder uses viewport " + bbox);
                    for (int i = 0; i < edgeIdxs.length; i++) {
                        LatLons coords = graph.lookupGeometry(edgeIdxs[i]);
                        if (bbox.contains(coords.center())) {
                            // Kept indexes are compacted to the front of edgeIdxs in place; nFound
                            // never exceeds i, so no unread entry is overwritten. With one term
                            // edgeBoundsNames stays all null, so "in" is null.
                            edgeIdxs[nFound++] = edgeIdxs[i];
                        }
                    }
                } else {
                    int[] ids = bex.findByName(geocodes[1], exacts[1]);
                    int nBounds = null == ids ? 0 : ids.length;
                    OsmPolygon[] bounds = new OsmPolygon[nBounds];
                    for (int i = 0; i < nBounds; i++) {
                        bounds[i] = bex.findByIndex(ids[i], new OsmPolygon());
                    }
                    for (int i = 0; i < edgeIdxs.length; i++) {
                        LatLon center = graph.lookupGeometry(edgeIdxs[i]).center();
                        // The first containing boundary in ids order wins, so an edge inside
                        // several matching boundaries is emitted once with that boundary's name.
                        for (int j = 0; j < nBounds; j++) {
                            if (bounds[j].contains(center.getLat(), center.getLon())) {
                                edgeIdxs[nFound] = edgeIdxs[i];
                                edgeBoundsNames[nFound] = bounds[j].getName();
                                nFound++;
                                break;
                            }
                        }
                    }
                }
            }
            // Output is capped at the first 10000 kept edges, in lookup order.
            if (nFound > 10000) {
                log.warn("Too many edges found. Showing the first 10000");
                nFound = 10000;
            }
            for (int i = 0; i < nFound; i++) {
                int edgeIdx = edgeIdxs[i];
                fc.addLine(graph.lookupGeometry(edgeIdx))
                  .with("name", graph.lookupEdgeName(edgeIdx))
                  .with("index", edgeIdx)
                  .with("in", edgeBoundsNames[i]);
            }
        }
        return nFound > 0 ? fc.flush().getBytes() : null;
    }

    /**
     * Returns the boundaries matching the first term as polygons colored by class, or null when
     * none match. When the first term matches more than one boundary and a second term is given,
     * only those whose centroid lies inside a larger boundary matching the second term are kept.
     * For example, a town name matching many places is narrowed to the ones inside a bigger region
     * matching the second term.
     */
    protected byte[] findBoundsByName(BndExtension bex, boolean[] exacts, Bounding bbox, String... geocodes) {
        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        if (geocodes != null && geocodes.length > 0) {
            int[] ids = bex.findByName(geocodes[0], exacts[0]);
            int nBounds = null == ids ? 0 : ids.length;
            OsmPolygon[] bounds = new OsmPolygon[nBounds];
            for (int i = 0; i < nBounds; i++) {
                bounds[i] = bex.findByIndex(ids[i], new OsmPolygon());
            }
            if (bounds.length > 1 && geocodes.length > 1) {
                ids = bex.findByName(geocodes[1], exacts[1]);
                nBounds = null == ids ? 0 : ids.length;
                OsmPolygon[] bounds2 = new OsmPolygon[nBounds];
                for (int i = 0; i < nBounds; i++) {
                    bounds2[i] = bex.findByIndex(ids[i], new OsmPolygon());
                }
                bounds = matchPolygons(bounds, bounds2);
            }
            // Feature order follows OsmPolygon's natural ordering.
            Arrays.sort(bounds);
            Properties style = new Properties();
            for (int i = 0; i < bounds.length; i++) {
                foundAny = true;
                OsmPolygon plgs = bounds[i];
                // A boundary with several polygon parts yields one feature per part, each
                // repeating the same properties.
                for (LatLons[] plg : plgs.getPolygons()) {
                    style.setProperty("color", colorForBoundsClazz(plgs.getClazz()));
                    fc.addPoly(plg)
                      .with("name", plgs.getName())
                      .with("clazz", plgs.getClazz())
                      .with("lat", LatLon.latOf(plgs.getCentroid()))
                      .with("lon", LatLon.lonOf(plgs.getCentroid()))
                      .with("osmid", plgs.getId())
                      .with("index", plgs.getIndex())
                      .with("style", style);
                }
            }
        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Parses the first term as an integer boundary index and returns that boundary's parts as
     * polygons, including their area size. A non-numeric term throws NumberFormatException, and a
     * null lookup returns null.
     */
    protected byte[] findBoundsByIndex(BndExtension bex, Bounding bbox, String... geocodes) {
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        OsmPolygon plgs = bex.findByIndex(Integer.parseInt(geocodes[0].trim()), new OsmPolygon());
        if (null == plgs) {
            return null;
        }
        for (LatLons[] plg : plgs.getPolygons()) {
            fc.addPoly(plg)
              .with("name", plgs.getName())
              .with("clazz", plgs.getClazz())
              .with("lat", LatLon.latOf(plgs.getCentroid()))
              .with("lon", LatLon.lonOf(plgs.getCentroid()))
              .with("size", plgs.getAreaSize())
              .with("osmid", plgs.getId())
              .with("index", plgs.getIndex());
        }
        return fc.flush().getBytes();
    }

    /**
     * Returns every boundary containing "lat,lon", sorted, as GeoJSON; anything other than two
     * terms, or no containing boundary, returns null. In debug UI mode the parts are drawn as
     * lines, each boundary's name is collected under "Clazz:<class>", and a red point at the
     * clicked spot carrying those names is appended.
     */
    protected byte[] findBoundsByCoordinate(BndExtension bex, Bounding bbox, boolean debugUi, String... geocodes) {
        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        if (geocodes != null && geocodes.length == 2) {
            double lat = Double.parseDouble(geocodes[0].trim());
            double lon = Double.parseDouble(geocodes[1].trim());
            OsmPolygon[] polygons = bex.findByCoordinate(lat, lon, null);
            Properties props = new Properties();
            Properties style = new Properties();
            Arrays.sort(polygons);
            for (int i = 0; i < polygons.length; i++) {
                foundAny = true;
                OsmPolygon plgs = polygons[i];
                if (debugUi) {
                    // Boundaries sharing a class overwrite each other's entry, so the point keeps
                    // the last-sorted name per class.
                    props.setProperty("Clazz:" + plgs.getClazz(), plgs.getName().toString());
                }
                for (LatLons[] plg : plgs.getPolygons()) {
                    style.setProperty("color", colorForBoundsClazz(plgs.getClazz()));
                    (debugUi ? fc.addLines(plg) : fc.addPoly(plg))
                      .with("name", plgs.getName())
                      .with("clazz", plgs.getClazz())
                      .with("lat", LatLon.latOf(plgs.getCentroid()))
                      .with("lon", LatLon.lonOf(plgs.getCentroid()))
                      .with("size", plgs.getAreaSize())
                      .with("osmid", plgs.getId())
                      .with("index", plgs.getIndex())
                      .with("style", style);
                }
            }
            // The shared style object turns red only after every boundary feature has been added,
            // for the marker point.
            style.setProperty("color", "red");
            if (debugUi) {
                fc.addPoint(new LatLon(lat, lon))
                  .with("name", Utils.roundE5(lat) + "," + Utils.roundE5(lon))
                  .with(props)
                  .with("style", style);
            }
        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Maps a boundary class byte to a display color; classes not listed get black.
     */
    protected static String colorForBoundsClazz(byte clazz) {
        switch (clazz) {
            case -60:
                return "gray";
            case -58:
                return "blue";
            case -57:
                return "gray";
            case -56:
                return "red";
            case -55:
                return "orange";
            case -54:
                return "green";
            case -52:
                return "blue";
            default:
                return "black";
        }
    }

    // keeps polygons from the 1st array whose centroid lies within a larger polygon from the 2nd array
    protected OsmPolygon[] matchPolygons(OsmPolygon[] plgs1, OsmPolygon[] plgs2) {
        // Kept entries keep their plgs1 order. The break stops at the first qualifying container,
        // so each entry is kept at most once, and the result is trimmed to n. Because the
        // container must have strictly larger area, a boundary present in both arrays does not
        // match itself.
        OsmPolygon[] plgs = new OsmPolygon[plgs1.length];
        int n = 0;
        for (int i = 0; i < plgs1.length; i++) {
            LatLon centroid1 = new LatLon().setCoord(plgs1[i].getCentroid());
            for (int j = 0; j < plgs2.length; j++) {
                if (plgs2[j].contains(centroid1.getLat(), centroid1.getLon())) {
                    if (plgs2[j].getAreaSize() > plgs1[i].getAreaSize()) {
                        plgs[n++] = plgs1[i];
                        break;
                    }
                }
            }
        }
        return Arrays.copyOf(plgs, n);
    }

    /**
     * Emits one point per POI index matching the first term, with name, class, coordinates and OSM
     * id; returns null when the lookup gives null or an empty array.
     */
    protected byte[] findPoisByName(PoiExtension pex, boolean[] exacts, String... geocodes) {
        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        if (geocodes != null && geocodes.length > 0) {
            int[] ids = pex.findByName(geocodes[0], exacts[0]);
            int nPois = null == ids ? 0 : ids.length;
            for (int i = 0; i < nPois; i++) {
                foundAny = true;
                OsmNode poi = pex.findByIndex(ids[i], new OsmNode());
                fc.addPoint(poi)
                  .with("name", poi.getName())
                  .with("clazz", poi.getClazz())
                  .with("lat", poi.getLat())
                  .with("lon", poi.getLon())
                  .with("osmid", poi.getId());
            }
        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Finds the POI nearest to "lat,lon" and returns a single point feature whose geometry is the
     * queried location, while the POI's own coordinates and distance are properties. Returns null
     * unless there are exactly two terms and a POI is found.
     */
    protected byte[] findPoiByCoordinate(PoiExtension pex, boolean[] exacts, String... geocodes) {
        if (geocodes != null && geocodes.length == 2) {
            double lat = Double.parseDouble(geocodes[0].trim());
            double lon = Double.parseDouble(geocodes[1].trim());
            OsmNode poi = pex.findClosestPoiByCoordinate(lat, lon, null);
            if (poi != null) {
                // Formatted with Utils.DF and labeled as kilometers in the output.
                double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                return new GeoJsonBuilder().pointFeature(new LatLon(lat, lon))
                  .with("name", poi.getName())
                  .with("dist", Utils.DF(dist) + " km")
                  .with("clazz", poi.getClazz())
                  .with("lat", poi.getLat())
                  .with("lon", poi.getLon())
                  .with("osmid", poi.getId())
                  .flush().getBytes();
            }
        }
        return null;
    }
}
