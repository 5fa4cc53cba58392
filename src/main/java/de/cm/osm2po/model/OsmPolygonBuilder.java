/*
 * Groups way geometries by the boundary or polygon relations they belong to, then turns each
 * relation's parts into a multipolygon. Each way is fed to collectMemberships first, which files
 * its node coordinates as an outer or inner part in a Polygonizer keyed by relation id. Iterating
 * the builder then calls polygonize on each Polygonizer, which chains the parts into rings,
 * orients them and attaches inner rings to outer ones. Polygonizing clears the stored parts.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OsmPolygonBuilder implements Iterable<OsmPolygon> {
	private Log log;
	/**
	 * Relation id to its collector; filled by collectMemberships and read by the iterator.
	 */
	private Map<Long, Polygonizer> polygonizerMap;
	/**
	 * Cursor shared by every iterator this builder returns; hasNext creates it lazily and resets
	 * it to null when exhausted, so a later pass starts over.
	 */
	private Iterator<Polygonizer> iterator;
	
	public OsmPolygonBuilder(Log log) {
		this.log = null == log ? Log.empty() : log;
		polygonizerMap = new HashMap<Long, Polygonizer>(1024);
	}

	public void collectMemberships(Way way) {
		if (null == way.getMemberships()) {
			return;
		}
		
		for (Membership membership : way.getMemberships()) {
			byte clazz = membership.getClazz();
			if (RelationTagResolver.CLAZZ_BOUNDARY == (RelationTagResolver.CLAZZ_MASK & clazz)) {
				// Is polygon
			} else if (RelationTagResolver.CLAZZ_POLYGON == (RelationTagResolver.CLAZZ_MASK & clazz)) {
				// Is open polygon
			} else {
				continue;
			}
			
			boolean isOuter;
			// Roles 0 and 6 are taken as outer and 7 as inner; any other role drops this
			// membership.
			switch (membership.getRole()) {
			case 0:
			case 6:
				isOuter = true;
				break;
			case 7:
				isOuter = false;
				break;
			default:
				continue;
			}
			
			long id = membership.getId();			
			Polygonizer polygonizer = polygonizerMap.get(id);			
			if (null == polygonizer) {
				int flags = membership.getFlags();
				VarString name = membership.getName();
				// The first membership seen for a relation fixes its clazz, flags and name; later
				// ways only add parts.
				polygonizer = new Polygonizer(id, clazz, flags, name);
				polygonizerMap.put(membership.getId(), polygonizer);
			}								
			polygonizer.addPart(new LatLons().setCoords(way.getNodes()), isOuter);
		}
	}

	private final class Polygonizer {
		private long id;
		private byte clazz;		
		private int flags;
		private VarString name;		
		private LatLons[] outerWays;
		private int nOuterWays;
		private LatLons[] innerWays;
		private int nInnerWays;
		
		private Polygonizer(long id, byte clazz, int flags, VarString name) {
			this.id = id;
			this.clazz = clazz;
			this.flags = flags;
			this.name = name;
			outerWays = null;
			nOuterWays = 0;
			innerWays = null;
			nInnerWays = 0;
		}
		
		private final void addPart(LatLons part, boolean isOuter) {
			if (null == part) {
				return;
			}
			
			if (isOuter) {
				// Outer
				if (null == outerWays) {
					outerWays = new LatLons[8];
				}
				// Capacity doubles when full, so the ninth part grows the array from 8 to 16
				// slots.
				if (nOuterWays == outerWays.length) {
					outerWays = Arrays.copyOf(outerWays, nOuterWays << 1);
				}
				outerWays[nOuterWays++] = part;				
			}
			else {
				// Inner
				if (null == innerWays) {
					innerWays = new LatLons[8];
				}
				if (nInnerWays == innerWays.length) {
					innerWays = Arrays.copyOf(innerWays, nInnerWays << 1);
				}
				innerWays[nInnerWays++] = part;
			}
		}
		
		private OsmPolygon polygonize() {
			List<LatLons[]> polygonList = new ArrayList<LatLons[]>();
			
			List<LatLons> outerRingList = ringify(outerWays, nOuterWays);
			List<LatLons> innerRingList = ringify(innerWays, nInnerWays);

			for (LatLons outerRing : outerRingList) {
				// Rings with negative area are reversed so that every outer ring, and at 129 every
				// inner ring, ends up with non-negative area.
				if (outerRing.area() < 0d) {
					outerRing.reverse();
				}
				LatLons[] rings = { outerRing };

				if (!innerRingList.isEmpty()) {						
					Bounding bounding = new Bounding(outerRing);
					// Check all inner rings for inclusion
					for (LatLons innerRing : innerRingList) {
						if (innerRing.area() < 0d) {
							innerRing.reverse();
						}								
						// Containment is judged only by the outer ring's Bounding, so one inner
						// ring is added to each outer ring whose bounding accepts it.
						if (bounding.contains(innerRing)) {
							// We've found an inner ring for this outer one
							int size = rings.length;
							rings = Arrays.copyOf(rings, size + 1);
							rings[size] = innerRing;
						}										
					}
				}
				polygonList.add(rings);
			}

			// Parts are released after use, so polygonizing again yields a polygon with no rings.
			outerWays = null;
			nOuterWays = 0;
			innerWays = null;
			nInnerWays = 0;

			int n = 0;
			LatLons[][] osmMultiPoly = new LatLons[polygonList.size()][];
			for (LatLons[] poly : polygonList) {
				osmMultiPoly[n++] = poly;
			}						

			return new OsmPolygon(id, clazz, flags, name, osmMultiPoly);
		}

		/**
		 * For each slot j, the first later segment that concat accepts is swapped into slot j,
		 * keeping joined segments at the front. A positive findLastRing index means a ring closed
		 * inside the line: it is cropped off and the line restarts at that ring's first
		 * coordinate. Zero means the whole line closed. A negative index keeps it growing.
		 */
		private List<LatLons> ringify(LatLons[] segs, int n) {
			List<LatLons> returnList = new ArrayList<LatLons>();
			LatLons line = new LatLons();
			int i,j;
			int nChained = 0;
			for (j = 0; j < n; j++) {
				for (i = j; i < n; i++) {
					if (line.concat(segs[i], true)) {
						nChained++;
						LatLons tmp = segs[i];
						segs[i] = segs[j];
						segs[j] = tmp;
						int ringBeginIdx = line.findLastRing();
						if (ringBeginIdx > 0) {
							LatLons ring = line.crop(ringBeginIdx);
							returnList.add(ring);
							line.append(ring.getCoord(0));
						}
						else {
							if (ringBeginIdx == 0) {
								// We've a closed ring
								returnList.add(line);
								line = new LatLons();
							}
							else {
								// Keep on growing..
							}
						}
						break;
					}					
				}				
			}
			
			// Segments never joined count as missing, e.g. 5 parts with 4 chained logs 1 missing.
			int nMissing = n - nChained;
			if (nMissing > 0) {
				if (log.isEnabled(1)) {
					log.data("Relation " + id + " (" + clazz + " " + name + ") " + nMissing + " ways missing");
				}
			}
			
			return returnList;
		}

		
	}
	
	@Override
	public Iterator<OsmPolygon> iterator() {
		// Polygons are built lazily, one relation per next call; removal is unsupported.
		return new Iterator<OsmPolygon>() {
			@Override
			public boolean hasNext() {
				if (null == iterator) {
					iterator = polygonizerMap.values().iterator();
				}
				if (!iterator.hasNext()) {
					iterator = null;
					return false;
				}
				return true;
			}

			@Override
			public OsmPolygon next() {
				Polygonizer polygonizer = iterator.next();
				return polygonizer.polygonize();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Iterator.remove() not supported");
			}
		};
	}	
}
