package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.util.Arrays;

/**
 * Wrapper for a byte array with some String methods.
 */
public class VarString implements Var<VarString>, Proto<VarString>, Comparable<VarString> {

  /**
   * Shared scratch buffer for readZeroDelimeted. It only grows and is guarded by that method's
   * class lock.
   */
  private static byte[] buffer = new byte[1024];

  private byte[] bytes;
  private boolean immutable;

  /**
   * Shared constants are immutable, so any mutator called on them throws IllegalAccessError.
   */
  public final static VarString EMPTY = new VarString().makeImmutable();
  /**
   * Its bytes are the literal output for null or empty values in the SQL and JSON encoders.
   */
  public final static VarString NULL = new VarString("null").makeImmutable();

  /**
   * Empty instance.
   */
  public VarString() {
    bytes = new byte[0];
  }

  @Override
  public VarString copy() {
    VarString copy = new VarString();
    copy.bytes = Arrays.copyOf(bytes, bytes.length);
    return copy;
  }

  @Override
  public VarString clear() {
    checkImmutable(this);
    bytes = new byte[0];
    return this;
  }

  /**
   * Initializes a VarString by a String.
   * 
   * @param s
   *          The String.
   */
  public VarString(String s) {
    if (null == s) {
      bytes = new byte[0];
    } else {
      bytes = s.getBytes(Utils.UTF8);
    }
  }

  public final int length() {
    return bytes.length;
  }

  public final boolean isEmpty() {
    return bytes.length == 0;
  }

  /**
   * Immutable instances hand out a copy. Mutable ones expose the live array, so writes show
   * through.
   */
  public final byte[] getUTF8Bytes() {
    if (immutable && null != bytes) {
      return Arrays.copyOf(bytes, bytes.length);
    }
    return bytes;
  }

  public final VarString makeImmutable() {
    immutable = true;
    return this;
  }

  /**
   * Use {@link #makeImmutable()} on instances to avoid manipulation.
   * 
   * @throws IllegalAccessError
   *           if instance <code>vs</code> is immutable.
   */
  private static void checkImmutable(VarString vs) {
    if (null == vs) {
      return;
    }
    if (vs.immutable) {
      throw new IllegalAccessError("Manipulation of immutable VarStrings not allowed");
    }
  }

  /**
   * Appending null leaves this unchanged. Each call allocates a new array of the combined length.
   */
  public final VarString concat(VarString that) {
    checkImmutable(this);
    if (that != null) {
      int thisLen = this.bytes.length;
      int thatLen = that.bytes.length;
      this.bytes = Arrays.copyOf(this.bytes, thisLen + thatLen);
      System.arraycopy(that.bytes, 0, this.bytes, thisLen, thatLen);
    }
    return this;
  }

  /**
   * Splits this instance into VarStrings by a certain byte value divider.
   * 
   * @param divider
   *          The value of byte which divides.
   * @return An array of new VarStrings.
   */
  public final VarString[] split(char divider) {
    int length = null == bytes ? 0 : bytes.length;
    int partCount = 0;
    int partLength;

    int start = 0;

    byte[] bytes;
    VarString[] vsArr = new VarString[16];

    for (int end = 0; end <= length; end++) {
      if (length == end || this.bytes[end] == divider) {
        partLength = end - start;
        bytes = new byte[partLength];
        System.arraycopy(this.bytes, start, bytes, 0, partLength);

        // Result capacity starts at 16 and doubles. It is trimmed to partCount on return.
        if (vsArr.length == partCount) {
          vsArr = Arrays.copyOf(vsArr, partCount * 2);
        }
        // Each part gets a freshly copied array, so parts never share storage with this instance.
        vsArr[partCount++] = new VarString().setBytes(bytes);

        start = end + 1;
      }
    }
    return Arrays.copyOf(vsArr, partCount);

  }

  public final VarString trim() {

    // Empty instances return before the immutability check, so only non-empty immutable ones throw
    // here.
    if (bytes == null || bytes.length <= 0) {
      return this;
    }

    // Only spaces (0x20) are trimmed. Tabs and other whitespace stay.
    checkImmutable(this);

    int length = bytes.length;
    int first = -1;
    int last = -1;

    for (int i = 0; i < length; i++) {
      if (bytes[i] != ' ') {
        first = i;
        break;
      }
    }

    for (int i = length - 1; i >= 0; i--) {
      if (bytes[i] != ' ') {
        last = i;
        break;
      }
    }

    // first and last are either both -1 (all blanks) or both set, so the else branch covers every
    // other case.
    if (first == -1 && last == -1) {
      // only blanks
      bytes = new byte[0];
    } else if (first > -1 || last > -1) {
      bytes = Arrays.copyOfRange(bytes, first, last + 1);
    }
    return this;
  }

  /**
   * Keeps the given array without copying, so the caller must not modify it afterwards.
   */
  public final VarString setBytes(byte[] bytes) {
    checkImmutable(this);
    if (null == bytes) {
      this.bytes = new byte[0];
    } else {
      this.bytes = bytes;
    }
    return this;
  }

  /**
   * Always returns a new mutable instance, which works on immutable ones as well.
   */
  public final VarString toLowerCase() {
    String s = this.toString().toLowerCase();
    return new VarString(s);
  }

