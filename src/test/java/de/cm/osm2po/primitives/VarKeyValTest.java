/*
 * Writes VarKeyVal pairs to disk and reads them back into given key and value instances. It also
 * checks that copy is deep and that ordering follows the signed key.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarKeyValTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsKeyThenValIntoGivenInstancesWithFreshArrays() throws Exception {
		RandomAccessDisk ra = new RandomAccessDisk(tmp.newFile(), false);
		new VarKeyVal<VarInt, VarIntArray>(new VarInt(-5), new VarIntArray(new int[] {7, 8})).writeToStream(ra);
		new VarKeyVal<VarInt, VarIntArray>(new VarInt(3), new VarIntArray(new int[] {9})).writeToStream(ra);

		VarInt key = new VarInt();
		VarIntArray val = new VarIntArray();
		VarKeyVal<VarInt, VarIntArray> kv = new VarKeyVal<VarInt, VarIntArray>(key, val);
		// readFromStream fills first the key, then the value, into the instances kv was made with,
		// and returns kv itself.
		assertSame(kv, kv.readFromStream(ra));
		assertEquals(-5, key.getInt());
		int[] first = val.getInts();

		// The second read must give val a new array, not refill the one that first still refers
		// to.
		kv.readFromStream(ra);
		assertEquals(3, key.getInt());
		assertArrayEquals(new int[] {9}, val.getInts());
		assertArrayEquals(new int[] {7, 8}, first); // kept by Dictionary across reads
		assertTrue(ra.isEof());
		ra.close();
	}

	@Test
	public void copyIsDeepAndOrderIsBySignedKey() {
		VarKeyVal<VarInt, VarInt> a = new VarKeyVal<VarInt, VarInt>(new VarInt(-1), new VarInt(10));
		VarKeyVal<VarInt, VarInt> b = a.copy();
		assertNotSame(a.getKey(), b.getKey());
		assertNotSame(a.getVal(), b.getVal());
		assertEquals(a.getKey(), b.getKey());
		assertEquals(a.getKey().hashCode(), b.getKey().hashCode());
		assertEquals(0, a.compareTo(b));

		// Clearing the copy must leave a's key -1 and value 10 untouched, and a must still sort
		// below the cleared b.
		b.clear();
		assertEquals(-1, a.getKey().getInt());
		assertEquals(10, a.getVal().getInt());
		assertTrue(a.compareTo(b) < 0);
		// Integer.MAX_VALUE sorting above -1 shows keys compare signed; an unsigned order would
		// put -1 highest.
		assertTrue(new VarKeyVal<VarInt, VarInt>(new VarInt(Integer.MAX_VALUE), new VarInt(0)).compareTo(a) > 0);
	}
}
