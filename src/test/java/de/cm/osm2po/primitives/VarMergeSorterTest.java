/*
 * Feeds records into a sorter that spills runs to a temporary folder. Iterating must merge them in
 * the order a stable sort gives, the same on a second pass, with each record a distinct object.
 * clear must remove the run files.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarMergeSorterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sorted by key only, like Edge by sourceId; seq tells equal keys apart. */
	static final class Rec implements Var<Rec>, Proto<Rec>, Comparable<Rec> {
		int key, seq;

		Rec(int key, int seq) {
			this.key = key;
			this.seq = seq;
		}

		@Override
		public Rec copy() {
			return new Rec(key, seq);
		}

		@Override
		public Rec clear() {
			key = seq = 0;
			return this;
		}

		@Override
		public int compareTo(Rec that) {
			// Only key decides order, so records with equal keys differ only by seq, which shows
			// whether their input order is kept.
			return Integer.compare(key, that.key);
		}

		@Override
		public Rec readFromStream(InStream is) {
			key = is.readInt();
			seq = is.readInt();
			return this;
		}

		@Override
		public void writeToStream(OutStream os) {
			os.writeInt(key);
			os.writeInt(seq);
		}
	}

	private static List<Integer> seqs(Iterable<Rec> recs) {
		List<Integer> seqs = new ArrayList<Integer>();
		// The identity map counts distinct objects; handing out one reused instance would leave
		// seen smaller than seqs.
		IdentityHashMap<Rec, Rec> seen = new IdentityHashMap<Rec, Rec>();
		for (Rec r : recs) {
			seqs.add(r.seq);
			seen.put(r, r);
		}
		assertEquals(seqs.size(), seen.size());
		return seqs;
	}

	@Test
	public void spilledRunsMergeStableTwiceWithDistinctObjects() throws Exception {
		File dir = tmp.newFolder();
		VarMergeSorter<Rec> sorter = new VarMergeSorter<Rec>(4, dir);
		List<Rec> recs = new ArrayList<Rec>();
		for (int i = 0; i < 18; i++) {
			// Keys cycle 0, 2, 4, 1, 3 as i runs 0..4, so among 18 records each key recurs three
			// or four times.
			Rec r = new Rec(i * 7 % 5, i);
			recs.add(r);
			sorter.add(r);
		}
		assertEquals(4, dir.list().length);
		// Collections.sort is stable, so recs becomes the expected seq order within each key.
		Collections.sort(recs);
		List<Integer> first = seqs(sorter);
		assertEquals(seqs(recs), first);
		assertEquals(first, seqs(sorter));
		sorter.clear();
		assertEquals(0, dir.list().length);
	}

}
