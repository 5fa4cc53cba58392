/*
 * Stores variable-length Vars so each can be read back by position. push writes each Var to a temp
 * var file and a 4-byte pointer to a temp index file, and build writes a header, the pointer table
 * and the var bytes into one stream. Pointers are relative to a 64-bit base that changes every
 * BLOCK_SIZE entries, so each table entry needs only 4 bytes. connect reads the header from a
 * RandomRead, after which fetch reads an entry's pointer and seeks to its Var.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.Arrays;

public class IndexOpt<T extends Var<?>> implements Index<T> {

	/**
	 * Number of index entries sharing one 64-bit base offset. Each entry only
	 * stores a 32-bit offset relative to the base of its block.
	 */
	private static final int BLOCK_SIZE = (1 << 20);

	/**
	 * Temp file for variables
	 */
	private File varFile;

	/**
	 * Temp file for indices
	 */
	private File idxFile;

	private long offsIdx;

	private long offsVar;

	private RandomRead rr;

	protected boolean buildMode;

	protected OutStream osVar;

	protected OutStream osIdx;

	protected int size;

	protected long deltas[];

	protected int deltasIdx;

	protected int blockSize;

	@Override
	public Index<T> create(File workDir, Log log) {
		this.buildMode = true;
		this.varFile = Utils.createTmpFile(workDir);
		this.idxFile = Utils.createTmpFile(workDir);
		this.osVar = new OutStreamDisk(varFile);
		this.osIdx = new OutStreamDisk(idxFile);
		this.size = 0;
		this.blockSize = 0;
		// deltas[0] stays 0, so pointers in the first block are plain var-file write indexes.
		this.deltas = new long[1];
		this.deltasIdx = 0;
		return this;
	}

	@Override
	public void connect(RandomRead rr) {
		int deltasLength = rr.readInt();
		deltas = new long[deltasLength];
		for (int i = 0; i < deltasLength; i++) {
			deltas[i] = rr.readLong();
		}
		size = rr.readInt();
		offsIdx = rr.getReadIndex();
		// Example: with size 10 the table spans 40 bytes and the var data starts right after it.
		offsVar = offsIdx + ((long) size << 2); // 4 bytes per int pointer
		this.rr = rr;
	}

	@Override
	public int getIndexSize() {
		return size;
	}

	@Override
	public T fetch(int idx, T v) { 
		if (buildMode)
			throw new IllegalStateException("Not in Runtime-Mode");
		if (idx < 0 || idx >= size)
			return null;
		synchronized (rr) {
			rr.setReadIndex(offsIdx + ((long) idx << 2));
			int intPtr = rr.readInt();

			// Example: idx 1,048,577 falls in block 1, so its pointer is added to deltas[1].
			int deltaIdx = idx / BLOCK_SIZE;
			long ptr = intPtr + deltas[deltaIdx];

			rr.setReadIndex(offsVar + ptr);
			v.readFromStream(rr);
		}
		return v;
	}

	@Override
	public int push(T var) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");

		long ptr = osVar.getWriteIndex();
		var.writeToStream(osVar);
		
		// When a block is full, the current write index becomes the next base, so the first entry
		// of each block stores 0; the int cast below is exact only while a block's Vars span fewer
		// than 2^31 bytes.
		if (blockSize >= BLOCK_SIZE) {
			deltasIdx++;
			if (deltas.length == deltasIdx) {
				deltas = Arrays.copyOf(deltas, deltas.length * 2);
			}
			deltas[deltasIdx] = ptr;
			blockSize = 0;
		}

		int intPtr = (int) (ptr - deltas[deltasIdx]);

		osIdx.writeInt(intPtr);
		blockSize++;
		int idx = size++;
		return idx;
	}

	@Override
	public void build(OutStream os) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");

		osIdx.close();
		osVar.close();

		// Only the bases in use are written; after doubling, deltas can hold extra unused slots.
		int deltasSize = deltasIdx + 1;
		os.writeInt(deltasSize);
		for (int i = 0; i < deltasSize; i++) {
			os.writeLong(deltas[i]);
		}

		os.writeInt(size);
		
		byte buf[] = new byte[(1 << 12)];
		InStream is = new InStreamDisk(idxFile);
		while (!is.isEof()) {
			int n = is.readBytes(buf);
			os.writeBytes(buf, n);
		}
		is.close();
		idxFile.delete();

		is = new InStreamDisk(varFile);
		while (!is.isEof()) {
			int n = is.readBytes(buf);
			os.writeBytes(buf, n);
		}
		is.close();
		varFile.delete();

		buildMode = false;
	}
}
