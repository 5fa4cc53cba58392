/*
 * Builds all-pairs cost and path matrices for a list of vertices by running one multi-target
 * router search per source vertex, on either a plain Graph or an OverlayGraph. The build methods
 * fill the two protected arrays, and every other instance method reads them, so a build must run
 * first. Matrix indices are positions in the ids array, not vertex ids. Pairs the router does not
 * reach get a NaN cost and a null path, and tour cost sums pass that NaN on.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OvlPoiRouter;
import de.cm.osm2po.routing.PoiRouter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;

public class TspDefaultMatrix implements TspMatrix, OverlayAware {

    /**
     * Entry [y][x] is the cost from vertexIds[y] to vertexIds[x], or NaN when the router did not
     * visit x.
     */
    protected float[][] matrixCosts;
    /**
     * Entry [y][x] is the router's path for that pair and stays null when the pair is unreachable.
     */
    protected int[][][] matrixPaths;

    public TspDefaultMatrix() {
    }

    public TspDefaultMatrix(OverlayGraph graph, int[] ids, float maxCost, Log log, Properties params) throws Exception {
        build(graph, ids, maxCost, log, params);
    }

    public TspDefaultMatrix(Graph graph, int[] ids, float maxCost, Log log, Properties params) throws Exception {
        build(graph, ids, maxCost, log, params);
    }

    public void build(Graph graph, int[] ids, float maxCost, Log log, Properties params) throws Exception {
        buildInternal(graph, ids, maxCost, log, params);
    }

    public void build(OverlayGraph graph, int[] ids, float maxCost, Log log, Properties params) throws Exception {
        buildInternal(graph, ids, maxCost, log, params);
    }

    /**
     * The graph is typed Object so one body serves both overloads; instanceof picks the matching
     * router and cast.
     */
    private void buildInternal(Object graph, int[] vertexIds, float maxCost, Log log, Properties params) throws Exception {
        if (null == log) {
            log = new Log();
        }
        int n = vertexIds.length;
        // The duplicate check throws before any array is replaced, so matrices from an earlier
        // build stay intact.
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (vertexIds[i] == vertexIds[j]) {
                    throw new IllegalArgumentException("Intermediate Points must be differently");
                }
            }
        }

        // The copy is permuted in place below, while the original order is still needed to index
        // the matrix columns.
        int[] cpVertexIds = Arrays.copyOf(vertexIds, n);

        matrixCosts = new float[n][n];
        matrixPaths = new int[n][n][];

        final boolean ovlMode = graph instanceof OverlayGraph;
        MultiTargetRouter router = ovlMode ? new OvlPoiRouter() : new PoiRouter();
        router.setLog(log);
        int swap, sourceId;
        int[] targetIds;

        // Swapping slot 0 with slot y makes the copy's tail exactly the other n-1 ids. For ids
        // [a,b,c], y=1 gives [b,a,c] with targets [a,c], and y=2 gives [c,a,b] with targets [a,b].
        for (int y = 0; y < n; y++) {
            swap = cpVertexIds[0];
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;
            sourceId = cpVertexIds[0];
            targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);

            log.progress("Populating Matrix Row [" + y + "] from SourceId " + sourceId);

            // The router is reused across rows, so its state from the previous source must be
            // cleared first.
            router.reset();
            if (ovlMode) {
                router.traverse((OverlayGraph) graph, sourceId, targetIds, maxCost, params);
            } else {
                router.traverse((Graph) graph, sourceId, targetIds, maxCost, params);
            }
            // Columns start at the diagonal and wrap around. For n=3 and y=2, x runs 2, 0, 1.
            for (int z = 0; z < n; z++) {
                int x = z + y;
                if (x >= n) {
                    x -= n;
                }
                matrixCosts[y][x] = Float.NaN;
                if (router.isVisited(vertexIds[x])) {
                    matrixCosts[y][x] = router.getCost(vertexIds[x]);
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                } else {
                    log.warn("Matrix [" + y + "][" + x + "] unreachable!");
                }
            }
        }
    }

    /**
     * Returns the largest straight-line distance over all pairs, using vertex ids as indexes into
     * the lat/lon arrays; it returns 0 for fewer than two ids.
     */
    public static float calcMaxGeoDistance(Graph graph, int[] vertexIds) {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        double maxDist = 0;
        int n = vertexIds.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                float lat1 = lats[vertexIds[i]];
                float lon1 = lons[vertexIds[i]];
                float lat2 = lats[vertexIds[j]];
                float lon2 = lons[vertexIds[j]];
                double dist = GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
                if (dist > maxDist) {
                    maxDist = dist;
                }
            }
        }
        return (float) maxDist;
    }

    @Override
    public final float[][] getCosts() {
        return matrixCosts;
    }

    public final int[][][] getPaths() {
        return matrixPaths;
    }

    @Override
    public final int[] createFullMatrixTour(boolean asRing) {
        // Builds the identity order of indices; with asRing, 0 is appended, so n=3 gives
        // [0,1,2,0].
        int n = matrixCosts.length;
        if (asRing) {
            n++;
        }
        int[] tour = new int[n];
        for (int i = 0; i < n; i++) {
            tour[i] = i;
        }
        if (asRing) {
            tour[n - 1] = 0;
        }
        return tour;
    }

    public final int[][] getTourPaths(int[] tour) {
        // A tour of k indices has k-1 legs; a leg the router never reached yields a null path.
        int n = tour.length - 1;
        int[][] paths = new int[n][];
        for (int i = 0; i < n; i++) {
            int sourceIdx = tour[i];
            int targetIdx = tour[i + 1];
            paths[i] = matrixPaths[sourceIdx][targetIdx];
        }
        return paths;
    }

    /**
     * Sums legs tour[x]→tour[x+1] up to tour[y-1]→tour[y]. Legs 2 and 3 with a limit of 5 give
     * NaN, because the sum reaches the limit.
     */
    @Override
    public final float calcTourCosts(int[] tour, int x, int y, float costLimit) {
        float costSum = 0;
        for (int i = x; i < y; i++) {
            float cost = matrixCosts[tour[i]][tour[i + 1]];
            if (Float.isNaN(cost)) {
                return Float.NaN;
            }
            costSum += cost;
            if (costSum >= costLimit) {
                return Float.NaN;
            }
        }
        return costSum;
    }

    @Override
    public String toString() {
        return prettyPrintCsv();
    }

    public String prettyPrintCsv() {
        // The matrix is null until a build has run.
        if (null == matrixCosts) {
            return null;
        }
        int n = matrixCosts.length;
        StringBuilder sb = new StringBuilder(n * n * 10);
        NumberFormat nf = new DecimalFormat("#,##0.000");

        // Rows are separated by newlines and cells by tabs, each formatted with three decimals and
        // grouping.
        for (int y = 0; y < n; y++) {
            if (y > 0) {
                sb.append('\n');
            }
            for (int x = 0; x < n; x++) {
                if (x > 0) {
                    sb.append('\t');
                }
                String c = nf.format(matrixCosts[y][x]);
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
