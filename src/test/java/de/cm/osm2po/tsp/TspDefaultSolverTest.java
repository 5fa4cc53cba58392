/*
 * Builds the demo graph once, maps matrix indices 0 to 5 onto its vertex ids by closest-vertex
 * lookup over the 2x3 grid, and runs TspDefaultSolver on tours of these indices. The helper solve
 * builds a fresh matrix and solver for each call, measures the tour's cost before and after
 * solving, and checks that the solver reports valid exactly when the result is costed and never
 * leaves a costed tour more expensive.
 */
package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.routing.Graph;

/**
 * Matrix index i is the vertex at demo.osm node i+1, costs in km:
 * 0-1-2 (0.715 each) in the south, 3-4-5 in the north, 0-3, 2-5 (1.112), oneway 1->4.
 */
public class TspDefaultSolverTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Graph graph;
	private static int[] ids = new int[6];

	@BeforeClass
	public static void buildGraph() throws Exception {
		graph = new Graph(TestGraphs.build(tmp.getRoot(), "demo.osm"));
		for (int i = 0; i < 6; i++) {
			// i / 3 gives the row (0 south, 1 north) and i % 3 the column, e.g. i = 4 gives
			// (50.01, 10.01).
			ids[i] = graph.findClosestVertexId(50f + i / 3 * 0.01f, 10f + i % 3 * 0.01f);
		}
	}

	@AfterClass
	public static void closeGraph() {
		graph.close();
	}

	private static float solve(int[] tour, float maxCost, String chain) throws Exception {
		Properties params = new Properties();
		params.setProperty("findShortestPath", "true");
		if (chain != null) params.setProperty("tspChain", chain);
		// maxCost bounds each leg; the tests treat longer legs as unreachable.
		TspDefaultMatrix matrix = new TspDefaultMatrix(graph, ids, maxCost, null, params);
		TspSolver solver = new TspDefaultSolver();
		solver.init(matrix, params, null);
		// The cost runs over the whole tour, from index 0 to the last; the assertions below take
		// NaN as an unreachable tour.
		float before = matrix.calcTourCosts(tour, 0, tour.length - 1, Float.MAX_VALUE);
		boolean valid = solver.solveTour(tour);
		float after = matrix.calcTourCosts(tour, 0, tour.length - 1, Float.MAX_VALUE);
		assertEquals(valid, !Float.isNaN(after));
		// An uncosted tour may end with any cost; a costed one must not get worse.
		assertTrue(Float.isNaN(before) || after <= before);
		return after;
	}

	@Test
	public void openPathKeepsBothEndsAndFindsTheBest() throws Exception {
		int[] tour = {0, 5, 1, 4, 2, 3};
		solve(tour, Float.MAX_VALUE, null);
		// The ends 0 and 3 stay; 0-1-2-5-4-3 costs 4 × 0.715 + 1.112 = 3.972 km.
		assertArrayEquals(new int[] {0, 1, 2, 5, 4, 3}, tour);
	}

	@Test
	public void ringIsFoundFromAnUnreachableOrder() throws Exception {
		int[] tour = {0, 4, 2, 5, 1, 3, 0}; // legs above 1.2 km are unreachable
		// Only neighbouring grid legs of at most 1.112 km remain, so only the ring around the grid
		// in one of its two directions is valid.
		solve(tour, 1.2f, null);
		String s = Arrays.toString(tour);
		assertTrue(s, s.equals("[0, 1, 2, 5, 4, 3, 0]") || s.equals("[0, 3, 4, 5, 2, 1, 0]"));
	}

	@Test
	public void worseStepIsNotTaken() throws Exception {
		int[] tour = {1, 2, 0, 3, 5, 4}; // best; greedy alone yields 1, 2, 5, 3, 0, 4
		solve(tour, Float.MAX_VALUE, "g");
		assertArrayEquals(new int[] {1, 2, 0, 3, 5, 4}, tour);
	}

	@Test
	public void threeOrTwoPointsStayAndAreValidOnlyIfReachable() throws Exception {
		int[] tour = {0, 5, 3};
		// With legs capped at 1.2 km, 0 to 5 (2.542 km) is unreachable, so the cost is NaN and the
		// order stays.
		assertTrue(Float.isNaN(solve(tour, 1.2f, null)));
		assertArrayEquals(new int[] {0, 5, 3}, tour);
		// 0-1-2-5 is 2.542 km and 5-4-3 is 1.43 km, 3.972 km in all.
		assertEquals(3.970f, solve(tour, Float.MAX_VALUE, null), 0.01f);
		assertEquals(1.112f, solve(new int[] {0, 3}, Float.MAX_VALUE, null), 0.01f);
	}
}
