/*
 * Stores variable-length Vars for lookup by position. In build mode, push appends each Var to a
 * temp var file and its 8-byte write offset to a temp index file. build then writes the count, the
 * offset table and the var bytes to one stream and deletes the temp files. After connect has read
 * the count from a RandomRead, fetch reads an entry's offset and seeks to its Var.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;

public class IndexRaw<T extends Var<?>> implements Index<T> {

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

	protected RandomRead rr;
	
	protected int size;

	protected OutStream osVar;

	protected OutStream osIdx;

	protected boolean buildMode;

	@Override
	public Index<T> create(File workDir, Log log) {
		this.buildMode = true;
		this.varFile = Utils.createTmpFile(workDir);
		this.idxFile = Utils.createTmpFile(workDir);
		this.osVar = new OutStreamDisk(varFile);
		this.osIdx = new OutStreamDisk(idxFile);		
		return this;
	}

	@Override
	public void connect(RandomRead rr) {
		size = rr.readInt();
		offsIdx = rr.getReadIndex();
		// Example: with size 5 the table spans 40 bytes, so the var data starts 40 bytes after
		// offsIdx.
		offsVar = offsIdx + ((long) size << 3); // 8 bytes per long pointer
		this.rr = rr;
	}

	@Override
	public int getIndexSize() {
		return size;
	}

	@Override
	public T fetch(int idx, T elem) {
		if (buildMode)
			throw new IllegalStateException("Not in Runtime-Mode");
		if (idx < 0 || idx >= size)
			return null;
		// Both seeks and reads move rr's shared position, so they run under its lock to keep
		// concurrent fetches from interleaving.
		synchronized (rr) {
			rr.setReadIndex(offsIdx + ((long) idx << 3));
			long ptr = rr.readLong();
			rr.setReadIndex(offsVar + ptr);
			elem.readFromStream(rr);
		}
		return elem;
	}

	@Override
	public int push(T var) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");
		
		long ptr = osVar.getWriteIndex();
		var.writeToStream(osVar);
		osIdx.writeLong(ptr);
		int idx = size++;
		return idx;
	}

	@Override
	public void build(OutStream os) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");

		osIdx.close();
		osVar.close();
		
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
