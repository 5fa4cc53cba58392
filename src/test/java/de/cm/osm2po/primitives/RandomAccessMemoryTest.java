/*
 * Runs the sample through RandomAccessMemory, which reads and writes one store at separate
 * indices, and through RandomAccessArray. The tests cover a block boundary, overwriting in place,
 * and where EOF lies.
 */
package de.cm.osm2po.primitives;

import static de.cm.osm2po.primitives.OutStreamDiskTest.SAMPLE_LEN;
import static de.cm.osm2po.primitives.OutStreamDiskTest.checkSample;
import static de.cm.osm2po.primitives.OutStreamDiskTest.pattern;
import static de.cm.osm2po.primitives.OutStreamDiskTest.writeSample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RandomAccessMemoryTest {

	@Test
	public void readsBackAcrossBlocksInDataOutputOrder() {
		// pad = 1048571, so the byte and short take 1048571..1048573 and the int takes
		// 1048574..1048577, crossing 1 << 20.
		int pad = (1 << 20) - 5; // the sample's int straddles the first block
		RandomAccess ram = new RandomAccessMemory();
		ram.writeBytes(pattern(pad), pad);
		writeSample(ram);
		assertEquals(pad + SAMPLE_LEN, ram.getWriteIndex());
		ram.setReadIndex(pad);
		checkSample(ram, pad);
		assertTrue(ram.isEof());

		ram.setReadIndex(pad);
		byte[] bytes = new byte[(int) SAMPLE_LEN + 10];
		// The buffer is 10 bytes too long, so readBytes returns only the SAMPLE_LEN bytes that
		// remain.
		assertEquals(SAMPLE_LEN, ram.readBytes(bytes));
		checkSample(new InStreamAdapter(new ByteArrayInputStream(bytes)), 0);
	}

	@Test
	public void overwritesInPlaceAndEofIsHighestByteWritten() {
		RandomAccess ram = new RandomAccessMemory();
		ram.writeInt(1);
		ram.writeInt(2);
		ram.writeInt(3);
		long old = ram.getWriteIndex();
		// Moves the write index back to overwrite the second int, then returns to 12 to append one
		// byte, for 13 bytes in all.
		ram.setWriteIndex(4);
		ram.writeInt(-7);
		ram.setWriteIndex(old);
		ram.writeByte((byte) 4);
		assertEquals(1, ram.readInt());
		assertEquals(-7, ram.readInt());
		assertEquals(3, ram.readInt());
		// EOF does not follow the write index: it stays at 13, past the highest byte written, so
		// one byte remains to read.
		ram.setWriteIndex(0);
		assertFalse(ram.isEof());
		byte[] rest = new byte[3];
		assertEquals(1, ram.readBytes(rest));
		assertArrayEquals(new byte[] {4, 0, 0}, rest);
		assertTrue(ram.isEof());
		ram.clear();
		ram.setReadIndex(0);
		assertTrue(ram.isEof());
	}

	@Test
	public void randomAccessArrayBytesReadBackFromIndexZero() {
		RandomAccessArray raa = new RandomAccessArray();
		writeSample(raa);
		byte[] bytes = raa.toBytes();
		assertEquals(SAMPLE_LEN, bytes.length);
		raa = new RandomAccessArray();
		raa.writeBytes(bytes, bytes.length);
		checkSample(raa, 0);
		assertTrue(raa.isEof());
	}

}
