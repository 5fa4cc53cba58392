/*
 * Reads a stream through two byte arrays: callers consume the foreground array while a background
 * thread fills the other from the underlying InputStream, and the arrays are swapped when the
 * foreground is used up. The reader and the thread coordinate through this object's monitor and
 * the volatile loadSignal and closeSignal flags. swapBuffersAndLoad hands off a new load, and
 * ensureBgLoaded waits until that load finishes. A negative foreground size, taken from
 * InputStream.read returning -1, marks end of stream. The thread only stops once close is called.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Double-buffered InStream. While the foreground buffer is consumed, this
 * thread fills the background buffer from the underlying InputStream.
 */
public class InStreamAdapterBuffered extends Thread implements InStream {

	private static final int BUF_SIZE_DEFAULT = (1 << 20);

	private byte[] fgBuf;
	private byte[] bgBuf;

	private int fgBufSize;

	private int bgBufSize;

	private int fgIdx;

	/**
	 * Bytes of foreground buffers already swapped out, plus bytes skipped directly on the stream;
	 * getReadIndex adds fgIdx to it.
	 */
	private long fgIdxHistory;

	private InputStream is;

	private volatile boolean loadSignal;

	private volatile boolean closeSignal;

	// failure of the last background load, passed on to the reader
	private Exception loadError;

	private void construct(InputStream is, int bufferSize) {
		this.fgBuf = new byte[bufferSize];
		this.bgBuf = new byte[bufferSize];
		try {
			this.is = is;
			// The first chunk is read on the calling thread; the swap below makes it the
			// foreground and asks the new thread to fill the next one.
			bgBufSize = is.read(bgBuf);
			setName(getClass().getSimpleName() + "Thread");
			start();
			swapBuffersAndLoad();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	public InStreamAdapterBuffered(InputStream is) {
		construct(is, BUF_SIZE_DEFAULT);
	}

	public InStreamAdapterBuffered(InputStream is, int bufferSize) {
		construct(is, bufferSize);
	}

	public InStreamAdapterBuffered(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			construct(fis, BUF_SIZE_DEFAULT);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	final public boolean isEof() {
		return fgBufSize < 0;
	}

	@Override
	final public long getReadIndex() {
		return fgIdxHistory + fgIdx;
	}

	@Override
	final public synchronized void close() {
		try {
			ensureBgLoaded();
			closeSignal = true;
			notify();
			// Joining before closing means the thread is no longer reading from the stream when it
			// is closed.
			this.join();
			is.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	final public void run() {
		try {
			synchronized (this) {
				while (true) {
					if (loadSignal || closeSignal) {
						if (loadSignal) {
							try {
								// The read runs while holding the monitor, so ensureBgLoaded and
								// swapBuffersAndLoad block until it returns.
								bgBufSize = is.read(bgBuf);
							} catch (Exception e) {
								// The next swapBuffersAndLoad rethrows this, wrapped in a
								// RuntimeException.
								loadError = e;
							}
							loadSignal = false;
							notify();
						}
						if (closeSignal)
							return;
					} else {
						wait();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final private synchronized void ensureBgLoaded() throws InterruptedException {
		while (loadSignal)
			wait();
	}

	final private synchronized void swapBuffersAndLoad() {
		try {
			ensureBgLoaded();
			if (null != loadError)
				throw loadError;
			loadSignal = true;
			byte[] buf = fgBuf;
			fgBuf = bgBuf;
			bgBuf = buf;
			fgBufSize = bgBufSize;
			fgIdxHistory += fgIdx;
			fgIdx = 0;
			notify();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	final public byte readByte() {
		byte b = fgBuf[fgIdx++];
		// Swapping as soon as the last byte is taken keeps fgIdx below fgBufSize between calls.
		if (fgIdx == fgBufSize)
			swapBuffersAndLoad();
		return b;
	}

	@Override
	final public short readShort() {
		short s;
		// The strict comparison leaves at least one byte after the fast path, so it never exhausts
		// the buffer without a swap; with exactly 2 bytes left, the byte-wise path runs and
		// triggers the swap.
		if (fgBufSize - fgIdx > 2) {
			s = Bits.getShort(fgBuf, fgIdx);
			fgIdx += 2;
		} else {
			s = (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF));
		}
		return s;
	}

	@Override
	final public int readInt() {
		int i;
		if (fgBufSize - fgIdx > 4) {
			i = Bits.getInt(fgBuf, fgIdx);
			fgIdx += 4;
		} else {
			i = (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8
					| (readByte() & 0xFF);
		}
		return i;
	}

	@Override
	final public long readLong() {
		long l;
		if (fgBufSize - fgIdx > 8) {
			l = Bits.getLong(fgBuf, fgIdx);
			fgIdx += 8;
		} else {
			l = ((readByte() & 0xFFL) << 56 | (readByte() & 0xFFL) << 48 | (readByte() & 0xFFL) << 40 | (readByte() & 0xFFL) << 32
					| (readByte() & 0xFFL) << 24 | (readByte() & 0xFFL) << 16 | (readByte() & 0xFFL) << 8 | (readByte() & 0xFFL));
		}
		return l;
	}

	@Override
	final public void skip(long n) {
		try {
			ensureBgLoaded();
			long nRest = n;
			{
				int nBuffered = fgBufSize - fgIdx;
				long nAvailable = nRest <= nBuffered ? nRest : nBuffered;
				nRest -= nAvailable;
				fgIdx += nAvailable;
				if (nRest == 0) {
					if (fgIdx == fgBufSize)
						swapBuffersAndLoad();
					return;
				}
			}
			// Example: with 100 bytes left in the foreground and n = 150, the first block consumes
			// 100, and the remaining 50 lie in the background buffer, so after the swap fgIdx
			// becomes 50.
			if (nRest <= bgBufSize) {
				swapBuffersAndLoad();
				fgIdx = (int) nRest;
				if (fgIdx == fgBufSize)
					swapBuffersAndLoad();
				return;
			}
			// Background buffer is discarded; skip the rest directly on the stream
			fgIdxHistory += nRest;
			{
				// The background bytes were already read, so only the part beyond them is skipped
				// on the stream; together with the history update and the swap's addition of the
				// consumed foreground, getReadIndex advances by exactly n.
				nRest -= bgBufSize;
				while (nRest > 0) {
					long nSkipped = is.skip(nRest);
					if (0 == nSkipped)
						throw new EOFException("Failed to skip " + nRest + " bytes");
					nRest -= nSkipped;
				}
			}
			// No load has been signalled since ensureBgLoaded, so the thread is idle and reading
			// the stream here does not overlap with it.
			bgBufSize = is.read(bgBuf);
			swapBuffersAndLoad();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	final public int readBytes(byte buffer[]) {
		int nRead = 0;
		int nRest = buffer.length;
		// Stops early at end of stream, so the returned count can be smaller than buffer.length,
		// e.g. 10 when only 10 bytes remain.
		while (nRest > 0 && fgBufSize != -1) {
			int nBuffered = fgBufSize - fgIdx;
			int nAvailable = nRest <= nBuffered ? nRest : nBuffered;
			System.arraycopy(fgBuf, fgIdx, buffer, nRead, nAvailable);
			fgIdx += nAvailable;
			nRest -= nAvailable;
			nRead += nAvailable;
			if (fgIdx == fgBufSize)
				swapBuffersAndLoad();
		}
		return nRead;
	}

}
