/*
 * Shrinks the raw relation and way files from an earlier step to the elements still needed, then
 * passes the surviving node ids to the tile manager. Relations are read first: each valid one
 * keeps its id and marks its member ways and nodes. Ways are then kept if valid or referenced by a
 * kept relation, and their node refs are added. Each file is rewritten through a temporary file
 * holding only ids in the matching set, and the kept counts are stored in the tile manager before
 * it is written back. The three id sets are shared fields, filled by pushes, turned into sets by
 * shrinkToSet before any lookup, and cleared once used.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Compressor implements Processor {

	private TileManager tileManager;
	private Log log;
	private File workDir;

	private LongArray relationIdSet;
	private LongArray wayIdSet;
	private LongArray nodeIdSet;		
	
	@Override
	public void init(Config config) {
		try {

			this.log = config.getLog();
			this.workDir = config.getWorkDir();
			this.tileManager = new TileManager(config).readFromFile();
			this.relationIdSet = new LongArray();
			this.wayIdSet = new LongArray();
			this.nodeIdSet = new LongArray();
			
		} catch (Exception e) {
			// Any failure while loading the tile manager is rethrown unchecked, so init either
			// completes or aborts the run.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		
		File relationsFile = new File(workDir, Tiler.RAW_RELATIONS_FILENAME);		
		// Order matters: collecting relations fills the way and node sets that collectWays relies
		// on to keep invalid ways referenced by relations.
		collectRelations(relationsFile); // relations first
		long nR = compress(relationsFile, relationIdSet);
		tileManager.setNumberOfRelations(nR);				
		relationIdSet.clear();
		
		File waysFile = new File(workDir, Tiler.RAW_WAYS_FILENAME);
		collectWays(waysFile);
		long nW = compress(waysFile, wayIdSet);
		tileManager.setNumberOfWays(nW);  
		wayIdSet.clear();
		
		// By now the node set holds nodes referenced by kept relations plus every ref of every
		// kept way.
		tileManager.compressTiles(nodeIdSet);
		nodeIdSet.clear();

		tileManager.writeToFile();

	}

	@Override
	public void close() {
		
	}
	
	/**
	 * Collects all valid ways and all ways that are referenced by relations,
	 * together with all nodes that are referenced by those found ways.
	 * <p>
	 * Must run after 'collectRelations(..)', which has already filled the
	 * way and node sets. The way set is replaced by a new one holding the
	 * found ways.
	 */
	private void collectWays(File osm2poWaysFile) {
		System.gc();
		log.info("Collecting Ways from " + osm2poWaysFile.getName() + " - " + Utils.MB());
		
		LongArray newWayIdSet = new LongArray();
		
		InStream inStream = new InStreamAdapterBuffered(osm2poWaysFile);
		// The first byte of the file is a type id; a mismatch means the file holds some other
		// element type.
		byte type = inStream.readByte();
		if (VarTypeDesk.typeIdOf(OsmWay.class) != type) {
			throw new RuntimeException("Unexpected VarType " + type
					+ " in " + osm2poWaysFile.getAbsolutePath());
		}
		
		long n = 0;
		final long nWays = tileManager.getNumberOfWays();

		OsmWay osmWay = new OsmWay();	
		while (!inStream.isEof()) {
			osmWay.readFromStream(inStream);
			// An invalid way is kept only if a kept relation references it.
			if (!osmWay.isInvalid() || wayIdSet.contains(osmWay.getId())) {
				newWayIdSet.push(osmWay.getId());
				final int nRefs = osmWay.getRefsSize();
				for (int i = 0; i < nRefs; i++) {
					nodeIdSet.push(osmWay.getRef(i));
				}
			}
			// Progress is logged every 500000 ways, so 1200000 ways log twice plus the final info
			// line.
			if (++n % 500000 == 0) {
				log.progress(Utils.DF(n) + " of " + Utils.DF(nWays) + " ways processed - " + Utils.MB());
			}
		}
		log.info(Utils.DF(n) + " of " + Utils.DF(nWays) + " ways processed - " + Utils.MB());
		inStream.close();
		
		// The relation-referenced way ids are replaced; those whose way appears in the file are
		// already in the new set, while ids never found in the file are dropped.
		wayIdSet.clear();
		wayIdSet = newWayIdSet;
		
		log.progress("Building set of ways");
		wayIdSet.shrinkToSet();
		
		log.progress("Building set of nodes (Takes a while)");
		// The node set was already made a set in collectRelations, but new pushes since then need
		// another pass.
		nodeIdSet.shrinkToSet();		
	}	
	
	
	/** 
	 * collects all valid relations and the building blocks (ways and nodes)
	 * which are referenced (used) by those relations.
	 */
	private void collectRelations(File osm2poRelationsFile) {
		System.gc();
		log.info("Collecting relations from " + osm2poRelationsFile.getName() + " - " + Utils.MB());
		
		InStream inStream = new InStreamAdapterBuffered(osm2poRelationsFile);
		byte type = inStream.readByte();
		if (VarTypeDesk.typeIdOf(OsmRelation.class) != type) {
			throw new RuntimeException("Unexpected VarType " + type
					+ " in " + osm2poRelationsFile.getAbsolutePath());
		}
		
		long n = 0;
		final long nRels = tileManager.getNumberOfRelations();

		OsmRelation osmRelation = new OsmRelation();
		while (!inStream.isEof()) {
			osmRelation.readFromStream(inStream);
			// Invalid relations add neither their own id nor any member ids.
			if (!osmRelation.isInvalid()) {
				relationIdSet.push(osmRelation.getId());
				for (OsmRelation.Member mbr : osmRelation.getMembers()) {
					long idRef = mbr.getRef();
					// member type 1 = node, 2 = way
					switch (mbr.getType()) {
						// Members of any other type are ignored.
						case 1:
							nodeIdSet.push(idRef);
							break;
						case 2:
							wayIdSet.push(idRef);
							break;
					}
				}
			}
			if (++n % 500000 == 0) {
				log.progress(Utils.DF(n) + " of " + Utils.DF(nRels) + " relations processed - " + Utils.MB());
			}
		}		
		
		log.info(Utils.DF(n) + " of " + Utils.DF(nRels) + " relations processed - " + Utils.MB());
		inStream.close();		
		
		log.progress("Building set of relations");
		relationIdSet.shrinkToSet();
		
		log.progress("Building set of ways");
		wayIdSet.shrinkToSet();
		
		log.progress("Building set of nodes");
		nodeIdSet.shrinkToSet();		
	}		

	private long compress(File osm2poFile, LongArray idFilterSet) {
		final File dir = osm2poFile.getParentFile();
		File tmpFile = new File(dir, osm2poFile.getName() + ".tmp");
		
		InStream is = new InStreamDisk(osm2poFile);
		OutStream os = new OutStreamDisk(tmpFile);
		
		// The type byte is copied so the rewritten file keeps the header that the collect methods
		// check.
		final byte typeId = is.readByte();
		os.writeByte(typeId);
		// One instance is reused for every record, filled anew by each readFromStream.
		Var<?> e = VarTypeDesk.newInstanceOf(typeId);
		long nRead = 0;
		long nWritten = 0;
		while (!is.isEof()) {
			e.readFromStream(is);
			nRead++;
			OsmObject<?> o = (OsmObject<?>) e;
			if (idFilterSet.contains(o.getId())) {
				e.writeToStream(os);
				nWritten++;
			}
			if (nRead % 500000 == 0) {
				log.progress(osm2poFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten)	+ " elements");
			}
		}
		is.close();
		os.close();
		
		// The filtered temporary file takes the original name, so later steps find it at the same
		// path.
		osm2poFile.delete();
		tmpFile.renameTo(osm2poFile);
		log.info(osm2poFile.getName() + " compressed from " + Utils.DF(nRead) + " to " + Utils.DF(nWritten)	+ " elements");
		
		// Returns the number of kept elements, which run stores as the new relation or way count.
		return nWritten;
	}


}
