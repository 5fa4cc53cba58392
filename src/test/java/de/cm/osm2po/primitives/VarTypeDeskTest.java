/*
 * Round-trips values, an int array and a LongLongBag through VarTypeDesk by their type bytes. A
 * last test reads an empty map, set and boolean array from memory, checking their sizes and that
 * the map and set still accept entries.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarTypeDeskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes type byte + value, reads it back into an instance made from the type byte
	 * and writes that instance again: it must consume and reproduce exactly the same bytes.
	 */
	private void roundTrip(int typeId, Var<?> v) throws Exception {
		assertEquals((byte) typeId, VarTypeDesk.typeIdOf(v));
		File file = tmp.newFile();
		RandomAccessDisk ra = new RandomAccessDisk(file, false);
		ra.writeByte(VarTypeDesk.typeIdOf(v));
		v.writeToStream(ra);
		// len counts the type byte plus the value's own bytes.
		long len = ra.getWriteIndex();

		Var<?> w = VarTypeDesk.newInstanceOf(ra.readByte());
		assertEquals(v.getClass(), w.getClass());
		assertSame(w, w.readFromStream(ra));
		assertEquals(len, ra.getReadIndex());
		w.writeToStream(ra);
		ra.close();

		byte[] all = Files.readAllBytes(file.toPath());
		// Bytes 1..len-1 are the first encoding without its type byte, and len..end is the
		// rewritten one; the two must be equal.
		assertArrayEquals(Arrays.copyOfRange(all, 1, (int) len), Arrays.copyOfRange(all, (int) len, all.length));
	}

	@Test
	public void valuesRoundTripByTypeId() throws Exception {
		roundTrip(-126, new VarShort((short) -12345));
		roundTrip(-125, new VarInt(-123456789));
		roundTrip(-124, new VarLong(Long.MIN_VALUE + 7));
	}

	@Test
	public void arraysRoundTripByTypeId() throws Exception {
		roundTrip(-119, new VarIntArray(new int[] {Integer.MIN_VALUE, 0, 42}));
	}

	@Test
	public void bagRoundTripsByTypeId() throws Exception {
		LongLongBag bag = new LongLongBag();
		bag.add(3L << 62 | 5, 1);
		bag.add(1L << 62 | 5, -2);
		bag.add(-9, Long.MAX_VALUE);
		// 3L << 62 | 5 and -9 are negative keys and 1L << 62 | 5 is positive, so the sorted bag
		// being written mixes signs.
		bag.sort();
		roundTrip(-114, bag);
	}

	@Test
	public void emptyMapSetAndBitsReadBackAndGrow() {
		RandomAccess ra = new RandomAccessMemory();
		new IntIntHashMap(0).writeToStream(ra);
		new IntSet(0).writeToStream(ra);
		new VarBooleanArray(0).writeToStream(ra);
		// The empty map and set take 4 bytes each and the empty boolean array takes 8, 16 bytes in
		// all.
		assertEquals(4 + 4 + 8, ra.getWriteIndex());

		// Both instances read back start with no entries, so the following puts and adds must grow
		// them.
		IntIntHashMap map = (IntIntHashMap) VarTypeDesk.newInstanceOf((byte) -112).readFromStream(ra);
		map.put(7, 8);
		map.put(9, 10);
		assertEquals(8, map.get(7));
		assertEquals(10, map.get(9));
		IntSet set = (IntSet) VarTypeDesk.newInstanceOf((byte) -113).readFromStream(ra);
		set.add(7);
		set.add(9);
		assertTrue(set.contains(7));
		assertTrue(set.contains(9));
	}
}
