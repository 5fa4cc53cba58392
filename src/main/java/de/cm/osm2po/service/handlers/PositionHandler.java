/*
 * Answers two position lookups against the routing graph: "fv" finds the closest vertex to a
 * coordinate, and "fo" snaps the coordinate onto the graph as an overlay node. Both write their
 * result through RoutingResultWriter, as GeoJSON when format=geojson and as CSV text otherwise;
 * any other command returns null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class PositionHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resc) throws Exception {

        byte[] response = null;
        boolean isGeoJson = ("geojson".equals(request.getProperty("format")));

        if ("fv".equals(cmd)) { // find closest vertex

            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

            // A missing lat or lon defaults to 0.
            double lat = ServiceHelpers.parseDoubleProperty(request, "lat", 0d);
            double lon = ServiceHelpers.parseDoubleProperty(request, "lon", 0d);

            // wrap lon into -180..180 and lat into -90..90
            lon = (lon + 3600d + 180d) % 360d - 180d;
            // For example, lon 190 gives (190+3780)%360-180 = -170, and lat 95 gives
            // (95+1890)%180-90 = -85. The added offsets keep the dividend positive for lon above
            // -3780 and lat above -1890.
            lat = (lat + 1800d + 90d) % 180d - 90d;

            int minId = graph.findClosestVertexId((float) lat, (float) lon);
            // Ids below 1 are treated as no vertex found.
            if (minId < 1) {
                throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
            }
            // The response carries the vertex's own coordinates, rounded by Utils.roundE7, not the
            // requested ones.
            lat = Utils.roundE7(graph.getLats()[minId]);
            lon = Utils.roundE7(graph.getLons()[minId]);
            if (isGeoJson) {
                RoutingResultWriter.writeVertexAsFeaturePoint(baos, minId, lon, lat);
            } else {
                RoutingResultWriter.writeVertexAsCsv(baos, minId, lon, lat);
            }
            response = baos.toByteArray();
            return new ServiceResponse(HTTP_200,
              isGeoJson ? MIME_JSON : MIME_TEXT,
              response);
        } else if ("fo".equals(cmd)) { // find overlay node

            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

            double lat = ServiceHelpers.parseDoubleProperty(request, "lat", 0d);
            double lon = ServiceHelpers.parseDoubleProperty(request, "lon", 0d);

            // Unlike fv, this path does not wrap the coordinates before snapping.
            OverlayNode overlayNode = new OverlayNode((float) lat, (float) lon);
            if (!overlayNode.snap(graph, null)) {
                throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
            }
            if (isGeoJson) {
                RoutingResultWriter.writeOverlayNodeAsFeaturePoint(baos, overlayNode);
            } else {
                RoutingResultWriter.writeOverlayNodeAsCsv(baos, overlayNode);
            }
            response = baos.toByteArray();
            return new ServiceResponse(HTTP_200,
              isGeoJson ? MIME_JSON : MIME_TEXT,
              response);
        }
        return null;
    }
}
