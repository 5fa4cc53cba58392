package de.cm.osm2po.primitives;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import de.cm.osm2po.misc.Utils;

/**
 * External merge sort. Every <code>chunkSize</code> elements are sorted
 * and spilled as a run to a temporary file in <code>workDir</code>.
 * Iterating merges the runs and the elements still in memory, ascending and
 * stable, as often as needed. Elements read back from a run are fresh
 * copies of a prototype, filled by <code>readFromStream</code>.
 */
public class VarMergeSorter<T extends Var<T> & Comparable<T> & Proto<T>> implements Iterable<T> {

	private final int chunkSize;
	private final File workDir;

	private List<T> chunk = new ArrayList<T>();
	private List<File> runFiles = new ArrayList<File>();
	private T proto;

	public VarMergeSorter(int chunkSize, File workDir) {
		this.chunkSize = chunkSize;
		this.workDir = workDir;
	}

	public void add(T elem) {
		if (null == proto) {
			proto = elem;
		}
		chunk.add(elem);
		if (chunk.size() >= chunkSize) {
			spill();
		}
	}

	private void spill() {
		Collections.sort(chunk);
		File file = Utils.createTmpFile(workDir);
		runFiles.add(file);
		OutStream os = new OutStreamDisk(file);
		for (T elem : chunk) {
			elem.writeToStream(os);
		}
		os.close();
		chunk.clear();
	}

	/**
	 * Frees the memory and deletes the temporary files.
	 */
	public void clear() {
		chunk = new ArrayList<T>();
		for (File file : runFiles) {
			file.delete();
		}
		runFiles.clear();
		proto = null;
	}

	@Override
	public Iterator<T> iterator() {
		Collections.sort(chunk);
		if (runFiles.isEmpty()) {
			return Collections.unmodifiableList(chunk).iterator();
		}
		return new Merger();
	}

	/**
	 * Head of a run; runs added earlier win on equal elements.
	 */
	private final class Run implements Comparable<Run> {
		private final int runIdx;
		private final InStream is;
		private final Iterator<T> it;
		private T head;

		private Run(int runIdx, InStream is, Iterator<T> it) {
			this.runIdx = runIdx;
			this.is = is;
			this.it = it;
		}

		private boolean next() {
			if (it != null) {
				head = it.hasNext() ? it.next() : null;
			} else if (is.isEof()) {
				is.close();
				head = null;
			} else {
				head = proto.copy().readFromStream(is);
			}
			return head != null;
		}

		@Override
		public int compareTo(Run that) {
			int cmp = head.compareTo(that.head);
			return cmp != 0 ? cmp : runIdx - that.runIdx;
		}
	}

	private final class Merger implements Iterator<T> {
		private final PriorityQueue<Run> runs = new PriorityQueue<Run>();

		private Merger() {
			int n = runFiles.size();
			for (int i = 0; i < n; i++) {
				offer(new Run(i, new InStreamDisk(runFiles.get(i)), null));
			}
			offer(new Run(n, null, chunk.iterator()));
		}

		private void offer(Run run) {
			if (run.next()) {
				runs.add(run);
			}
		}

		@Override
		public boolean hasNext() {
			return !runs.isEmpty();
		}

		@Override
		public T next() {
			Run run = runs.poll();
			T elem = run.head;
			offer(run);
			return elem;
		}
	}

}
