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

  /**
   * Create a matrix with specified capacity.
   *
   * @param capY First dim.
   * @param capX Second dim.
   */
  public VarByteArray2D(int capY, int capX) {
    if (capY < 1 || capX < 1 || ((long) capY) * capX > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Positive y and x expected where y*x must not exceed Int.MAX");
    }
    this.capY = capY;
    this.capX = capX;
    this.arr1D = new byte[capY * capX];
  }

  public int getCapacityY() {
    return capY;
  }

  public int getCapacityX() {
    return capX;
  }

  private void checkRange(int y, int x) {
    if (y < 0 || x < 0 || y >= capY || x >= capX) {
      throw new ArrayIndexOutOfBoundsException("[" + y + "][" + x + "]");
    }
  }

  /**
   * Set a value on [y][x].
   */
  public final void set(int y, int x, byte b) {
    checkRange(y, x);
    arr1D[y * capX + x] = b;
  }

  /**
   * Get a value on [y][x].
   */
  public final byte get(int y, int x) {
    checkRange(y, x);
    return arr1D[y * capX + x];
  }

  @Override
  public void writeToStream(OutStream outStream) {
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
