package de.cm.osm2po.primitives;

/**
 * Write-Only Random-Access-Sequence for Vars. Runs of consecutive equal Vars
 * are stored only once; every pushed element still gets its own index.
 */
public class IndexSeq<T extends Var<?>> extends IndexRaw<T> {
	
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
			for (int i = 0; i < nPending; i++) {
				osIdx.writeLong(ptr);
				size++;
			}
			this.var = var;
			nPending = null == var ? 0 : 1;
		}
		return size+ nPending -1;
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
