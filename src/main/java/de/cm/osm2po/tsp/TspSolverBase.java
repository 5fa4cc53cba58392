/*
 * Abstract base for travelling-salesman solvers: it keeps a square cost matrix, options and a log
 * set by init, and offers heuristics that reorder an int[] tour of matrix indices. Every heuristic
 * leaves the first and last tour positions fixed and permutes only positions 1 to n-2. A NaN
 * matrix entry marks a missing connection, and NaN costs are treated as invalid throughout.
 * Subclasses choose heuristics by one-letter commands passed to improve. Each heuristic writes
 * into the caller's array only when it returns true.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;

import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

public abstract class TspSolverBase implements TspSolver {

    /**
     * Command letters accepted by improve, each selecting one improveXxx heuristic.
     */
    protected static final char CMD_BRUTEFORCE = 'f';
    protected static final char CMD_TWOOPT = 't';
    protected static final char CMD_GREEDY = 'g';
    protected static final char CMD_MOVE = 'm';
    protected static final char CMD_SIMULATEDANNEALING = 's';
    protected Log log;
    protected Properties params;
    protected TspMatrix tspMatrix;

    @Override
    public final void init(TspMatrix tspMatrix, Properties params, Log log) {
        this.tspMatrix = tspMatrix;
        this.log = log;
        this.params = params;
        if (null == this.log) {
            this.log = new Log();
        }
        if (null == this.params) {
            this.params = new Properties();
        }
        float[][] matrix = this.tspMatrix.getCosts();
        if (null == matrix) {
            throw new IllegalArgumentException("Matrix must not be null");
        }
        int n = matrix.length;
        for (int i = 0; i < n; i++) {
            if (matrix[i].length != n) {
                throw new IllegalArgumentException("Matrix: Number of columns must equal number of rows");
            }
            if (matrix[i][i] != 0f) {
                throw new IllegalArgumentException("Matrix: Diagonal must be 0");
            }
        }
    }

    protected boolean improve(int[] tour, char cmd) {
        switch (cmd) {
            case CMD_BRUTEFORCE:
                log.debug("Applying BruteForce");
                return improveBruteForce(tour);
            case CMD_GREEDY:
                log.debug("Applying Greedy");
                return improveGreedy(tour);
            case CMD_MOVE:
                log.debug("Applying Moves");
                return improveMove(tour);
            case CMD_SIMULATEDANNEALING:
                log.debug("Applying Simulated Annealing");
                return improveSimulatedAnnealing(tour);
            case CMD_TWOOPT:
                log.debug("Applying 2-Opts");
                return improveTwoOpt(tour);
        }
        // Reached only for a letter that no case handles.
        throw new IllegalArgumentException("tspChain: command '" + cmd + "' unknown");
    }

    protected final float calcTourCosts(int[] tour) {
        return tspMatrix.calcTourCosts(tour, 0, tour.length - 1, Float.MAX_VALUE);
    }

    protected final float calcTourCosts(int[] tour, float costLimit) {
        return tspMatrix.calcTourCosts(tour, 0, tour.length - 1, costLimit);
    }
    
    public final float calcTourCosts(int[] tour, int x, int y, float costLimit) {
        return tspMatrix.calcTourCosts(tour, x, y, costLimit);
    }

    /**
     * Requires 1 <= x <= tour.length-2, because both neighbours of position x are read.
     */
    protected final float calcPartialCosts(int[] tour, int x) {
        int a = tour[x - 1];
        int b = tour[x];
        int c = tour[x + 1];
        return calcPartialCosts(a, b, c);
    }

    /**
     * Cost of a -> b plus b -> c, or NaN as soon as either leg is missing.
     */
    protected final float calcPartialCosts(int a, int b, int c) {
        float[][] matrix = tspMatrix.getCosts();
        float costIn = matrix[a][b];
        if (Float.isNaN(costIn)) {
            return Float.NaN;
        }
        float costOut = matrix[b][c];
        if (Float.isNaN(costOut)) {
            return Float.NaN;
        }
        return costIn + costOut;
    }

    /**
     * Relative detour of visiting b between a and c: with a->b=3, b->c=4 and a->c=5 the result is
     * 7/5-1 = 0.4. A NaN direct cost also gives NaN through float arithmetic.
     */
    protected final float calcPartialTension(int a, int b, int c) {
        float[][] matrix = tspMatrix.getCosts();
        float dCosts = matrix[a][c]; // direct costs a -> c
        float nCosts = calcPartialCosts(a, b, c); // new costs a -> b -> c
        if (Float.isNaN(nCosts)) {
            return nCosts;
        }
        float tension = (nCosts / dCosts) - 1; // tension is the percentaged difference between old and new costs
        return tension;
    }

    /**
     * Absolute detour; with the same numbers, 3+4-5 = 2.
     */
    protected final float calcPartialExtraCosts(int a, int b, int c) {
        float[][] matrix = tspMatrix.getCosts();
        float dCosts = matrix[a][c]; // direct costs a -> c
        float nCosts = calcPartialCosts(a, b, c); // new costs a -> b -> c
        if (Float.isNaN(nCosts)) {
            return nCosts;
        }
        float tension = nCosts - dCosts; // tension is the difference between old and new costs
        return tension;
    }

    /**
     * Nearest-neighbour rebuild on a copy: for each position y, the cheapest reachable stop among
     * positions y..n-2 is swapped into y, measured from the stop at y-1. The last stop stays in
     * place.
     */
    protected final boolean improveGreedy(int[] tour) {

        float[][] matrix = tspMatrix.getCosts();
        final int n = tour.length;
        int[] improvedTour = Arrays.copyOf(tour, n);

        for (int y = 1; y < n - 2; y++) {
            float closestCosts = Float.MAX_VALUE;
            final int a = improvedTour[y - 1];
            int closestX = 0;
            for (int x = y; x < n - 1; x++) {
                final int b = improvedTour[x];
                final float costs = matrix[a][b];
                if (!Float.isNaN(costs) && costs < closestCosts) {
                    closestX = x;
                    closestCosts = costs;
                }
            }
            // x starts at y >= 1, so 0 means no non-NaN cost below Float.MAX_VALUE was found from
            // stop a, and the tour cannot be continued.
            if (0 == closestX) {
                return false; // x failed, no valid tour
            }
            final int swap = improvedTour[y];
            improvedTour[y] = improvedTour[closestX];
            improvedTour[closestX] = swap;
        }
        // The final edge into the fixed last stop is checked separately, because the loop never
        // selects it.
        final int a = improvedTour[n - 2];
        final int b = improvedTour[n - 1];

        if (Float.isNaN(matrix[a][b])) {
            return false;
        }

        System.arraycopy(improvedTour, 0, tour, 0, n);
        return true;
    }

    /**
     * Repeatedly moves one interior stop to another interior position and keeps the first move
     * that calcTourCosts, limited by the current cost, does not report as NaN. Passes repeat until
     * a full pass keeps no move.
     */
    protected final boolean improveMove(int[] tour) {

        final int n = tour.length;
        final int[] improvedTour = Arrays.copyOf(tour, n);
        float improvedCosts = calcTourCosts(improvedTour, Float.MAX_VALUE);

        boolean oneImproved = false, anyImproved = false;

        do {
            oneImproved = false;

            l1:
            for (int y = 1; y < n - 2; y++) {
                for (int x = 1; x < n - 1; x++) {
                    if (x == y) {
                        continue;
                    }
                    ArrayUtils.intArrayMove(improvedTour, x, y, 1);
                    float costs = calcTourCosts(improvedTour, improvedCosts);
                    if (Float.isNaN(costs)) {
                        ArrayUtils.intArrayMove(improvedTour, y, x, 1);
                    } else {
                        oneImproved = true;
                        improvedCosts = costs;
                        // After an accepted move the scan restarts from y=1 on the changed tour.
                        break l1;
                    }
                }
            }
            anyImproved |= oneImproved;

        } while (oneImproved);

        if (anyImproved) {
            System.arraycopy(improvedTour, 0, tour, 0, n);
            return true;
        }
        return false;
    }

    /**
     * Exhaustive search over every order of the interior stops. The limit of 14 stations caps this
     * at 12! = 479,001,600 orders.
     */
    protected final boolean improveBruteForce(int[] tour) {

        final int n = tour.length;
        if (n > 14) {
            throw new IllegalArgumentException("Too many stations for optimal TSP.");
        }
        final int[] optTour = Arrays.copyOf(tour, n);
        final int[] curTour = Arrays.copyOf(tour, n);
        final float curCosts = calcTourCosts(curTour, Float.MAX_VALUE);

        float optCosts = permutOptimalTour(optTour, curTour, curCosts, 1, n - 2);

        // optCosts is never above curCosts, because only strictly cheaper tours replace it. When
        // no cheaper order exists, optTour is still the original, so true is returned whenever
        // curCosts is a number. A NaN curCosts stays NaN, because cost < NaN is always false.
        if (!Float.isNaN(optCosts) && !(curCosts < optCosts)) {
            System.arraycopy(optTour, 0, tour, 0, n);
            return true;
        }

        return false;
    }

    /**
     * Recursively generates the permutations of curTour[x1..x2] in place. Each k is swapped into
     * position x2, the shorter range x1..x2-1 is permuted, and the swap is undone. For example,
     * x1=1 and x2=2 evaluates the orders (1,2) and (2,1). The running best cost is passed down as
     * the limit and returned, so a later branch compares against the best found so far.
     */
    private float permutOptimalTour(int[] bestTour, int[] curTour, float bestCost, int x1, int x2) {
        if (x2 == x1) {
            float cost = calcTourCosts(curTour, bestCost);
            if (cost < bestCost) {
                bestCost = cost;
                System.arraycopy(curTour, 0, bestTour, 0, curTour.length);
            }
        } else {
            for (int k = x2; k >= x1; k--) {
                int t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;
                bestCost = permutOptimalTour(bestTour, curTour, bestCost, x1, x2 - 1);
                t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;
            }
        }
        return bestCost;
    }

    /**
     * 2-opt: reverses interior segments from the longest down to length 2 and keeps a reversal
     * unless its cost, limited by the cost before it, is NaN. Full passes repeat while any
     * reversal is kept.
     */
    protected final boolean improveTwoOpt(int[] tour) {

        final int n = tour.length;
        final int[] improvedTour = Arrays.copyOf(tour, n);

        boolean oneImproved = false, anyImproved = false;

        do {
            oneImproved = false;

            for (int dx = n - 2; dx > 1; dx--) {
                // For n=6 this yields (x,y) pairs (1,4); then (1,3),(2,4); then (1,2),(2,3),(3,4).
                // y stays at or below n-2, so the end stops are never reversed.
                for (int x = 1, y = x + dx - 1; y < n - 1; x++, y++) {

                    float costsBefore = calcTourCosts(improvedTour, Float.MAX_VALUE);
                    ArrayUtils.intArrayReverse(improvedTour, x, y);
                    float costsAfter = calcTourCosts(improvedTour, costsBefore);

                    if (Float.isNaN(costsAfter)) {
                        ArrayUtils.intArrayReverse(improvedTour, x, y);
                    } else {
                        oneImproved = true;
                        anyImproved = true;
                    }
                }
            }

        } while (oneImproved);

        if (anyImproved) {
            System.arraycopy(improvedTour, 0, tour, 0, n);
            return true;
        }
        return false;

    }

    /**
     * Random pair swaps of interior stops. A swap is accepted while the cost stays under
     * minCost*(1+heat), and tour is overwritten only on a strict improvement.
     */
    protected final boolean improveSimulatedAnnealing(int[] tour) {

        boolean improved = false;
        // Seeding from the tour's hash makes the run repeatable for the same input order.
        Random rnd = new Random(Arrays.hashCode(tour));
        final int n = tour.length;

        final int[] accTour = new int[n];
        final int[] curTour = new int[n];

        float minCost = calcTourCosts(tour);
        float heat = 1.1f; // initial heat
        final float annealing = 0.9f;

        final int nMutations = n * 1000;
        int x, y;
        float oldCost, curCost, threshold, improvement;
        int nLoops = 0;

        // Without any improvement, heat falls from 1.1 by a factor of 0.9 per round and passes
        // 0.01 after 45 rounds.
        while (heat > 0.01f) {

            oldCost = minCost;
            // Each round restarts the random walk from the best tour found so far.
            System.arraycopy(tour, 0, accTour, 0, n);
            threshold = minCost * (1 + heat);

            for (int i = 0; i < nMutations; i++) {
                System.arraycopy(accTour, 0, curTour, 0, n);
                // The remainder's magnitude is below n-2, so x and y fall in 1..n-2 and never
                // touch the end stops.
                x = Math.abs(rnd.nextInt() % (n - 2)) + 1;
                y = Math.abs(rnd.nextInt() % (n - 2)) + 1;
                ArrayUtils.intArraySwap(curTour, x, y);

                curCost = calcTourCosts(curTour, threshold);
                // A NaN cost fails this comparison, so swaps that break the tour are rejected.
                if (curCost < threshold) {
                    System.arraycopy(curTour, 0, accTour, 0, n);
                    if (curCost < minCost) {
                        minCost = curCost;
                        System.arraycopy(curTour, 0, tour, 0, n);
                        improved = true;
                    }
                }

            }

            improvement = oldCost / minCost;

            if (improvement > 1) {
                // A round that improved the cost, for example from 110 to 100, raises heat by that
                // ratio (x1.1) and widens the acceptance band again.
                heat *= improvement;
            } else {
                heat *= annealing;
            }

            if (log.isEnabled(Log.LEVEL_DATA)) {
                log.data("[" + Utils.DF(++nLoops) + "] N:" + nMutations + " Heat:" + Utils.DF(heat) + " Improved:" + Utils.DF(improvement));
            }

        }

        return improved;
    }
}
