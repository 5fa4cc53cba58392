/*
 * Holds a level count and a maximum cell size alongside the byte data inherited from VarByteArray,
 * checks both on construction, and serializes them ahead of that data.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarByteArray;

public class MlgExtension extends VarByteArray {

  private float maxCellSize;
  private byte nLevels;

  /**
   * Leaves both fields zero, for filling by readFromStream.
   */
  public MlgExtension() {
  }

  public MlgExtension(byte nLevels, float maxCellSize, byte[] data) {
    super(data);
    // A byte cannot exceed 127, so only the lower bound needs a check.
    if (nLevels < 1) {
      throw new IllegalArgumentException("Parameter nLevels not between 1 and 127");
    }
    if (maxCellSize < 0.1f || maxCellSize > 10.0f) {
      throw new IllegalArgumentException("MaxCellSize not between 0.1 and 10.0");
    }
    this.maxCellSize = maxCellSize;
    this.nLevels = nLevels;
  }

  public float getMaxCellSize() {
    return maxCellSize;
  }

  public byte getNumberOfLevels() {
    return nLevels;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeByte(nLevels);
    // The float is written as its raw int bits; readFromStream must read in this same order: level
    // byte, float bits, then the base data.
    outStream.writeInt(Float.floatToIntBits(maxCellSize));
    super.writeToStream(outStream);
  }

  @Override
  public MlgExtension readFromStream(InStream inStream) {
    nLevels = inStream.readByte();
    maxCellSize = Float.intBitsToFloat(inStream.readInt());
    super.readFromStream(inStream);
    return this;
  }

  @Override
  public String toString() {
    return "nLevels:" + nLevels + " maxCellSize:" + maxCellSize + " levels:" + super.toString();
  }
}
