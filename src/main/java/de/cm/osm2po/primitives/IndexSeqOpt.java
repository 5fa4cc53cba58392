package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Write-Only Random-Access-Sequence for Vars with block-relative int
 * pointers. Runs of consecutive equal Vars are stored only once.
 */
public class IndexSeqOpt<T extends Var<?>> extends IndexOpt<T> {
	
	/**
	 * Number of index entries sharing one 64-bit base offset. Each entry only
	 * stores a 32-bit offset relative to the base of its block.
	 */	
	private static final int BLOCK_SIZE = (1 << 20);
	
	private T var;
	
	private int nPending;
	
	@Override
	public int push(T var) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");
		if (null == this.var) {
			this.var = var;
		}
		if (this.var.equals(var)) {
			nPending++; 
		} else {
			long ptr = osVar.getWriteIndex();
			this.var.writeToStream(osVar);
			int intPtr;
			for (int i = 0; i < nPending; i++) {			
				if (blockSize >= BLOCK_SIZE) {
					deltasIdx++;
					if (deltas.length == deltasIdx) {
						deltas = Arrays.copyOf(deltas, deltas.length * 2);
					}
					deltas[deltasIdx] = ptr;
					blockSize = 0;
				}
				blockSize++;
				size++;
				intPtr = (int) (ptr - deltas[deltasIdx]);
				osIdx.writeInt(intPtr);
			}
			this.var = var;
			nPending = null == var ? 0 : 1;
		}
		return size+ nPending - 1;
	}

	@Override
	public void build(OutStream os) {
		if (!buildMode)
			throw new IllegalStateException("Not in Build-Mode");
		// flush the pending run
		if (nPending > 0) push(null);
		super.build(os);
	}
	
	
}
