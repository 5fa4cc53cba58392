/*
 * Wraps an InputStream with a 32 KB buffer and decodes big-endian primitives from it. I/O failures
 * and a premature end of stream are rethrown as RuntimeException. Data comes from the InputStream
 * only in fill() and skip(). Each refill adds the used-up buffer length to history, so
 * getReadIndex is the absolute position of the next byte. Reads that straddle the end of the
 * buffer split into smaller reads, down to single bytes, which refill as needed.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered InStream on top of an InputStream. The buffer is the look-ahead
 * that tells {@link #isEof()} before reading.
 */
public class InStreamAdapter implements InStream {

	private static final int BUF_SIZE = 32 * 1024;

	private InputStream is;
	private byte[] buf = new byte[BUF_SIZE];
	private int bufSize;
	private int bufIdx;

	// bytes consumed before the current buffer content
	private long history;

	public InStreamAdapter(InputStream is) {
		this.is = is;
	}

	/**
	 * Refills the buffer if it is used up.
	 * @return <code>false</code> at the end of the stream.
	 */
	private boolean fill() {
		if (bufIdx < bufSize) {
			return true;
		}
		try {
			// history must grow by the old bufSize before bufSize is replaced. Otherwise
			// getReadIndex would lose the bytes of the previous buffer.
			history += bufSize;
			bufIdx = 0;
			// read returns -1 at the end of the stream. Clamping it to 0 keeps both bufSize and
			// the next history increment non-negative.
			bufSize = Math.max(0, is.read(buf));
			return bufSize > 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isEof() {
		return !fill();
	}

	@Override
	public long getReadIndex() {
		return history + bufIdx;
	}

	@Override
	public void close() {
		try {
			is.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte readByte() {
		if (!fill()) {
			throw new RuntimeException(new EOFException());
		}
		return buf[bufIdx++];
	}

	@Override
	public short readShort() {
		// With fewer than 2 bytes buffered, for example 1, the value is built from two readByte
		// calls, and the second call refills the buffer.
		if (bufSize - bufIdx < 2) {
			return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF));
		}
		short s = Bits.getShort(buf, bufIdx);
		bufIdx += 2;
		return s;
	}

	@Override
	public int readInt() {
		if (bufSize - bufIdx < 4) {
			return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF);
		}
		int i = Bits.getInt(buf, bufIdx);
		bufIdx += 4;
		return i;
	}

	@Override
	public long readLong() {
		if (bufSize - bufIdx < 8) {
			return (readInt() & 0xFFFFFFFFL) << 32 | (readInt() & 0xFFFFFFFFL);
		}
		long l = Bits.getLong(buf, bufIdx);
		bufIdx += 8;
		return l;
	}

	@Override
	public void skip(long n) {
		int nBuffered = bufSize - bufIdx;
		if (n <= nBuffered) {
			bufIdx += (int) n;
			return;
		}
		try {
			// Example: with bufSize 100, bufIdx 90 and n 30, nBuffered is 10, so history grows by
			// 120. The read index then advances by 30, from history+90 to history+120, and the
			// emptied buffer makes the next fill read from the new position.
			history += bufSize + (n - nBuffered);
			bufIdx = 0;
			bufSize = 0;
			is.skipNBytes(n - nBuffered);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int readBytes(byte[] buffer) {
		int nRead = 0;
		// The loop stops early at the end of the stream, so the returned count can be below
		// buffer.length.
		while (nRead < buffer.length && fill()) {
			int n = Math.min(buffer.length - nRead, bufSize - bufIdx);
			System.arraycopy(buf, bufIdx, buffer, nRead, n);
			bufIdx += n;
			nRead += n;
		}
		return nRead;
	}

}
