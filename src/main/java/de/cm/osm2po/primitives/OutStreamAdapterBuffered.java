package de.cm.osm2po.primitives;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered OutStream on top of an OutputStream.
 * The write index counts from 0 for this adapter and includes buffered bytes.
 */
public class OutStreamAdapterBuffered implements OutStream {

	private static final int BUF_SIZE = 32 * 1024;

	private OutputStream os;
	private byte[] buf = new byte[BUF_SIZE];
	private int bufIdx;

	// bytes passed to the OutputStream so far
	private long history;

	public OutStreamAdapterBuffered(OutputStream os) {
		this.os = os;
	}

	private void flush() {
		if (bufIdx > 0) {
			write(buf, bufIdx);
			bufIdx = 0;
		}
	}

	private void write(byte[] bytes, int len) {
		try {
			os.write(bytes, 0, len);
			history += len;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void ensure(int n) {
		if (BUF_SIZE - bufIdx < n) {
			flush();
		}
	}

	@Override
	public void writeByte(byte b) {
		ensure(1);
		buf[bufIdx++] = b;
	}

	@Override
	public void writeShort(short s) {
		ensure(2);
		Bits.putShort(buf, bufIdx, s);
		bufIdx += 2;
	}

	@Override
	public void writeInt(int i) {
		ensure(4);
		Bits.putInt(buf, bufIdx, i);
		bufIdx += 4;
	}

	@Override
	public void writeLong(long l) {
		ensure(8);
		Bits.putLong(buf, bufIdx, l);
		bufIdx += 8;
	}

	@Override
	public void writeBytes(byte[] bytes, int len) {
		ensure(len);
		if (len >= BUF_SIZE) {
			write(bytes, len);
		} else {
			System.arraycopy(bytes, 0, buf, bufIdx, len);
			bufIdx += len;
		}
	}

	@Override
	public long getWriteIndex() {
		return history + bufIdx;
	}

	/**
	 * Flushes and closes the OutputStream, may be called twice.
	 */
	@Override
	public void close() {
		flush();
		try {
			os.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
