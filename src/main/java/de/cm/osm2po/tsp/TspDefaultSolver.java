package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * Applies the commands of param tspChain (default "gtmstm", see {@link TspSolverBase})
 * one after another and keeps the cheapest tour seen.
 */
public class TspDefaultSolver extends TspSolverBase {

    private static final String PARAM_CHAIN = "tspChain";
    private static final String DEFAULT_CHAIN = "gtmstm";

    @Override
    public boolean solveTour(int[] tour) {
        float bestCosts = calcTourCosts(tour);
        if (tour.length > 3) { // else no other order exists
            String chain = params.getProperty(PARAM_CHAIN, DEFAULT_CHAIN);
            int[] curTour = Arrays.copyOf(tour, tour.length);
            for (int i = 0; i < chain.length(); i++) {
                improve(curTour, chain.charAt(i));
                float costs = calcTourCosts(curTour);
                if (costs < bestCosts || Float.isNaN(bestCosts) && !Float.isNaN(costs)) {
                    bestCosts = costs;
                    System.arraycopy(curTour, 0, tour, 0, tour.length);
                }
            }
        }
        return !Float.isNaN(bestCosts);
    }
}
