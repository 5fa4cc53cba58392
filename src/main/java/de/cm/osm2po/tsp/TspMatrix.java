package de.cm.osm2po.tsp;

/**
 * Costs between the stations of a tour; a tour is an array of matrix indexes.
 */
public interface TspMatrix {

    /** @return square costs [from][to], 0 on the diagonal, NaN if unreachable */
    public float[][] getCosts();

    /** @return the stations in matrix order, the first one appended if asRing */
    public int[] createFullMatrixTour(boolean asRing);

    /** @return costs from tour[x] to tour[y], NaN if a leg is unreachable or costLimit is reached */
    public float calcTourCosts(int[] tour, int x, int y, float costLimit);
}
