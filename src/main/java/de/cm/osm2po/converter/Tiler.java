/*
 * Turns parser callbacks into filtered element records: each node, way and relation is built in a
 * reused holder, classified by its tag resolver, and either written to a disk stream or tiled at
 * once. The parser must call open first, then for each element onX(id), its tags, refs or members,
 * and onXComplete, and finally the closeXProcessing calls and close. With the prefilter on, nodes
 * go to a temp file and the node ids referenced by written ways and relation node members are
 * collected, so close tiles only those nodes, or every node if the set had to be dropped for lack
 * of memory. With the prefilter off, nodes are tiled as they arrive, and ways and relations
 * rejected by their resolvers are still written, marked invalid.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Tiler implements OsmParserHandler {
	
	/**
	 * System property keys that close() fills with the largest ids seen, measured after the
	 * offsets are added.
	 */
	private static final String    SYSPROP_NODE_ID_MAX      = "osm2po.maxNodeId";
	private static final String    SYSPROP_WAY_ID_MAX       = "osm2po.maxWayId";
	private static final String    SYSPROP_REL_ID_MAX       = "osm2po.maxRelationId";
	
	/**
	 * Config keys parsed as longs (default 0) and added to every incoming id and reference of that
	 * kind, so a nodeIdOffset of 1000 turns node 5 and any way ref to node 5 into 1005.
	 */
	private static final String    PROP_NODE_ID_OFFSET      = "nodeIdOffset";
	private static final String    PROP_WAY_ID_OFFSET       = "wayIdOffset";
	private static final String    PROP_REL_ID_OFFSET       = "relationIdOffset";
	
	/**
	 * Ways and relations go to these fixed names in workDir and are left there by close, while
	 * nodes go to a temp file that close deletes.
	 */
	public static final String     RAW_WAYS_FILENAME        = "tw_raw.2po";
	public static final String     RAW_RELATIONS_FILENAME   = "tr_raw.2po";
	
	/**
	 * Number of shrink-and-retry rounds allowed after an OutOfMemoryError; the counter is never
	 * reset, so errors 1 to 3 over the whole run retry and the fourth fails outright.
	 */
	private static final int MAX_OME_ERRORS = 3;

	private File workDir;
	private Log log;
	
	// Collects references to nodes.
	private LongArray ndRefSet;
	private boolean preFilterDisabled;	
	private long nodeIdOffset;
	private long wayIdOffset;
	private long relationIdOffset;
	private int nAddNdRefErrors;
	
	private TileManager tileManager;
	
	/**
	 * Reused for every node, and again in tileNodesAsPostprocess to read nodes back from the temp
	 * file.
	 */
	private OsmNode nodeHolder = new OsmNode();
	private long nNodesRead;
	private long nNodesWritten;
	private NodeTagResolver nodeTagResolver;
	private File nodeRawFile;
	private OutStreamDisk nodeOutStream;
	
	private OsmWay wayHolder = new OsmWay();
	private WayTagResolver wayTagResolver;
	private long nWaysRead;
	private long nWaysWritten;
	private long nWaysInvalid;
	private long nOneWaysReverse;
	private long nOneWaysUnknown;
	private File wayRawFile;
	private OutStreamDisk wayOutStream;
	
	// Set when the first element of a kind arrives; close() finishes any processing still open.
	private boolean nodesProcessingOpen = false;
	private boolean waysProcessingOpen = false;
	private boolean relationsProcessingOpen = false;
	
	private OsmRelation relationHolder = new OsmRelation();
	private RelationTagResolver relationTagResolver;
	private long nRelationsRead;
	private long nRelationsWritten;
	private File relationRawFile;
	private OutStreamDisk relationOutStream;
	
	private long maxNodeId;
	private long maxWayId;
	private long maxRelationId;
	/**
	 * Top two bits of a long; with checkId62 any id using them, including every negative id, is
	 * rejected, so accepted ids fit in 62 bits.
	 */
	private static long IDBITMASK62 = 0xc000000000000000L;
	private boolean checkId62;
	
	/**
	 * Makes a second close(), or a close() without open(), only log a warning.
	 */
	private boolean isOpen = false;
	
	
	@Override
	public void open(Config config) {
		// Resolvers are created by reflection; any failure here, including a non-numeric offset in
		// Long.parseLong, is rethrown as RuntimeException.
		try {
			this.log = config.getLog();
			this.workDir = config.getWorkDir();
						
			this.nodeTagResolver = config.getNodeTagResolverClass().newInstance();
			this.nodeTagResolver.open(config);
			
			this.wayTagResolver = config.getWayTagResolverClass().newInstance();
			this.wayTagResolver.open(config);
			
			this.relationTagResolver = config.getRelationTagResolverClass().newInstance();
			this.relationTagResolver.open(config);
			
			this.nodeIdOffset = Long.parseLong(config.getProperty(PROP_NODE_ID_OFFSET, "0"));
			this.wayIdOffset = Long.parseLong(config.getProperty(PROP_WAY_ID_OFFSET, "0"));
			this.relationIdOffset = Long.parseLong(config.getProperty(PROP_REL_ID_OFFSET, "0"));
			
			this.tileManager = new TileManager(config);
			
			// Boolean.valueOf yields true only for the text "true" in any case; any other value
			// keeps the prefilter on.
			this.preFilterDisabled = Boolean.valueOf(config.getProperty("disablePreFilter", "false"));
			this.checkId62 = tileManager.isCheckId62();
			
			log.info("PreFilter:"+(!preFilterDisabled)
								+", Id62Check:"+checkId62);
			log.info(tileManager.getTileSizeInfoString());
			
			
			isOpen = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Does nothing when the set was never created or was dropped; the GC calls before and after
	 * make the logged memory figures comparable.
	 */
	private void shrinkNdRefSet() {
		if (null == ndRefSet) {
			return;
		}
		log.progress("Compressing NdRefSet (May take a while)");
		System.gc();		
		String mbBefore = Utils.MB();
		long nBefore = ndRefSet.getSize();
		ndRefSet.shrinkToSet();
		long nAfter = ndRefSet.getSize();
		System.gc();
		
		log.debug("NdRefSet compressed from " + Utils.DF(nBefore) + " (" + mbBefore + ") to " + Utils.DF(nAfter) + " (" + Utils.MB() + ")");
	}
	
	
	/**
	 * 
	 * Returns false, if there was not enough memory to add the ref, true otherwise.
	 */
	private boolean addNdRef(long ndRef) {
		// The OutOfMemoryError is caught, so a failed push reports false instead of ending the
		// run.
		try {
			ndRefSet.push(ndRef);
			return true;
		} catch (OutOfMemoryError ome) {
			return false;
		}
	}
	
	
	/**
	 * On a failed add, shrinks the set and tries once more; returns false at once when the error
	 * budget is used up.
	 */
	private boolean registerNdRefAndRetryOnOme(long ndRef) {
		if (addNdRef(ndRef)) return true;
		if (++nAddNdRefErrors > MAX_OME_ERRORS) return false;
		log.warn("Not enough memory! CleanUpRetry " + nAddNdRefErrors + " of " + MAX_OME_ERRORS);
		shrinkNdRefSet();
		return addNdRef(ndRef);
	}
	
	@Override
	public void onNode(long id, double latitude, double longitude) {
		
		// The offset is applied before the max tracking and the range check, so both see the
		// shifted id.
		id = id + nodeIdOffset;
		if (id > maxNodeId) {
			maxNodeId = id;
		}
		if (checkId62 && (id & IDBITMASK62) != 0) {
			throw new RuntimeException("OSM Node-ID out of range: " + id);
		}
		// The first node opens the temp file and writes a one-byte type header, which
		// tileNodesAsPostprocess skips when reading back.
		if (nNodesRead == 0) {
			nodesProcessingOpen = true;
			nodeRawFile = Utils.createTmpFile(this.workDir);
			nodeOutStream = new OutStreamDisk(nodeRawFile);
			nodeOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
		}
		nodeHolder.clear();
		nodeHolder.setId(id);
		nodeHolder.setLatLon(latitude, longitude);
		// Starts a new element in the resolver; the tags follow through onNodeTag and are
		// evaluated in onNodeComplete.
		nodeTagResolver.onTags(id);
		nodeTagResolver.onCoordinate(latitude, longitude);
	}

	@Override
	public void onWay(long id) {
		
		id += wayIdOffset;
		if (id > maxWayId) {
			maxWayId = id;
		}
		if (checkId62 && (id & IDBITMASK62) != 0) {
			throw new RuntimeException("OSM Way-ID out of range: " + id);
		}
		if (nWaysRead == 0) {
			waysProcessingOpen = true;
			wayRawFile = new File(workDir, RAW_WAYS_FILENAME);
			wayOutStream = new OutStreamDisk(wayRawFile);
			wayOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
			// The reference set exists only with the prefilter on and is created when the first
			// way arrives.
			if (!preFilterDisabled) ndRefSet = new LongArray();
		}
		
		wayHolder.clear();
		wayHolder.setId(id);
		wayTagResolver.onTags(id);
	}
	
	
	@Override
	public void onRelation(long id) {
		id += relationIdOffset;
		
		if (id > maxRelationId) {
			maxRelationId = id;
		}
		if (checkId62 && (id & IDBITMASK62) != 0) {
			throw new RuntimeException("OSM Relation-ID out of range: " + id);
		}
		if (nRelationsRead == 0) {
			relationsProcessingOpen = true;
			relationRawFile = new File(workDir, RAW_RELATIONS_FILENAME);
			relationOutStream = new OutStreamDisk(relationRawFile);
			relationOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));
		}
		
		relationHolder.clear();
		relationHolder.setId(id);
		relationTagResolver.onTags(id);
	}

	
	@Override
	public void onNodeComplete() {
		// Counted before validation, so the progress line every 500000 reads reports written out
		// of read.
		nNodesRead++;
		nodeTagResolver.onTagsComplete();
		if (nodeTagResolver.isValid()) {
			String nodeName = nodeTagResolver.getName();
			if (nodeName != null) {
				nodeHolder.setName(new VarString(nodeName));
			}
			nodeHolder.setClazz(nodeTagResolver.getClazz());
			nodeHolder.setFlags(nodeTagResolver.getFlags());
			nodeHolder.setCustom(nodeTagResolver.getCustom());
			nodeHolder.setLevelCrossing(nodeTagResolver.isLevelCrossing());
			nodeHolder.setBarrier(nodeTagResolver.isBarrier());
			// Without the prefilter the node is tiled at once; with it the node is only stored,
			// because ways and relations referencing it have not been seen yet.
			if (preFilterDisabled) {
				tileManager.tileNode(nodeHolder); 
			} else {
				nodeHolder.writeToStream(nodeOutStream);
			}
			nNodesWritten++;
		}
		if (nNodesRead % 500000 == 0) log.progress(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted");
	}
	
	
	@Override
	public void onWayComplete() {
		nWaysRead++;
		wayTagResolver.onTagsComplete();

		boolean isValid  = wayTagResolver.isValid();
		// A kept way with fewer than two refs is counted invalid and dropped; the early return
		// also skips the progress log for that read.
		if (isValid || preFilterDisabled) {
			if (wayHolder.getRefsSize() < 2) {
				nWaysInvalid++;
				return;
			}
			// Marks invalid only the ways kept because the prefilter is off.
			wayHolder.setInvalid(!isValid);
			wayHolder.setName(new VarString(wayTagResolver.getName()));
			wayHolder.setCustom(wayTagResolver.getCustom());
			wayHolder.setClazz(wayTagResolver.getClazz());
			wayHolder.setFlags(wayTagResolver.getFlags());
			wayHolder.setKmh(wayTagResolver.getSpeedInKmh());
			wayHolder.setLevelCrossing(wayTagResolver.isLevelCrossing());
			wayHolder.setRoundabout(wayTagResolver.isRoundabout());
			wayHolder.setPolygon(wayTagResolver.isPolygon());
			
			// A reversed one-way has its refs turned round so the stored order matches the driving
			// direction; an unknown one-way keeps its order but gets speed 1.
			int oneWay = wayTagResolver.getOneWayType();
			wayHolder.setOneWay(WayTagResolver.ONEWAY_NO != oneWay);
			if (WayTagResolver.ONEWAY_YES_REVERSED == oneWay) {
				nOneWaysReverse++;
				wayHolder.reverse();
			}
			if (WayTagResolver.ONEWAY_YES_UNKNOWN == oneWay) {
				nOneWaysUnknown++;
				wayHolder.setKmh(1);
			}
			wayHolder.writeToStream(wayOutStream);
			nWaysWritten++;
			// If a ref cannot be stored even after retries, the whole set is discarded rather than
			// kept partial, so postprocessing tiles all nodes instead of losing referenced ones.
			if (ndRefSet != null) {
				int refsSize = wayHolder.getRefsSize();
				for (int i = 0; i < refsSize; i++) {
					long ndRef = wayHolder.getRef(i);
					if (!registerNdRefAndRetryOnOme(ndRef)) {
						log.warn("No memory for Way-NodeRefs. " + Utils.DF(ndRefSet.getSize()) + " cached - " + Utils.MB());
						ndRefSet.clear();
						ndRefSet = null;
						break;
					}
				}
			}
		}
		
		if (nWaysRead % 100000 == 0) log.progress(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
	}
	
	
	
	@Override
	public void onRelationComplete() {
		nRelationsRead++;
		relationTagResolver.onTagsComplete();
		
		boolean isValid  = relationTagResolver.isValid();
		if (isValid || preFilterDisabled) {
			byte clazz = relationTagResolver.getClazz();
			int flags = relationTagResolver.getFlags();
			String relationName = relationTagResolver.getName();
			
			// validate restriction relations
			if (!preFilterDisabled && (RelationTagResolver.CLAZZ_RESTRICTION == (~0x0F & clazz)) && !validateRestrictionMembers()) {
				//in case of an invalid relation -> do not write this relation
				return;
			}
			
			relationHolder.setInvalid(!isValid);
			relationHolder.setClazz(clazz);
			relationHolder.setFlags(flags);
			if (relationName != null) relationHolder.setName(new VarString(relationName)); 
			
			//finally write the relation
			relationHolder.writeToStream(relationOutStream);
			nRelationsWritten++;
			
			if (ndRefSet != null) {
				for (OsmRelation.Member member : relationHolder.getMembers()) {
					// Type 1 marks node members, the same code validateRestrictionMembers uses.
					if (1 == member.getType()) { // Node
						long ndRef = member.getRef();
						if (!registerNdRefAndRetryOnOme(ndRef)) {
							log.warn("No memory for Relation-NodeRefs. " + Utils.DF(ndRefSet.getSize()) + " cached - " + Utils.MB());
							ndRefSet.clear();
							ndRefSet = null;
							break;
						}
					}
				}
			}
		}
		
		if (nRelationsRead % 100000 == 0) log.progress(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted");
	}	

	@Override
	public void onNodeTag(final String key, final String value) {
		nodeTagResolver.onTag(key, value);
	}
	
	@Override
	public void onNodeObj(final String key, final Object value) {
		nodeTagResolver.onObj(key, value);
	}
	
	@Override
	public void onWayTag(final String key, final String value) {
		wayTagResolver.onTag(key, value);
	}
	
	@Override
	public void onWayObj(final String key, final Object value) {
		wayTagResolver.onObj(key, value);
	}
	
	@Override
	public void onRelationTag(String key, String value) {
		relationTagResolver.onTag(key, value);
	}
	
	@Override
	public void onNodeAction(String action) {
		// Do nothing
	}
	
	
	/**
	 * An IllegalArgumentException from addRef is only logged, and that ref is left out of the way.
	 */
	@Override
	public void onWayNdRef(long ndRefId) {
		try {
			ndRefId = ndRefId + nodeIdOffset;
			wayHolder.addRef(ndRefId);
		} catch (IllegalArgumentException e) {
			log.bugfix(e.getMessage());			
		}
	}

	@Override
	public void onRelationMember(String type, long ref, String role) {
		//add offset
		if (nodeIdOffset != 0 && "node".equals(type)) {
			ref += nodeIdOffset;
		} else if (wayIdOffset != 0 && "way".equals(type)) {
			ref += wayIdOffset;
		} else if (relationIdOffset != 0 && "relation".equals(type)) {
			ref += relationIdOffset;
		}
		relationHolder.addMember(type, ref, role);		
	}

	
	/**
	 * With the prefilter on, node tiling is closed later in tileNodesAsPostprocess instead.
	 */
	@Override
	public void closeNodeProcessing() {
		this.nodesProcessingOpen = false;
		nodeTagResolver.close();
		if (null != nodeOutStream) nodeOutStream.close();
		if (preFilterDisabled) tileManager.closeNodeTiling();
		log.info(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted - " + Utils.MB());
	}

	
	@Override
	public void closeWayProcessing() {
		this.waysProcessingOpen = false;
		wayTagResolver.close();
		if (null != wayOutStream) wayOutStream.close();
		this.tileManager.setNumberOfWays(nWaysWritten);
		log.info(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
	}

	@Override
	public void closeRelationProcessing() {
		this.relationsProcessingOpen = false;
		relationTagResolver.close();
		if (null != relationOutStream) {
			relationOutStream.close();
		}
		this.tileManager.setNumberOfRelations(nRelationsWritten);
		log.info(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted - " + Utils.MB());
	}
	
	
	/**
	 * Example: members with role 1 type 2, role 2 type 1 and role 3 type 2 give 1|16|4|8|2|16 = 31
	 * and pass; with no role 3 member the result is 29 and the relation is rejected. Repeated
	 * roles and members with other roles do not change the result.
	 */
	private boolean validateRestrictionMembers() {
		/*
		 * Bits 0-2 mark the three restriction roles (1, 3, 2),
		 * bits 3-4 mark member types node (1) and way (2).
		 * All five bits must be set for a valid relation.
		 */
		
		
		int expectedFlags = 31; //000000000000000000011111
		int currentFlags = 0; // flag -> 1 set
		
		// check role
		for (OsmRelation.Member member : relationHolder.getMembers()) {
			switch (member.getRole()) {
			case 1: 
				currentFlags = currentFlags | 1;
				break;
			case 2: 
				currentFlags = currentFlags | 4;
				break;
			case 3: 
				currentFlags = currentFlags | 2;
				break;
			default: break;
			}
			
			// check type
			switch (member.getType()) {
			case 1: 
				currentFlags = currentFlags | 8;
				break;
			case 2: 
				currentFlags = currentFlags | 16;
				break;
			}	
		}
		return currentFlags == expectedFlags;
	}
	
	
	
	
	/**
	 * Runs after the node stream is closed, re-reading each stored node and tiling it if its id is
	 * in the set, or unconditionally when no set exists.
	 */
	private void tileNodesAsPostprocess() {
		if (ndRefSet != null) {
			log.info("Building set of referenced NodeIds");
			shrinkNdRefSet();
			log.info("Postprocessing " + Utils.DF(ndRefSet.getSize()) + " referenced nodes");			
		} else {
			log.info("Postprocessing nodes (without NdRefSet)");
		}
		InStream inStream = new InStreamDisk(nodeRawFile);
		inStream.readByte(); // Skip VarTypeId
		long n = 0;
		while (!inStream.isEof()) {
			nodeHolder.readFromStream(inStream);
			if (null != ndRefSet) {
				// Skipped nodes are not counted, so n reports tiled nodes only.
				if (!ndRefSet.contains(nodeHolder.getId())) continue;
			}
			tileManager.tileNode(nodeHolder);
			n++;
			if (n % 100000 == 0) log.progress(Utils.DF(n) + " nodes tiled.");
		}
		inStream.close();
		log.info(Utils.DF(n) + " nodes tiled.");
		// The set is emptied before node tiling is closed, once it is no longer needed.
		if (null != ndRefSet) {
			ndRefSet.clear();
		}
		tileManager.closeNodeTiling();
		
	}
	
	
	/**
	 * Order matters: ids are published, missing kinds are synthesized, open streams are closed,
	 * then nodes are postprocessed and tiles written.
	 */
	@Override
	public void close() {
		if (!isOpen) {
			if (log != null) log.warn(this.getClass().getSimpleName() + " already closed or not yet opened");
			return;
		}
		
		//fill the system propertys with the highest parsed values
		System.setProperty(SYSPROP_NODE_ID_MAX, maxNodeId+"");
		System.setProperty(SYSPROP_WAY_ID_MAX, maxWayId+"");
		System.setProperty(SYSPROP_REL_ID_MAX, maxRelationId+"");
		
		// A synthetic element with id 0 (plus offset) is started but never completed, so nothing
		// is written, yet the stream or file of that kind exists for the steps below; the ids
		// published above do not include these calls.
		if (nNodesRead == 0) { // Osm-Source does not contain Nodes
			log.error("OSM-Source does not contain Nodes");
			onNode(0, 0, 0);
		}
		if (nWaysRead == 0) {
			log.warn("OSM-Source does not contain Ways");
			onWay(0);
		}
		if (nRelationsRead == 0) {
			log.note("OSM-Source does not contain Relations");
			onRelation(0);
		}
		// Closes every kind still open, including those just synthesized or not closed by the
		// parser.
		if (this.nodesProcessingOpen) closeNodeProcessing();
		if (this.waysProcessingOpen) closeWayProcessing();
		if (this.relationsProcessingOpen) closeRelationProcessing();
		// Postprocessing needs the node temp file complete, so it follows the close calls above.
		if (!preFilterDisabled) tileNodesAsPostprocess();
		tileManager.writeToFile();
		// Only the node temp file is removed; the raw way and relation files stay in workDir.
		nodeRawFile.delete();
		isOpen = false;
	}
}
