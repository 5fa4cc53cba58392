/*
 * Nodes of a circular doubly linked ring, each standing for one hull vertex and the segment from
 * it to the next node. The priority is set by the caller, and compareTo orders it in reverse, so a
 * java.util.PriorityQueue hands out the largest first.
 */
package de.cm.osm2po.hull;

import de.cm.osm2po.model.LatLons;

import java.util.Iterator;

public class HullSegment implements Iterable<HullSegment>, Comparable<HullSegment> {

	private HullSegment prev;
	private HullSegment next;
	private int vertexId;
	private float priority;
	
	/**
	 * Leaves prev and next null; only insertNext uses it, and it links both at once.
	 */
	private HullSegment() {}
	
	public HullSegment(int vertexId) {
		this.vertexId = vertexId;
		this.next = this; //rings next and prev are always set
		this.prev = this;
	}

	public HullSegment getPrev() {
		return prev;
	}
	
	public HullSegment getNext() {
		return next;
	}
	
	public int getVertexId() {
		return vertexId;
	}
	
	public float getPriority() {
		return priority;
	}
	
	public void setPriority(float priority) {
		this.priority = priority;
	}
	
	/**
	 * Splices a new node between this one and its old next and returns it; its priority stays 0
	 * until it is set.
	 */
	public HullSegment insertNext(int vertexId) {
		HullSegment that = new HullSegment();
		that.vertexId = vertexId;
		that.next = this.next;
		that.prev = this;
		this.next.prev = that;
		this.next = that;
		return that;
	}

	public LatLons toLine(float[] lats, float[] lons) {
		LatLons geometry = new LatLons();
		geometry.append(lats[this.vertexId], lons[this.vertexId]);
		geometry.append(lats[next.vertexId], lons[next.vertexId]);
		return geometry;
	}
	
	public String toRingString() {
		String s = null;
		HullSegment hs = this;
		do {
			s = null == s ? "" : s + "\n"; 
			s += hs;
			hs = hs.next;
		} while (hs != this);
		return s;
	}
	
	@Override
	public String toString() {
		return "#" + this.vertexId + " $" + this.priority;
	}

	@Override
	public Iterator<HullSegment> iterator() {
		// Visits each node once, starting at the receiver and following next. hasNext starts true,
		// so a ring with a single node yields that node once.
		return new Iterator<HullSegment>() {
			private boolean hasNext = true; 

			HullSegment hs = HullSegment.this;

			@Override
			public boolean hasNext() {
				return hasNext;
			}
			
			@Override
			public HullSegment next() {
				HullSegment hsRet = hs;
				hs = hs.next;
				hasNext = hs != HullSegment.this;
				return hsRet;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public int compareTo(HullSegment that) {
		if (this.priority < that.priority) {return 1;}
		if (this.priority > that.priority) {return -1;}
		return 0;
	}
	
}
