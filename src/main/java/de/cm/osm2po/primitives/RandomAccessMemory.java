/*
 * Keeps a byte store in 1 MB blocks addressed by long positions: the upper bits of a position pick
 * the block and the low 20 bits the offset in it. Writes allocate every block up to the written
 * position and raise size, the end of data that reads are checked against. Reads and writes keep
 * independent positions. Values that would straddle a block boundary are split into halves, down
 * to single bytes, so each piece stays within one block. close drops all blocks just as clear
 * does.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.util.Arrays;

/**
 * RandomAccess in memory, stored in lazily allocated blocks of 1 MB,
 * so the size may pass 2 GB. An OutOfMemoryError is passed to the caller.
 */
public class RandomAccessMemory implements RandomAccess {

	/**
	 * BLOCKSIZE is 1 << 20 = 1,048,576 bytes, and BLOCKMASK keeps the offset bits of a position.
	 */
	private static final int
		BLOCKBITS = 20,
		BLOCKSIZE = 1 << BLOCKBITS,
		BLOCKMASK = BLOCKSIZE - 1;

	// blocks[0..nBlocks) are allocated
	private byte[][] blocks;
	private int nBlocks;

	private long readIndex;
	private long writeIndex;

	// highest byte ever written + 1
	private long size;

	public RandomAccessMemory() {
		clear();
	}

	@Override
	public void clear() {
		blocks = new byte[16][];
		nBlocks = 0;
		readIndex = 0L;
		writeIndex = 0L;
		size = 0L;
	}

	@Override
	public void close() {
		clear();
	}

	/**
	 * Allocates all blocks up to the one of byte <code>idx</code>.
	 */
	private byte[] block(long idx) {
		// For idx 3,000,000 the block is 2, so blocks 0, 1 and 2 exist afterwards, and the table
		// doubles from 16 slots when full. Lower blocks are filled first, so any position below
		// size lies in an allocated block, which readBlock relies on.
		int blockIdx = (int) (idx >>> BLOCKBITS);
		while (nBlocks <= blockIdx) {
			if (nBlocks == blocks.length) {
				blocks = Arrays.copyOf(blocks, nBlocks * 2);
			}
			blocks[nBlocks] = new byte[BLOCKSIZE];
			nBlocks++;
		}
		return blocks[blockIdx];
	}

	/**
	 * @return the block of the read index, checked for <code>n</code> readable bytes.
	 */
	private byte[] readBlock(int n) {
		if (readIndex + n > size) {
			throw new RuntimeException(new EOFException());
		}
		return blocks[(int) (readIndex >>> BLOCKBITS)];
	}

	private void written(long n) {
		writeIndex += n;
		if (writeIndex > size) {
			size = writeIndex;
		}
	}

	@Override
	public boolean isEof() {
		return readIndex >= size;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public long getWriteIndex() {
		return writeIndex;
	}

	@Override
	public void setReadIndex(long index) {
		readIndex = index;
	}

	@Override
	public void setWriteIndex(long index) {
		writeIndex = index;
	}

	@Override
	public void skip(long n) {
		readIndex += n;
	}

	@Override
	public byte readByte() {
		byte b = readBlock(1)[(int) (readIndex & BLOCKMASK)];
		readIndex++;
		return b;
	}

	@Override
	public short readShort() {
		int off = (int) (readIndex & BLOCKMASK);
		// A short starting at the last byte of a block (offset 1,048,575) is read as two bytes,
		// high byte first, as writeShort splits it.
		if (off + 2 > BLOCKSIZE) {
			return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF));
		}
		short s = Bits.getShort(readBlock(2), off);
		readIndex += 2;
		return s;
	}

	@Override
	public int readInt() {
		int off = (int) (readIndex & BLOCKMASK);
		if (off + 4 > BLOCKSIZE) {
			return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF);
		}
		int i = Bits.getInt(readBlock(4), off);
		readIndex += 4;
		return i;
	}

	@Override
	public long readLong() {
		int off = (int) (readIndex & BLOCKMASK);
		if (off + 8 > BLOCKSIZE) {
			return (readInt() & 0xFFFFFFFFL) << 32 | (readInt() & 0xFFFFFFFFL);
		}
		long l = Bits.getLong(readBlock(8), off);
		readIndex += 8;
		return l;
	}

	@Override
	public int readBytes(byte[] buffer) {
		// Clamps the count to the bytes left before size, then copies block by block, each piece
		// ending at the block end or at the end of the request.
		int nRead = (int) Math.max(0L, Math.min(buffer.length, size - readIndex));
		for (int pos = 0; pos < nRead;) {
			int off = (int) (readIndex & BLOCKMASK);
			int n = Math.min(nRead - pos, BLOCKSIZE - off);
			System.arraycopy(readBlock(n), off, buffer, pos, n);
			readIndex += n;
			pos += n;
		}
		return nRead;
	}

	@Override
	public void writeByte(byte b) {
		block(writeIndex)[(int) (writeIndex & BLOCKMASK)] = b;
		written(1);
	}

	@Override
	public void writeShort(short s) {
		int off = (int) (writeIndex & BLOCKMASK);
		// Writes that cross a block end are split, high part first, and the split reads take them
		// back the same way. For example, an int at offset 1,048,574 becomes two shorts, one in
		// each block.
		if (off + 2 > BLOCKSIZE) {
			writeByte((byte) (s >> 8));
			writeByte((byte) s);
		} else {
			Bits.putShort(block(writeIndex), off, s);
			written(2);
		}
	}

	@Override
	public void writeInt(int i) {
		int off = (int) (writeIndex & BLOCKMASK);
		if (off + 4 > BLOCKSIZE) {
			writeShort((short) (i >> 16));
			writeShort((short) i);
		} else {
			Bits.putInt(block(writeIndex), off, i);
			written(4);
		}
	}

	@Override
	public void writeLong(long l) {
		int off = (int) (writeIndex & BLOCKMASK);
		if (off + 8 > BLOCKSIZE) {
			writeInt((int) (l >> 32));
			writeInt((int) l);
		} else {
			Bits.putLong(block(writeIndex), off, l);
			written(8);
		}
	}

	@Override
	public void writeBytes(byte[] bytes, int len) {
		for (int pos = 0; pos < len;) {
			int off = (int) (writeIndex & BLOCKMASK);
			int n = Math.min(len - pos, BLOCKSIZE - off);
			System.arraycopy(bytes, pos, block(writeIndex), off, n);
			written(n);
			pos += n;
		}
	}

}
