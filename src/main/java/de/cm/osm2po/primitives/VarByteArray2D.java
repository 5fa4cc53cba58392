/*
 * Holds a capY by capX byte matrix flattened into one array; the no-arg constructor gives an empty
 * 0 by 0 one.
 */
package de.cm.osm2po.primitives;

/**
 * A fixed 2-dim byte array.
 *
 * Can be re/-serialized.
 */
public class VarByteArray2D implements Var<VarByteArray2D> {
  private byte[] arr1D;
  private int capY;
  private int capX;

  /**
   * Creates a zero sized matrix.
   */
  public VarByteArray2D() {
    arr1D = new byte[0];
    capY = 0;
    capX = 0;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    // The stream form is capY, then capX, then the flat array through VarByteArray, and
    // readFromStream takes the same order.
    outStream.writeInt(capY);
    outStream.writeInt(capX);
    new VarByteArray(arr1D).writeToStream(outStream);
  }

  @Override
  public VarByteArray2D readFromStream(InStream inStream) {
    capY = inStream.readInt();
    capX = inStream.readInt();
    arr1D = new VarByteArray().readFromStream(inStream).getBytes();
    return this;
  }
}
