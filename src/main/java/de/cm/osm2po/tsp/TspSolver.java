package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Orders the stations of a tour. Implementations need a public no-arg constructor.
 */
public interface TspSolver {

    public void init(TspMatrix tspMatrix, Properties params, Log log);

    /**
     * @param tour in/out, the first and the last position stay fixed (open path or ring)
     * @return true if the tour is valid, i.e. all legs are reachable
     */
    public boolean solveTour(int[] tour);
}
