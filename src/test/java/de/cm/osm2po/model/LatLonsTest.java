/*
 * Checks LatLons: chaining way segments into closed rings as the polygon builder loop does,
 * cropping a ring off a line, signed area, centroid and containment, and writing to and reading
 * from a stream.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.cm.osm2po.primitives.RandomAccessMemory;

public class LatLonsTest {

	private static LatLons line(double... latLons) {
		LatLons line = new LatLons();
		for (int i = 0; i < latLons.length; i += 2) {
			line.append(latLons[i], latLons[i + 1]);
		}
		return line;
	}

	/** The loop of OsmPolygonBuilder.ringify. */
	private static List<LatLons> ringify(LatLons... segs) {
		List<LatLons> rings = new ArrayList<LatLons>();
		LatLons line = new LatLons();
		for (int j = 0; j < segs.length; j++) {
			for (int i = j; i < segs.length; i++) {
				// concat joins a segment to the line, reversing it when the flag allows. The used
				// segment is swapped into slot j, so the search for the next slot starts past
				// every segment already used.
				if (line.concat(segs[i], true)) {
					LatLons tmp = segs[i];
					segs[i] = segs[j];
					segs[j] = tmp;
					int ringBeginIdx = line.findLastRing();
					// A ring that starts after index 0 is cut off, and the line continues from the
					// ring's first point. A ring from index 0 is the whole line, so a fresh line
					// begins; -1 means no ring has closed yet.
					if (ringBeginIdx > 0) {
						LatLons ring = line.crop(ringBeginIdx);
						rings.add(ring);
						line.append(ring.getCoord(0));
					} else if (ringBeginIdx == 0) {
						rings.add(line);
						line = new LatLons();
					}
					break;
				}
			}
		}
		return rings;
	}

	@Test
	public void waysChainToRingsAsOsmPolygonBuilderExpects() {
		// square split into 3 ways, out of order, two of them reversed
		List<LatLons> rings = ringify(line(0, 0, 0, 1), line(0, 0, 1, 0, 1, 1), line(1, 1, 0, 1));
		assertEquals(1, rings.size());
		assertEquals(line(0, 0, 0, 1, 1, 1, 1, 0, 0, 0), rings.get(0));

		// a tail leading into a ring: the ring is cropped, the tail keeps the ring's start
		LatLons tail = line(5, 5, 0, 0, 0, 1, 1, 1, 0, 0);
		assertEquals(1, tail.findLastRing());
		LatLons ring = tail.crop(1);
		assertEquals(line(0, 0, 0, 1, 1, 1, 0, 0), ring);
		assertEquals(line(5, 5), tail);

		assertEquals(-1, line(0, 0, 0, 1).findLastRing());
		assertFalse(line(0, 0, 0, 1).concat(line(3, 3, 4, 4), true));
		assertFalse(line(0, 0, 0, 1).concat(line(3, 3, 0, 1), false));
	}

	@Test
	public void areaIsSignedCounterClockwisePositive() {
		LatLons ccw = line(0, 0, 0, 2, 1, 2, 1, 0, 0, 0); // lat,lon: east, then north
		// With longitude as x and latitude as y, the points run counter-clockwise round a 2 by 1
		// rectangle, which gives +2; the reversed copy gives -2.
		assertEquals(2.0, ccw.area(), 1e-9);
		assertEquals(-2.0, ccw.copy().reverse().area(), 1e-9);
		assertEquals(2.0, line(0, 0, 0, 2, 1, 2, 1, 0).area(), 1e-9); // implicitly closed
		LatLon c = ccw.centroid();
		assertEquals(0.5, c.getLat(), 1e-7);
		assertEquals(1.0, c.getLon(), 1e-7);
		assertTrue(ccw.contains(0.5, 1.5));
		assertFalse(ccw.contains(1.5, 1.5));
	}

	@Test
	public void coordsAndStreamKeepTheSize() {
		LatLons ll = line(52.5, 13.4, -33.95, -70.65, 90, 180, -90, -180);
		assertEquals(ll.getSize(), ll.getCoords().length);
		assertEquals(-90.0, LatLon.latOf(ll.getCoord(3)), 0);
		assertEquals(-180.0, LatLon.lonOf(ll.getCoord(3)), 0);

		RandomAccessMemory ram = new RandomAccessMemory();
		ll.writeToStream(ram);
		new LatLons().writeToStream(ram);
		LatLons holder = line(1, 1);
		assertEquals(ll, holder.readFromStream(ram));
		// The holder starts with one point, and reading the empty record must leave no old
		// coordinates behind.
		assertEquals(0, holder.readFromStream(ram).getSize());
		assertEquals(0, holder.getCoords().length);
	}
}