  /**
   * Sql-compliant Byte representation.
   * 
   * A passed null or empty (if option) instance causes the bytes of the
   * Null instance.
   * 
   * @return Single quoted and escaped bytes or the bytes of "null".
   */
  public static byte[] toUTF8QuotedSqlBytes(VarString vs, boolean nullIfEmpty) {

    if (null == vs || null == vs.bytes) {
      return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
    }

    if (nullIfEmpty && 0 == vs.bytes.length) {
      return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
    }

    // Worst case every byte is doubled, plus two surrounding quotes.
    byte qBytes[] = new byte[vs.bytes.length * 2 + 2];
    int n = 0;

    byte b;
    qBytes[n++] = '\'';
    for (int i = 0; i < vs.bytes.length; i++) {
      b = vs.bytes[i];
      // Backslashes and single quotes are each emitted twice. O'x becomes 'O''x'.
      if ('\\' == b) {
        qBytes[n++] = '\\';
      }
      if ('\'' == b) {
        qBytes[n++] = '\'';
      }
      qBytes[n++] = vs.bytes[i];
    }
    qBytes[n++] = '\'';
    return Arrays.copyOf(qBytes, n);
  }

  /**
   * Json-compliant Byte representation.
   * 
   * A passed null or empty (if option) instance causes the bytes of the
   * Null instance.
   * 
   * @return Optionally double quoted and escaped bytes or the bytes of "null".
   */
  public static byte[] toUTF8JsonBytes(VarString vs, boolean addQuotes, boolean nullIfEmpty) {

    int n = 0;

    if (null == vs || null == vs.bytes) {
      return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
    }

    if (nullIfEmpty && 0 == vs.bytes.length) {
      return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
    }

    byte qBytes[] = new byte[vs.bytes.length * 6 + (addQuotes ? 2 : 0)];

    if (addQuotes) {
      qBytes[n++] = '"';
    }

    byte b;
    for (int i = 0; i < vs.bytes.length; i++) {
      b = vs.bytes[i];
      if ('"' == b || '\\' == b) {
        qBytes[n++] = '\\';
      } else if (b >= 0 && b < ' ') { // control character, by its 4-digit hex code
        byte[] u = String.format("\\u%04x", b).getBytes(Utils.UTF8);
        System.arraycopy(u, 0, qBytes, n, 5);
        n += 5;
        b = u[5];
      }
      qBytes[n++] = b;
    }

    if (addQuotes) {
      qBytes[n++] = '"';
    }
    return Arrays.copyOf(qBytes, n);
  }

  @Override
  public String toString() {
    if (null == bytes) {
      return "";
    }
    return new String(bytes, Utils.UTF8);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public boolean equals(Object obj) {

    // instanceof also rejects null, so null returns false.
    if (!(obj instanceof VarString)) {
      return false;
    }
    if (obj == this) {
      return true;
    }

    VarString that = (VarString) obj;
    return Arrays.equals(this.bytes, that.bytes);
  }

  @Override
  public VarString readFromStream(InStream inStream) {
    checkImmutable(this);
    // The length is read as an unsigned VarNum prefix, matching writeToStream.
    int len = (int) VarNum.readUnsigned(inStream);
    bytes = new byte[len];
    for (int i = 0; i < len; i++) {
      bytes[i] = inStream.readByte();
    }
    return this;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    int len = bytes.length;
    VarNum.writeUnsigned(len, outStream);
    for (int i = 0; i < len; i++) {
      outStream.writeByte(bytes[i]);
    }
  }

  /**
   * Reads a zero-delimited String from stream.
   * 
   * @param varString
   *          The instance for reading.
   * @param inStream
   *          The stream to read from.
   */
  public synchronized static void readZeroDelimeted(VarString varString, InStream inStream) {

    checkImmutable(varString);

    int n = 0;
    byte b = inStream.readByte();
    while (0 != b) {
      if (buffer.length == n) {
        buffer = Arrays.copyOf(buffer, buffer.length * 2);
      }
      buffer[n++] = b;
      b = inStream.readByte();
    }
    varString.bytes = Arrays.copyOf(buffer, n);
  }

  /**
   * Writes a zero-delimited String to stream.
   * 
   * @param varString
   *          The instance to write.
   * @param outStream
   *          The stream to write to.
   */
  public static void writeZeroDelimeted(VarString varString, OutStream outStream) {
    for (int n = 0; n < varString.bytes.length; n++) {
      outStream.writeByte(varString.bytes[n]);
    }
    outStream.writeByte((byte) 0);
  }

  @Override
  public int compareTo(VarString that) {

    int len1 = this.bytes.length;
    int len2 = that.bytes.length;
    int n = len1 < len2 ? len1 : len2;

    // Compares signed bytes, so UTF-8 bytes of 0x80 and above sort before ASCII. A shorter prefix
    // sorts first.
    for (int i = 0; i < n; i++) {
      if (this.bytes[i] < that.bytes[i])
        return -1;
      if (this.bytes[i] > that.bytes[i])
        return 1;
    }
    if (len1 == len2) {
      return 0;
    }
    return len1 < len2 ? -1 : 1;
  }

  public boolean startsWith(VarString that) {
    if (null == that) {
      return false;
    }
    int thatLength = that.bytes.length;
    // An empty prefix counts as no match.
    if (0 == thatLength) {
      return false;
    }
    if (this.bytes.length < thatLength) {
      return false;
    }
    for (int i = 0; i < thatLength; i++) {
      if (that.bytes[i] != this.bytes[i]) {
        return false;
      }
    }
    return true;
  }

}
