package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Edge of an overlay, optionally based on a real edge of the graph.
 */
public class OverlayEdge implements Var<OverlayEdge> {
	
	/**
	 * The index in the list of all overlay edges.
	 */
	private int idx;
	
	/**
	 * The reference of the edge, this OverlayEdge is based on.
	 */
	private int edgeIdx;
	
	/**
	 * The virtual source id.
	 */
	private int sourceId;
	
	/**
	 * The virtual target id.
	 */
	private int targetId;

	/**
	 * Length in km.
	 */
	private float km;
	
	/**
	 * Travel time in hours.
	 */
	private float h;
	
	/**
	 * Optional shape.
	 */
	private LatLons geometry;

	/**
	 * Sets the index in the list of all overlay edges.
	 */
	protected void setIdx(int idx) {
		this.idx = idx;
	}
	
	/**
	 * The index in the list of all overlay edges.
	 */
	public int getIdx() {
		return idx;
	}
	
	/**
	 * The reference of the edge, this OverlayEdge is based on.
	 */
	public int getEdgeIdx() {
		return edgeIdx;
	}
	
	/**
	 * The virtual source id.
	 */
	public int getSourceId() {
		return sourceId;
	}
	
	/**
	 * The virtual target id.
	 */
	public int getTargetId() {
		return targetId;
	}
	
	/**
	 * Length in km.
	 */
	public float getKm() {
		return km;
	}
	
	/**
	 * Travel time in hours.
	 */
	public float getH() {
		return h;
	}
	
	/**
	 * Optional shape.
	 */
	public LatLons getGeometry() {
		return geometry;
	}
	
	/**
	 * Empty instance, e.g. for reading from an InStream.
	 */
	public OverlayEdge() { }
	
	/**
	 * @param sourceId The virtual source id
	 * @param targetId The virtual target id
	 * @param km Length in km.
	 * @param h Travel time in hours.
	 * @param geometry Optional shape.
	 */
	public OverlayEdge(int sourceId, int targetId, float km, float h, LatLons geometry) {
		this(0, sourceId, targetId, km, h, geometry);
	}

	/**
	 * @param edgeIdx The reference of the edge, this OverlayEdge is based on.
	 */
	protected OverlayEdge(int edgeIdx) {
		this.edgeIdx = edgeIdx;
	}

	/**
	 * @param edgeIdx The reference of the edge, this OverlayEdge is based on.
	 * @param sourceId The virtual source id.
	 * @param targetId The virtual target id.
	 * @param km Length in km.
	 * @param h Travel time in hours.
	 * @param geometry Optional shape.
	 */
	protected OverlayEdge(int edgeIdx, int sourceId, int targetId, float km, float h, LatLons geometry) {
		super();

		this.idx = 0;
		this.edgeIdx = edgeIdx;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.km = km;
		this.h = h;
		this.geometry = geometry;
	}

	@Override
	public String toString() {
		return 
			"Idx:" + idx + 
			" EdgeIdx:" + edgeIdx + 
			" SourceId:" + sourceId + 
			" TargetId:" + targetId + 
			" km:" + Utils.DF(km) +
			" h:" + Utils.DF(h) 
		;
	}
	
	/**
	 * Creates a copy of this object. geometry is reversed.
	 * Returns null if the graph has no reverse edge for the referenced edge.
	 */
	public OverlayEdge copyReversed(Graph graph) {
		OverlayEdge s = new OverlayEdge();

		s.edgeIdx = edgeIdx;
		s.sourceId = targetId;
		s.targetId = sourceId;

		s.km = km;
		s.h = h;
		
		s.geometry = (null == geometry) ? null : geometry.copy().reverse();
		
		if (graph != null) {
			if (s.edgeIdx != 0) {
				s.edgeIdx = graph.findReverseEdge(this.edgeIdx);
				if (0 == s.edgeIdx) {
					return null;
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Reads this from InStream. 
	 */
	@Override
	public OverlayEdge readFromStream(InStream inStream) {
		
		idx = inStream.readInt();
		edgeIdx = inStream.readInt();
		
		sourceId = inStream.readInt();
		targetId = inStream.readInt();

		km = Float.intBitsToFloat(inStream.readInt());
		h  = Float.intBitsToFloat(inStream.readInt());
		
		LatLons lls = new LatLons().readFromStream(inStream); 
		if (0 == lls.getSize()) {
			lls = null;
		}
		
		geometry = lls;
		
		return this;
	}
	
	/**
	 * Write this into outStream.
	 */
	@Override
	public void writeToStream(OutStream outStream) {
		
		outStream.writeInt(idx);
		outStream.writeInt(edgeIdx);

		outStream.writeInt(sourceId);
		outStream.writeInt(targetId);
		
		outStream.writeInt(Float.floatToIntBits(km));
		outStream.writeInt(Float.floatToIntBits(h));
		
		LatLons lls = geometry;
		if (null == lls) {
			lls = new LatLons();
		}
		
		lls.writeToStream(outStream); 
	}
}
