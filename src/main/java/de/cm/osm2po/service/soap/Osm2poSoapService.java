/*
 * Exposes one RPC-style SOAP operation that computes a route between two nodes of a shared road
 * graph. Each call parses its comma-separated options and picks a router class from the
 * configuration by numeric id. It places the parsed source and target into a fresh overlay graph
 * built on the shared graph, then turns the router's node path into result segments. Failures
 * never reach the SOAP caller as faults: they go into the error level and message of the returned
 * result, and the resource checker is released on every exit path.
 */
package de.cm.osm2po.service.soap;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResult;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "Osm2poSoap", targetNamespace = "soap.osm2po.de", serviceName = "Osm2poSoapService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class Osm2poSoapService {

    private Graph graph;
    private Config config;
    private ServiceResourcesChecker heavyThreadChecker;

    public Osm2poSoapService(Graph graph, Config config, ServiceResourcesChecker heavyThreadChecker) {
        this.graph = graph;
        this.config = config;
        this.heavyThreadChecker = heavyThreadChecker;
    }

    @WebMethod(exclude = false)
    @WebResult(name = "RoutingResult")
    public RoutingResult findRoute(
            @WebParam(name = "source") String strSource,
            @WebParam(name = "target") String strTarget,
            @WebParam(name = "params") String csvArgs) {

        RoutingResult routingResult = new RoutingResult();

        try {
            // Any exception thrown here is reported through the catch like any other error, and
            // the finally block still calls resourcesReleased.
            heavyThreadChecker.checkResources();

            Properties params;
            // A null options string leaves every option at its default.
            if (null == csvArgs) {
                params = new Properties();
            } else {
                params = Utils.readArgsIntoProps(csvArgs.split(","));
            }

            // The value is parsed as a double and truncated, so 1.7 selects router 1; when it is
            // absent, router 0 is used.
            int routerId = (int) ServiceHelpers.parseDoubleProperty(params, "routerId", 0);
            Class<? extends SingleTargetRouter> routerClass = config.getRouterClasses().get(routerId);
            if (null == routerClass) {
                throw new ServiceException(ErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);
            }

            // A new router is created by reflection on every call, so each configured router class
            // needs an accessible no-argument constructor.
            SingleTargetRouter router = routerClass.newInstance();

            final boolean isOverlayRouter = router instanceof OverlayAware;
            float maxCost = (float) ServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
            // Zero, which is also the default when the option is absent, means the cost is
            // unlimited.
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }
            ServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);
            ServiceHelpers.parseDoubleProperty(params, "localityFactor", 0);

            router.setLog(config.getLog());
            OverlayNode ndSource = ServiceHelpers.parseNode(graph, strSource, isOverlayRouter, true);
            OverlayNode ndTarget = ServiceHelpers.parseNode(graph, strTarget, isOverlayRouter, false);

            OverlayGraph ol = new OverlayGraph(graph);
            ol.insertNode(ndSource);
            ol.insertNode(ndTarget);
            // The router searches the overlay, which holds both endpoints, and addresses them by
            // their overlay ids.
            int[] path = router.findPath(ol, ndSource.getId(), ndTarget.getId(), maxCost, params);
            if (null == path) {
                throw new ServiceException(ErrorEnum.ERR_ROUTE_NOT_FOUND);
            }
            // The node path is translated against the base graph, not the overlay.
            OverlayEdge[] route = OverlayGraph.translatePath(graph, path);
            RoutingResultSegment[] rrs = ServiceHelpers.createResult(graph, route);

            routingResult.setRoute(rrs);
            ErrorEnum ok = ErrorEnum.OK;
            routingResult.setErrorLevel(ok.getNumber());
            routingResult.setErrorMessage(ok.getMessage(null));
        } catch (Throwable t) {
            ServiceException osx = new ServiceException(t);
            routingResult.setErrorLevel(osx.getNumber());
            routingResult.setErrorMessage(osx.getMessage());
        } finally {
            heavyThreadChecker.resourcesReleased();
        }

        return routingResult;
    }
}
