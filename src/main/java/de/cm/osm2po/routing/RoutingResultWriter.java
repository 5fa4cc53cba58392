/*
 * Serializes vertices, overlay nodes and routed paths onto a caller-supplied OutputStream, either
 * as bare comma-separated coordinate text or as GeoJSON fragments (Point features, MultiPoint,
 * Polygon and FeatureCollections). Vertex ids index directly into the Graph's parallel latitude
 * and longitude arrays. Paths given as int arrays are first turned into OverlayEdge arrays by
 * OverlayGraph.translatePath and then go through the same writer as edge paths. Nothing is flushed
 * or closed here, so the caller owns the stream and any separators between successive calls. CSV
 * output puts latitude first, while GeoJSON output puts longitude first as that format requires.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Code32;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.service.ServiceHelpers;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Convenience functions to serialize vertices and routing
 * results.
 */
public class RoutingResultWriter {

    /**
     * Not instantiable; all behaviour lives in static methods.
     */
    private RoutingResultWriter() {
    }

    private final static char OBJ_CLOSE = '}';
    private final static char ARR_OPEN = '[';
    private final static char ARR_CLOSE = ']';
    private final static char KOMMA = ',';
    private final static char QUOTE = '"';
    private final static char NEWLINE = '\n';

    /**
     * Writes "id,lat,lon" with no line terminator. The parameters arrive as lon then lat but are
     * written in the opposite order.
     */
    public static void writeVertexAsCsv(final OutputStream os, final int id, final double lon, final double lat) throws Exception {
        String csv = id + "," + lat + "," + lon;
        os.write(csv.getBytes());
    }

    /**
     * The node writes itself into a byte buffer, and the Code32 text of those bytes goes in quotes
     * ahead of its latitude and longitude, so the node's stream form travels as one CSV field.
     */
    public static void writeOverlayNodeAsCsv(final OutputStream os, final OverlayNode overlayNode) throws Exception {
        float lat = overlayNode.getLat();
        float lon = overlayNode.getLon();
        RandomAccessArray raa = new RandomAccessArray();
        overlayNode.writeToStream(raa);
        byte[] bytes = raa.toBytes();

        String csv = QUOTE + Code32.encode(bytes) + "\"," + lat + "," + lon;
        os.write(csv.getBytes());
    }

    /**
     * Converts the int path into overlay edges first; the overload below does the actual writing.
     */
    public static void writePathAsCsv(final OutputStream os, final Graph graph, final int[] path) throws Exception {
        OverlayEdge[] rre = OverlayGraph.translatePath(graph, path);
        writePathAsCsv(os, graph, rre);
    }

    public static void writePathAsCsv(final OutputStream os, final Graph graph, final OverlayEdge[] path) throws Exception {
        // isNext puts a comma before every coordinate pair except the very first, across edge
        // boundaries too, so two edges give one flat list lat,lon,lat,lon,... with no marker
        // between edges.
        boolean isNext = false;
        for (int e = 0; e < path.length; e++) {
            final OverlayEdge rre = path[e];

            LatLons geometry = rre.getGeometry();
            // An overlay edge may carry its own geometry; otherwise it is fetched from the graph
            // by the edge index.
            if (null == geometry) {
                geometry = graph.lookupGeometry(rre.getEdgeIdx());
            }

            for (int j = 0; j < geometry.getSize(); j++) {

                if (isNext) {
                    os.write(KOMMA);
                } else {
                    isNext = true;
                }

                final long coord = geometry.getCoord(j);
                final double lat = LatLon.latOf(coord);
                final double lon = LatLon.lonOf(coord);
                os.write(String.valueOf(lat).getBytes());
                os.write(KOMMA);
                os.write(String.valueOf(lon).getBytes());
            }
        }
    }

    /**
     * Writes lat,lon for each vertex as one flat comma list, e.g. ids {4,9} give
     * "lat4,lon4,lat9,lon9". Every id must be a valid index into the graph's coordinate arrays.
     */
    public static void writeVerticesAsCsv(final OutputStream os, final Graph graph, final int[] vids) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        for (int i = 0; i < vids.length; i++) {
            if (i > 0) os.write(KOMMA);
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];

