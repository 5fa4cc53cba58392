/*
 * Writes a sample of byte, short, int, long, a large byte array, long and int through an
 * out-stream, then reads it back through each in-stream, checking the values and the read index.
 * Further tests cover empty files, appending through an adapter, skipping within and past a
 * buffer, RandomAccessDisk's separate read and write positions, and an IOException during a
 * buffered load. RandomAccessMemoryTest reuses pattern, writeSample, checkSample and SAMPLE_LEN.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the out-streams write, every in-stream reads back the same (big-endian, DataOutput bytes).
 */
public class OutStreamDiskTest {

	// the long after the array straddles a multiple of 32K
	static final int ARR = 131072 - 15 - 3;
	/**
	 * The sample is 15 bytes before the array and 12 after it. With ARR = 131054 and the first
	 * test's leading byte, the array ends at 1 + 15 + 131054 = 131070, so the long spans
	 * 131070..131077, across 131072.
	 */
	static final long SAMPLE_LEN = 15 + ARR + 12;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] pattern(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Truncating i * 31 to a byte gives a varying pattern, so bytes read from a shifted
			// offset fail to match.
			b[i] = (byte) (i * 31);
		}
		return b;
	}

	static void writeSample(OutStream os) {
		os.writeByte((byte) -2);
		os.writeShort((short) -300);
		os.writeInt(0x89ABCDEF);
		os.writeLong(0x0123456789ABCDEFL);
		// The source array holds ARR + 5 bytes but only ARR are written, which checks that the
		// length argument bounds the write.
		os.writeBytes(pattern(ARR + 5), ARR);
		os.writeLong(-5L);
		os.writeInt(42);
	}

	/** Reads the sample that starts at <code>offset</code> of the stream. */
	static void checkSample(InStream is, long offset) {
		assertFalse(is.isEof());
		assertEquals(-2, is.readByte());
		assertEquals(-300, is.readShort());
		assertEquals(0x89ABCDEF, is.readInt());
		assertEquals(0x0123456789ABCDEFL, is.readLong());
		byte[] arr = new byte[ARR];
		assertEquals(ARR, is.readBytes(arr));
		assertArrayEquals(pattern(ARR), arr);
		assertEquals(-5L, is.readLong());
		assertEquals(42, is.readInt());
		assertEquals(offset + SAMPLE_LEN, is.getReadIndex());
	}

	@Test
	public void allInStreamsReadWhatOutStreamDiskWrote() throws Exception {
		File tail = tmp.newFile();
		Files.write(tail.toPath(), new byte[] {9, 9, 1, 2, 3});
		File file = tmp.newFile();
		OutStreamDisk os = new OutStreamDisk(file);
		os.writeByte((byte) 1);
		assertEquals(1, os.getWriteIndex()); // still buffered
		assertEquals(0, file.length());
		writeSample(os);
		// Appends the tail file from its offset 2, i.e. only the bytes 1, 2, 3.
		os.concatFile(tail, 2);
		assertEquals(1 + SAMPLE_LEN + 3, os.getWriteIndex());
		os.close();
		// A second close must not throw.
		os.close();
		assertEquals(1 + SAMPLE_LEN + 3, file.length());
		InStream[] ins = {new InStreamDisk(file), new InStreamAdapter(new FileInputStream(file)),
				new InStreamAdapterBuffered(file), new RandomAccessDisk(file, true)};
		for (InStream is : ins) {
			assertEquals(1, is.readByte());
			checkSample(is, 1);
			byte[] rest = new byte[5];
			// Only 3 bytes are left, so readBytes returns 3 and leaves the last two slots of rest
			// at 0.
			assertEquals(3, is.readBytes(rest));
			assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, rest);
			assertTrue(is.isEof());
			is.close();
			is.close();
		}
	}

	@Test
	public void emptyFileIsEofAndAdapterCountsFromZero() throws Exception {
		File file = tmp.newFile();
		InStream is = new InStreamDisk(file);
		assertTrue(is.isEof());
		assertEquals(0, is.readBytes(new byte[8]));
		is.close();
		is = new InStreamAdapter(new FileInputStream(file));
		assertTrue(is.isEof());
		is.close();

		Files.write(file.toPath(), pattern(40000));
		// The adapter wraps an appending FileOutputStream, yet its write index starts at 0, not at
		// the 40000 bytes already in the file.
		OutStream os = new OutStreamAdapterBuffered(new FileOutputStream(file, true));
		writeSample(os);
		assertEquals(SAMPLE_LEN, os.getWriteIndex());
		os.close();
		os.close();
		is = new InStreamDisk(file);
		// 1 + 10 + 39989 = 40000 bytes, exactly the prefilled pattern, so the sample follows at
		// offset 40000.
		is.readByte();
		is.skip(10); // in the buffer
		is.skip(39989); // past the buffer
		checkSample(is, 40000);
		assertTrue(is.isEof());
		is.close();
	}

	@Test
	public void randomAccessDiskKeepsReadAndWritePositionsApart() throws Exception {
		File tail = tmp.newFile();
		Files.write(tail.toPath(), new byte[] {9, 9, 1, 2, 3});
		File file = tmp.newFile();
		RandomAccessDisk ra = new RandomAccessDisk(file, false);
		ra.writeInt(1);
		ra.writeInt(2);
		assertEquals(1, ra.readInt());
		ra.writeInt(3);
		assertEquals(2, ra.readInt());
		ra.concatFile(tail, 2);
		// Three ints make 12 bytes and the tail adds 3, giving 15, while two reads have moved the
		// read index only to 8.
		assertEquals(15, ra.getWriteIndex());
		assertEquals(3, ra.readInt());
		assertEquals(1, ra.readByte());
		ra.close();
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 1, 2, 3}, Files.readAllBytes(file.toPath()));
	}

	@Test(timeout = 10000)
	public void bufferedInStreamPassesOnAFailedLoad() throws Exception {
		// Returns 1, 2, 3, 4 and throws on the fifth read. With a buffer of 4, reading 8 bytes
		// needs a second load. That load's IOException must surface as the cause of a
		// RuntimeException instead of ending or stalling the read.
		InputStream failing = new InputStream() {
			int n;

			@Override
			public int read() throws IOException {
				if (n < 4) return ++n;
				throw new IOException("device gone");
			}
		};
		InStream is = new InStreamAdapterBuffered(failing, 4);
		try {
			is.readBytes(new byte[8]);
			fail();
		} catch (RuntimeException e) {
			assertEquals("device gone", e.getCause().getMessage());
		}
		is.close();
	}
}
