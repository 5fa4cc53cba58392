/*
 * Wraps a RandomAccessFile with two independent cursors, one for reading and one for appending,
 * that share the file's single physical position. Each read or write seeks to its own cursor only
 * when its dirty flag is set, then clears that flag and sets the other one, because moving the
 * shared position invalidates the other cursor. The index setters and clear only record positions
 * and dirty both flags, so the actual seek is deferred to the next operation. Checked I/O
 * failures, including end of file, are rethrown as RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Access files in a random access manner.
 *
 */
public class RandomAccessDisk implements RandomAccess, Concatenable {
  /**
   * One OS file position serves both cursors, so it must be re-seeked whenever the kind of
   * operation switches.
   */
  private RandomAccessFile raf = null;
  
  // current read position
  private long readPointer = 0L;
  
  // current write (append) position
  private long writePointer = 0L;
  
  // do we have to seek first?
  private boolean isReadPointerDirty = true;
  /**
   * At most one flag is false at a time; a false flag means the physical position currently equals
   * that cursor.
   */
  private boolean isWritePointerDirty = true;
  
  /**
   * In "r" mode the file must already exist, and any later write fails with a wrapped IOException.
   */
  public RandomAccessDisk(File file, boolean readonly) {
    try {
      raf = new RandomAccessFile(file, readonly ? "r" : "rw");
      readPointer = 0L;
      writePointer = 0L;
      isReadPointerDirty = true;
      isWritePointerDirty = true;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the rest of the given file, after skipping skip bytes, to the write cursor, and
   * advances writePointer by the total number of bytes copied.
   */
  public void concatFile(File file, long skip) {
    try {
      byte[] buffer = new byte[4096];
      InputStream is = new BufferedInputStream(new FileInputStream(file), 32768);
      is.skip(skip);
      // Seeks only if another operation moved the shared position, and marks the read cursor stale
      // because the writes below move it.
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      int nRead = is.read(buffer);
      // read returns -1 at end of stream, which ends the loop.
      while (nRead >= 0) {
        raf.write(buffer, 0, nRead);
        writePointer += nRead;
        nRead = is.read(buffer);
      }
      is.close();
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Truncates the file and resets both cursors to 0, dirtying both so the next operation seeks.
   */
  public void clear() {
    try {
      readPointer = 0L;
      writePointer = 0L;
      isReadPointerDirty = true;
      isWritePointerDirty = true;
      raf.setLength(0);
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public void close() {
    try {
      if (raf != null) {
        raf.close();
      }
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public long getReadIndex() {
    return readPointer;
  }

  public long getWriteIndex() {
    return writePointer;
  }

  private long getFileLength() {
    try {
      return raf.length();
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Only records the position; the seek happens lazily in the next read.
   */
  public void setReadIndex(long index) {
    readPointer = index;
    isWritePointerDirty = true;
    isReadPointerDirty = true;
  }

  /**
   * With a 100-byte file, the next write lands at offset 100 and appends.
   */
  public void setWriteIndexEof() {
    writePointer = getFileLength();
    isWritePointerDirty = true;
    isReadPointerDirty = true;
  }

  public void setWriteIndex(long index) {
    writePointer = index;
    isWritePointerDirty = true;
    isReadPointerDirty = true;
  }

  /**
   * Reads advance readPointer by the value's width, for example from 8 to 12 for readInt. At end
   * of file the wrapped EOFException leaves readPointer unchanged.
   */
  public byte readByte() {
    try {
      if (isReadPointerDirty) {
        isReadPointerDirty = false;
        isWritePointerDirty = true;
        raf.seek(readPointer);
      }
      byte b = raf.readByte();
      readPointer += 1L;
      return b;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public short readShort() {
    try {
      if (isReadPointerDirty) {
        isReadPointerDirty = false;
        isWritePointerDirty = true;
        raf.seek(readPointer);
      }
      short s = raf.readShort();
      readPointer += 2L;
      return s;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public int readInt() {
    try {
      if (isReadPointerDirty) {
        isReadPointerDirty = false;
        isWritePointerDirty = true;
        raf.seek(readPointer);
      }
      int n = raf.readInt();
      readPointer += 4L;
      return n;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * RandomAccessFile reads and writes multi-byte values big-endian.
   */
  public long readLong() {
    try {
      if (isReadPointerDirty) {
        isReadPointerDirty = false;
        isWritePointerDirty = true;
        raf.seek(readPointer);
      }
      long l = raf.readLong();
      readPointer += 8L;
      return l;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Writing dirties the read cursor because it moves the shared position.
   */
  public void writeByte(byte b) {
    try {
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      raf.writeByte(b);
      writePointer += 1L;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public void writeShort(short s) {
    try {
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      raf.writeShort(s);
      writePointer += 2L;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public void writeInt(int i) {
    try {
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      raf.writeInt(i);
      writePointer += 4L;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  public void writeLong(long l) {
    try {
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      raf.writeLong(l);
      writePointer += 8L;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Compares the logical read cursor, not the physical position, with the current file length.
   */
  public boolean isEof() {
    try {
      return readPointer >= raf.length();
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Fills at most buffer.length bytes and may return fewer; an end-of-file result of -1 is mapped
   * to 0, so 0 means end of file or an empty buffer.
   */
  public int readBytes(byte[] buffer) {
    int nRead = 0;
    try {
      if (isReadPointerDirty) {
        isReadPointerDirty = false;
        isWritePointerDirty = true;
        raf.seek(readPointer);
      }
      nRead = raf.read(buffer);
      if (nRead > 0) {
        readPointer += nRead;
      } else {
        nRead = 0;
      }
      return nRead;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes only the first len bytes of the array and advances writePointer by len.
   */
  public void writeBytes(byte[] bytes, int len) {
    try {
      if (isWritePointerDirty) {
        isWritePointerDirty = false;
        isReadPointerDirty = true;
        raf.seek(writePointer);
      }
      raf.write(bytes, 0, len);
      writePointer += len;
    } catch (Exception e) {
      // wrap, no need of declaring this...
      throw new RuntimeException(e);
    }
  }

  /**
   * Always throws; the read cursor is moved through setReadIndex instead.
   */
  public void skip(long n) {
    throw new UnsupportedOperationException();
  }

}