            os.write(Float.toString(lat).getBytes());
            os.write(KOMMA);
            os.write(Float.toString(lon).getBytes());

        }
    }

    /**
     * Emits a single GeoJSON Point Feature whose only property is the id, with no trailing
     * separator.
     */
    public static void writeVertexAsFeaturePoint(final OutputStream os, int id, final double lon, final double lat) throws Exception {
        os.write("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[".getBytes());
        os.write((lon + "," + lat).getBytes());
        os.write(("]},\"properties\":{\"id\":" + id + "}}").getBytes());
    }

    public static void writeOverlayNodeAsFeaturePoint(final OutputStream os, final OverlayNode overlayNode) throws Exception {
        float lat = overlayNode.getLat();
        float lon = overlayNode.getLon();
        RandomAccessArray raa = new RandomAccessArray();
        overlayNode.writeToStream(raa);
        byte[] bytes = raa.toBytes();

        os.write("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[".getBytes());
        os.write((lon + "," + lat).getBytes());
        // The Code32 text of the node's stream form becomes the oln property, the same value the
        // CSV variant puts in its first field.
        os.write(("]},\"properties\":{\"oln\":\"" + Code32.encode(bytes) + "\"}}").getBytes());
    }

    /**
     * costs is read by position, not by vertex id: costs[i] belongs to vids[i], so a non-null
     * array must be at least as long as vids. A null array omits the cost property.
     */
    public static void writeVerticesAsFeatureCollection(final OutputStream os, final Graph graph, final int[] vids, final float[] costs) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();

        final byte[] FEATURE_BEGIN = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[".getBytes();

        os.write("{\"type\":\"FeatureCollection\",\"features\":[".getBytes());

        for (int i = 0; i < vids.length; i++) {
            int v = vids[i];
            // Each feature starts on a new line, and every feature after the first has its comma
            // written before that newline.
            if (i != 0) {
                os.write(KOMMA);
            }
            os.write(NEWLINE);
            os.write(FEATURE_BEGIN);
            os.write((lons[v] + "," + lats[v]).getBytes());
            os.write(("]},\"properties\":{\"id\":" + v).getBytes());

            if (costs != null) {
                os.write((", \"cost\":" + costs[i]).getBytes());
            }

            os.write("}}".getBytes());
        }
        os.write("\n]}".getBytes());
    }

    /**
     * Coordinates are [lon,lat] pairs; an empty vids writes an empty coordinate list.
     */
    public static void writeVerticesAsMultiPoint(final OutputStream os, final Graph graph, final int[] vids) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        os.write("{\"type\":\"MultiPoint\",\"coordinates\":[".getBytes());
        for (int i = 0; i < vids.length; i++) {
            if (i > 0) os.write(KOMMA);
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];

            os.write(ARR_OPEN);
            os.write(String.valueOf(lon).getBytes());
            os.write(KOMMA);
            os.write(String.valueOf(lat).getBytes());
            os.write(ARR_CLOSE);
        }
        os.write("]}".getBytes());
    }

    public static void writeVerticesAsPolygon(final OutputStream os, final Graph graph, int[] vids) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        os.write("{\"type\":\"Polygon\",\"coordinates\":".getBytes());

        int nVids = vids.length;

        // Close the ring if the first and last vertex differ.
        if(nVids>2 && vids[0]!=vids[nVids-1]){
            // The ring is closed only when there are three or more ids. The copy leaves the
            // caller's array untouched, e.g. {3,7,9} becomes {3,7,9,3}. With two or fewer ids the
            // input is written as given.
            nVids++;
            vids = Arrays.copyOf(vids, nVids);
            vids[nVids-1]=vids[0];
        }

        // Polygon coordinates are a list of rings; only one outer ring is written, hence the
        // doubled bracket.
        os.write(ARR_OPEN);
        os.write(ARR_OPEN);
        for (int i = 0; i < nVids; i++) {
            if (i > 0) os.write(KOMMA);
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];

            os.write(ARR_OPEN);
            os.write(String.valueOf(lon).getBytes());
            os.write(KOMMA);
            os.write(String.valueOf(lat).getBytes());
            os.write(ARR_CLOSE);
        }
        os.write(ARR_CLOSE);
        os.write(ARR_CLOSE);
        os.write("}".getBytes());
    }

    public static void writePathAsFeatureCollection(final OutputStream os, final Graph graph, final int[] path) throws Exception {
        writePathAsFeatureCollection(os, graph, OverlayGraph.translatePath(graph, path));
    }

    /**
     * Each edge becomes one LineString Feature whose properties come from the RoutingResultSegment
     * built by ServiceHelpers.createRRS. pos is the 1-based position of the edge in the path.
     */
    public static void writePathAsFeatureCollection(final OutputStream os, final Graph graph, final OverlayEdge[] path) throws Exception {

        final byte[] ID = "\"id\":".getBytes();
        final byte[] POS = "\"pos\":".getBytes();
        final byte[] NAME = "\"name\":".getBytes();
        final byte[] FLAGS = "\"flags\":".getBytes();
        final byte[] NOTURNS = "\"noturns\":".getBytes();
        final byte[] LENGTH = "\"length\":".getBytes();
        final byte[] TIME = "\"time\":".getBytes();
        final byte[] SOURCE = "\"source\":".getBytes();
        final byte[] TARGET = "\"target\":".getBytes();
        final byte[] ONEWAY = "\"oneway\":".getBytes();
        final byte[] REVERSE = "\"reverse\":".getBytes();
        final byte[] WRONGWAY = "\"wrongway\":".getBytes();

        final byte[] FEATURECOLLECTION_BEGIN = "{\"type\":\"FeatureCollection\",\"features\":[".getBytes();
        final byte[] FEATURE_BEGIN = "\n{\"type\":\"Feature\"".getBytes();
        final byte[] GEOMETRY_BEGIN = ",\"geometry\":{\"type\":\"LineString\"".getBytes();
        final byte[] COORDINATES_BEGIN = ",\"coordinates\":[".getBytes();
        final byte[] PROPERTIES_BEGIN = ",\"properties\":{".getBytes();
        final byte[] CLOSE = "\n]}".getBytes();

        os.write(FEATURECOLLECTION_BEGIN);

        for (int e = 0; e < path.length; e++) {
            if (e > 0) {
                os.write(KOMMA);
            }
            RoutingResultSegment rrs = ServiceHelpers.createRRS(graph, path[e]);
            LatLon[] latLons = rrs.getLatLons();
            // OR-ing in bit 8 makes the binary string exactly nine digits, and substring(1) drops
            // that leading 1, leaving the low eight bits zero-padded. For example, 5 gives 261 =
            // "100000101", written as "00000101". Bit 8 of the input never appears.
            String noTurnBits = Integer.toBinaryString(256 | (rrs.getNoTurnBits() & 511)).substring(1);

            os.write(FEATURE_BEGIN);
            os.write(GEOMETRY_BEGIN);
            os.write(COORDINATES_BEGIN);
            for (int i = 0; i < latLons.length; i++) {
                if (i > 0) {
                    os.write(KOMMA);
                }
                // Written lon before lat, as GeoJSON requires.
                os.write('[');
                os.write(String.valueOf(latLons[i].getLon()).getBytes());
                os.write(KOMMA);
                os.write(String.valueOf(latLons[i].getLat()).getBytes());
                os.write(']');
            }
            // Closes the coordinates array and then the geometry object before the properties
            // begin.
            os.write(']');
            os.write('}');
            os.write(PROPERTIES_BEGIN);
            os.write(ID);
            os.write(Integer.toString(rrs.getId()).getBytes());
            os.write(KOMMA);
            os.write(POS);
            os.write(Integer.toString(e + 1).getBytes());
            os.write(KOMMA);
            os.write(NAME);
            // The free-text name goes through VarString's JSON byte encoder rather than plain
            // getBytes like the other fields.
            os.write(VarString.toUTF8JsonBytes(rrs.getName(), true, false));
            os.write(KOMMA);
            os.write(FLAGS);
            os.write('"');
            os.write(Utils.toOctetString(rrs.getFlags()).getBytes());
            os.write('"');
            os.write(KOMMA);
            os.write(NOTURNS);
            os.write('"');
            os.write(noTurnBits.getBytes());
            os.write('"');
            os.write(KOMMA);
            os.write(LENGTH);
            os.write(String.valueOf(rrs.getKm()).getBytes());
            os.write(KOMMA);
            os.write(TIME);
            os.write(String.valueOf(rrs.getH()).getBytes());
            os.write(KOMMA);
            os.write(SOURCE);
            os.write(Integer.toString(rrs.getSourceId()).getBytes());
            os.write(KOMMA);
            os.write(TARGET);
            os.write(Integer.toString(rrs.getTargetId()).getBytes());
            os.write(KOMMA);
            os.write(ONEWAY);
            os.write(Boolean.toString(rrs.isOneWay()).getBytes());
            os.write(KOMMA);
            os.write(REVERSE);
            os.write(Boolean.toString(rrs.isReverse()).getBytes());
            os.write(KOMMA);
            os.write(WRONGWAY);
            os.write(Boolean.toString(rrs.isWrongWay()).getBytes());
            // Closes the properties object and then the Feature.
            os.write('}');
            os.write('}');
        }
        // Ends the features array and the collection; an empty path yields a collection with no
        // features.
        os.write(CLOSE);
    }
}
