/*
 * Checks how Commander runs a rule string through its Executer callback: commas put commands in
 * sequence, bars run them concurrently, brackets nest a sub-chain, a failing parallel command
 * reaches the caller, and other separator characters are rejected.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommanderTest {

	private static List<String> run(String rule) {
		// Synchronized because commands joined by a bar call the Executer from more than one
		// thread; the list keeps the order in which the calls happened.
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		new Commander(rule, new Commander.Executer() {
			public void run(String command) {
				done.add(command);
			}
		}).run();
		return done;
	}

	@Test
	public void commaRunsOneAfterTheOther() {
		assertEquals("[a, b-1, c]", run("a, b-1,c").toString());
	}

	@Test
	public void barRunsAtTheSameTime() {
		// With a count of two, each command blocks until the other has also started. Run one after
		// the other, the first would time out after five seconds and not be recorded, so a size of
		// two shows that both ran at once.
		final CountDownLatch latch = new CountDownLatch(2);
		final List<String> met = Collections.synchronizedList(new ArrayList<String>());
		new Commander("a|b", new Commander.Executer() {
			public void run(String command) {
				latch.countDown();
				try {
					if (latch.await(5, TimeUnit.SECONDS)) met.add(command);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}).run();
		assertEquals(2, met.size());
	}

	@Test
	public void bracketsGroupASubChain() {
		// The two bracket groups run concurrently, so only the order inside each group is fixed; a
		// must come before both groups and f after both.
		List<String> done = run("a,(b,c)|(d,e),f");
		assertEquals(6, done.size());
		assertEquals("a", done.get(0));
		assertEquals("f", done.get(5));
		assertTrue(done.indexOf("b") < done.indexOf("c"));
		assertTrue(done.indexOf("d") < done.indexOf("e"));
	}

	@Test
	public void aFailedParallelCommandReachesTheCallerAndStopsTheChain() {
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		try {
			// b throws while a succeeds, and c after the comma must never run.
			new Commander("a|b,c", new Commander.Executer() {
				public void run(String command) {
					if ("b".equals(command)) throw new IllegalStateException(command);
					done.add(command);
				}
			}).run();
			fail();
		} catch (RuntimeException e) {
			assertEquals("[a]", done.toString());
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void otherCharactersAreRefused() {
		run("a;b");
	}
}
