package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Boolean array that supports persistence.
 * <br>
 * This is a non sync implementation.
 *
 */
public class VarBooleanArray implements Var<VarBooleanArray> {

  /**
   * Bit idx is stored in bits[idx >>> 5] at position idx & 31.
   */
  private int[] bits;
  private int capacity;

  /**
   * Creates a zero sized BooleanArray.
   */
  public VarBooleanArray() {
    bits = new int[0];
    capacity = 0;
  }

  /**
   * Creates a BooleanArray with the specified number of capacity.
   *
   * @param capacity the number of bits the VarBooleanArray must hold
   */
  public VarBooleanArray(int capacity) {
    // Rounds up to whole ints: capacity 33 gives (33 + 31) >>> 5 = 2 ints, and capacity 0 gives
    // none.
    bits = new int[(capacity + 31) >>> 5];
    this.capacity = capacity;
  }

  public int getCapacity() {
    return capacity;
  }

  /**
   * Sets the bit at the specified index to the specified value.
   *
   * @param idx a bit index
   * @param bit a boolean value to set
   * @throws ArrayIndexOutOfBoundsException if the specified index is negative or not below the capacity
   */
  public final void set(int idx, boolean bit) {
    if (idx < 0 || idx >= capacity) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }
    int arrIdx = idx >>> 5;
    // For example, idx 37 gives arrIdx 1, bitIdx 5 and bitVal 32.
    int bitIdx = idx - (arrIdx << 5);
    int bitVal = 1 << bitIdx;
    int intVal = bits[arrIdx];
    if (bit) {
      intVal |= bitVal;
    } else {
      intVal &= ~bitVal;
    }
    bits[arrIdx] = intVal;
  }

  /**
   * Returns the value of the bit with the specified index. The value is <code>true</code> if the bit
   * with the index <code>idx</code> is currently set in this array; otherwise, the result is
   * <code>false</code>.
   *
   * @param idx the bit index
   * @return the value of the bit with the specified index
   * @throws ArrayIndexOutOfBoundsException if the specified index is negative or not below the capacity
   */
  public final boolean get(int idx) {
    if (idx < 0 || idx >= capacity) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }
    int arrIdx = idx >>> 5;
    int bitIdx = idx - (arrIdx << 5);
    int bitVal = 1 << bitIdx;
    boolean bit = (bits[arrIdx] & bitVal) != 0;
    return bit;
  }

	public VarBooleanArray copy() {
		VarBooleanArray ba = new VarBooleanArray();
		// The copy gets its own int array, so changes to either object do not affect the other.
		ba.bits = Arrays.copyOf(bits, bits.length);
		ba.capacity = capacity;
		return ba;
	}

  @Override
  public void writeToStream(OutStream outStream) {
    // Stream layout is capacity followed by the int words. Reading takes capacity from the stream
    // rather than from the word count.
    outStream.writeInt(capacity);
    VarIntArray ary = new VarIntArray(bits);
    ary.writeToStream(outStream);
  }

  @Override
  public VarBooleanArray readFromStream(InStream inStream) {
    // Must read in the same order as writeToStream writes.
    capacity = inStream.readInt();
    VarIntArray ary = new VarIntArray();
    ary = ary.readFromStream(inStream);
    bits = ary.getInts();
    return this;
  }
}
